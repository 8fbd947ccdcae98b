/*
 * Shows one conversation's messages in a RecyclerView with an input panel, and keeps the list
 * `multipleItems` in step with chat SDK events. `onCreate` reads the arguments. `onCreateView`
 * inflates a light or dark layout, and `initView` registers the fragment as an SDK and EventBus
 * listener and wires up the adapter, the scrolling and the refresh handlers. `onResume` loads the
 * first page once; pulling down prepends older pages, and load-more appends newer pages only when
 * the screen was opened on a focused message. The send, receive, recall, delete and read callbacks
 * insert, replace or remove entries, matching them by `messageUid` or `messageId`, and then notify
 * the adapter at the same positions. A picked file is first looked up by md5, uploaded only if the
 * server does not know it, and then sent as a custom message whose content is JSON.
 */
package uni.dcloud.jwell.im.conversation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.PanCustomizeMessageContent;
import cn.wildfirechat.message.core.MessageDirection;
import cn.wildfirechat.message.notification.KickoffGroupMemberVisibleNotificationContent;
import cn.wildfirechat.message.notification.NotificationMessageContent;
import cn.wildfirechat.message.notification.QuitGroupVisibleNotificationContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.GroupMember;
import cn.wildfirechat.model.ReadEntry;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.GetMessageCallback;
import cn.wildfirechat.remote.GetRemoteMessageCallback;
import cn.wildfirechat.remote.GetUserInfoCallback;
import cn.wildfirechat.remote.OnClearMessageListener;
import cn.wildfirechat.remote.OnDeleteMessageListener;
import cn.wildfirechat.remote.OnFriendUpdateListener;
import cn.wildfirechat.remote.OnGroupInfoUpdateListener;
import cn.wildfirechat.remote.OnGroupMembersUpdateListener;
import cn.wildfirechat.remote.OnMessageDeliverListener;
import cn.wildfirechat.remote.OnMessageReadListener;
import cn.wildfirechat.remote.OnMessageUpdateListener;
import cn.wildfirechat.remote.OnRecallMessageListener;
import cn.wildfirechat.remote.OnReceiveMessageListener;
import cn.wildfirechat.remote.OnSendMessageListener;
import cn.wildfirechat.remote.OnUserInfoUpdateListener;
import cn.wildfirechat.remote.SendMessageCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.yanzhenjie.kalle.FormBody;
import com.yanzhenjie.kalle.Headers;
import com.yanzhenjie.kalle.Kalle;
import com.yanzhenjie.kalle.simple.SimpleCallback;
import com.yanzhenjie.kalle.simple.SimpleResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

import uni.dcloud.jwell.im.Config;
import uni.dcloud.jwell.im.R;
import uni.dcloud.jwell.im.ZdyMessage;
import uni.dcloud.jwell.im.adapter.ConversationConViewAdapter;
import uni.dcloud.jwell.im.audio.AudioPlayManager;
import uni.dcloud.jwell.im.customView.InputAwareLayout;
import uni.dcloud.jwell.im.customView.KeyboardAwareLinearLayout;
import uni.dcloud.jwell.im.model.FileData;
import uni.dcloud.jwell.im.model.IsFriend;
import uni.dcloud.jwell.im.model.MentionSpan;
import uni.dcloud.jwell.im.model.MultipleItem;
import uni.dcloud.jwell.im.model.ParamData;
import uni.dcloud.jwell.im.model.UiMessage;
import uni.dcloud.jwell.im.tools.FileUtils;
import uni.dcloud.jwell.im.tools.HeightProvider;
import uni.dcloud.jwell.im.tools.JsonConverter;
import uni.dcloud.jwell.im.tools.MyTools;
import uni.dcloud.jwell.im.tools.UIUtils;

/**
 * 显示会话的Fragment。
 */
public class ConversationFragment extends Fragment implements KeyboardAwareLinearLayout.OnKeyboardShownListener, KeyboardAwareLinearLayout.OnKeyboardHiddenListener,
    ConversationInputPanel.OnConversationInputPanelStateChangeListener, ConversationInputPanel.OnSendMessage,
    OnReceiveMessageListener,
    OnSendMessageListener,
    OnDeleteMessageListener,
    OnRecallMessageListener,
    OnMessageUpdateListener,
    OnMessageDeliverListener,
    OnMessageReadListener,
    OnClearMessageListener,
    OnGroupMembersUpdateListener,
    OnGroupInfoUpdateListener,
    OnUserInfoUpdateListener,
    OnFriendUpdateListener {
    /**
     * The conversation this screen shows, read from the arguments in `onCreate`. Every load uses
     * it, and the message callbacks compare incoming messages against its `target` to ignore other
     * chats.
     */
    Conversation conversation;
    ConversationConViewAdapter conversationViewAdapter;
    /**
     * Rows of the list, passed to the adapter's constructor. Each change made here is followed by
     * an adapter notify call that uses the same index in this list, so the two must be changed
     * together.
     */
    List<MultipleItem> multipleItems = new ArrayList<>();
    /**
     * Page size for every local and remote history fetch.
     */
    int count = 20;
    /**
     * Message to open on, or -1 when none. It decides the direction of the first fetch, whether
     * load-more for newer messages is enabled, and where `toBottom` scrolls.
     */
    private long initialFocusedMessageId;
    private RecyclerView mRecyclerView;
    private ConversationInputPanel inputPanel;
    private InputAwareLayout rootLinearLayout;
    private LinearLayoutManager layoutManager;
    /**
     * True when the list sat at the bottom the last time scrolling went idle. Incoming and
     * prepared messages auto-scroll only while it is true, except for the user's own sent
     * messages.
     */
    private boolean moveToBottom = true;
    /**
     * Read timestamps of the peer or group members, rebuilt by `setReaded` and handed to the
     * adapter.
     */
    public List<Long> readed = new ArrayList<>();
    /**
     * Guards `onResume` so the first page is loaded only on the first resume of this instance.
     */
    private boolean isInit = false;

    /**
     * A pending follow-up scroll: when scrolling becomes idle with this flag set, the flag is
     * cleared and `smoothMoveToPosition` runs again for `mToPosition`.
     */
    private boolean mShouldScroll;
    private int mToPosition;
    /**
     * Last keyboard height reported by `HeightProvider`, passed on to the input panel when the
     * keyboard shows.
     */
    private int mHeight;
    /**
     * Cursors for paging older messages, by local id and by server uid. They stay at
     * `Long.MAX_VALUE` while the list is empty; otherwise `loadMoreOldMessages` reloads them from
     * the first row before each fetch.
     */
    long fromMessageId = Long.MAX_VALUE;
    long fromMessageUid = Long.MAX_VALUE;

    public ParamData paramData;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Upload banner with a progress bar and a status text, driven by `isShowUp`.
     */
    private View viewUp;
    private ProgressBar progressUp;
    private TextView textUp;
    private View multiMessageActionContainerLinearLayout;
    private boolean loadingNewMessage;
    /**
     * Packs the arguments under the keys that `onCreate` reads back. Pass -1 as `focusMessageId`
     * to open at the newest messages without load-more.
     */
    public static ConversationFragment newInstance(ParamData paramData, Conversation conversation, long focusMessageId) {
        ConversationFragment fragment = new ConversationFragment();
        Bundle args = new Bundle();
        args.putParcelable("conversation", conversation);
        args.putLong("FocusedMessageId", focusMessageId);
        args.putSerializable("paramData", paramData);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Chooses the dark layout when the `is_black` preference is set.
     */
    private boolean isBlack;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here because `onCreateView` needs it to choose the layout before any view exists.
        isBlack=SPUtils.getInstance().getBoolean("is_black");
        if (getArguments() != null) {
            paramData = (ParamData) getArguments().getSerializable("paramData");
            conversation = getArguments().getParcelable("conversation");
            // Falls back to -1, meaning no focused message, when the key is missing.
            initialFocusedMessageId = getArguments().getLong("FocusedMessageId", -1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        // Both layouts must define every id looked up below, because the results are used without
        // null checks.
        if(isBlack){
            view=inflater.inflate(R.layout.conversation_fragment_black, container, false);
        }else {
            view = inflater.inflate(R.layout.conversation_fragment, container, false);
        }
        mRecyclerView = view.findViewById(R.id.msgRecyclerView);
        inputPanel = (ConversationInputPanel) view.findViewById(R.id.inputPanelFrameLayout);
        rootLinearLayout = (InputAwareLayout) view.findViewById(R.id.rootLinearLayout);
        swipeRefreshLayout=view.findViewById(R.id.swipeRefreshLayout);
        viewUp=view.findViewById(R.id.viewUp);
        progressUp=view.findViewById(R.id.progressUp);
        textUp=view.findViewById(R.id.textUp);
        multiMessageActionContainerLinearLayout=view.findViewById(R.id.multiMessageActionContainerLinearLayout);
        // Needs every view field above to be assigned, since it wires listeners on them straight
        // away.
        initView();

        return view;
    }


    private void initView(){
        // Every SDK and EventBus registration here has a matching removal in `onDestroyView`. The
        // callbacks below fire only while these registrations are in place.
        EventBus.getDefault().register(this);
        ChatManager.Instance().addOnReceiveMessageListener(this);
        ChatManager.Instance().addRecallMessageListener(this);
        ChatManager.Instance().addSendMessageListener(this);
        ChatManager.Instance().addOnMessageUpdateListener(this);
        ChatManager.Instance().addClearMessageListener(this);
        ChatManager.Instance().addMessageDeliverListener(this);
        ChatManager.Instance().addMessageReadListener(this);
        ChatManager.Instance().addDeleteMessageListener(this);
        ChatManager.Instance().addGroupMembersUpdateListener(this);
        ChatManager.Instance().addGroupInfoUpdateListener(this);

        ChatManager.Instance().addUserInfoUpdateListener(this);

        ChatManager.Instance().addFriendUpdateListener(this);


        inputPanel.init(this, rootLinearLayout);
        inputPanel.setOnConversationInputPanelStateChangeListener(this);
        inputPanel.setOnSendMessage(this);
        rootLinearLayout.addOnKeyboardHiddenListener(this);
        rootLinearLayout.addOnKeyboardShownListener(this);
        // Keyboard height from `HeightProvider`: above 100 counts as shown and is passed to the
        // panel, below 10 counts as hidden. A value from 10 to 100 only updates `mHeight`. For
        // example, 620 calls `onKeyboardShown(620)` and 0 calls `onKeyboardHidden()`.
        new HeightProvider(getActivity()).init() .setHeightListener(new HeightProvider.HeightListener() {
            @Override
            public void onHeightChanged(int height) {
                mHeight=height;
                if (height > 100) {  //软键盘显示
                    inputPanel.onKeyboardShown(mHeight);
                } else if (height < 10) {
                    inputPanel.onKeyboardHidden();
                }
            }
        });


        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Acts only when scrolling stops: it first runs any pending follow-up scroll, then
                // records whether the list can still scroll down. `canScrollVertically(1)` being
                // false means the bottom is reached, which sets `moveToBottom`.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (mShouldScroll && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        mShouldScroll = false;
                        smoothMoveToPosition(mRecyclerView, mToPosition);
                    }
                    if (!recyclerView.canScrollVertically(1)) {
                        moveToBottom = true;
                    } else {
                        moveToBottom = false;
                    }
                }
            }
        });

        // Any touch on the list hides the soft keyboard and closes the input panel. Returning
        // false lets the RecyclerView still handle the touch for scrolling.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardUtils.hideSoftInput(getActivity());
                inputPanel.closeConversationInputPanel();
                return false;
            }
        });


        conversationViewAdapter = new ConversationConViewAdapter(multipleItems);
        conversationViewAdapter.setFragment(this);
        layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        // Makes the adapter ask for more rows while up to 20 items are still left before the end,
        // rather than only at the last row.
        conversationViewAdapter.setPreLoadNumber(20);
        // Fills the read list before the adapter is attached, so the first binding already has
        // read state.
        setReaded();
        mRecyclerView.setAdapter(conversationViewAdapter);
        // Load-more for newer messages exists only when the screen was opened on a focused
        // message. Without a focus it stays off, and only pulling down loads history.
        if (initialFocusedMessageId == -1) {
            conversationViewAdapter.setEnableLoadMore(false);
        } else {
            conversationViewAdapter.setEnableLoadMore(true);
            conversationViewAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
                @Override
                public void onLoadMoreRequested() {
                    loadMoreNewMessages();
                }
            }, mRecyclerView);
        }
        // Pulling down fetches the page of older messages and prepends it.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMoreOldMessages();
            }
        });
        setupConversation(conversation);
        // The friend check applies only to one-to-one chats; it enables or disables the input
        // panel through `isFriend`.
        if (conversation.type==Conversation.ConversationType.Single){
            getFriend();
        }
    }

    /**
     * Rebuilds `readed` from the SDK's map of user id to read time. In a single chat the target's
     * entry is kept, and any key that matches a member id from `getGroupMembers` is also added.
     * For example, with the map {A:100, B:200} in a single chat with A, the result holds 100, plus
     * 200 only if B is returned as a member. When the map is null, the old list and the adapter
     * are left as they were.
     */
    private void setReaded(){
        Map<String,Long> map=ChatManager.Instance().getConversationRead (conversation);
        List<GroupMember> groupMembers = ChatManager.Instance().getGroupMembers(conversation.target, false);
        if(map!=null){
            Set<String> keys=map.keySet();
            Iterator<String> ite=keys.iterator();
            readed.clear();
            while (ite.hasNext()) {
                String key= ite.next();
                Long val=map.get(key);
                if (conversation.type==Conversation.ConversationType.Single&&key.equals(conversation.target)){
                    readed.add(val);
                }
                for (GroupMember groupMember:groupMembers) {
                    if(groupMember.memberId.equals(key)){
                        readed.add(val);
                        break;
                    }
                }

            }
            conversationViewAdapter.setRead(readed);
        }
    }

    private void loadMoreOldMessages() {
        if (conversationViewAdapter.getMultipleItem() != null&&!conversationViewAdapter.getMultipleItem().isEmpty()) {
            // Row 0 is the oldest message shown, so its ids become the cursors for the page before
            // it.
            fromMessageId = conversationViewAdapter.getItem(0).getMyMessage().message.messageId;
            fromMessageUid = conversationViewAdapter.getItem(0).getMyMessage().message.messageUid;
        }
        // The spinner is turned off in both outcomes of the local fetch below, before any remote
        // fallback runs.
        swipeRefreshLayout.setRefreshing(true);
        Handler handler = ChatManager.Instance().getWorkHandler();
        handler.post(() -> {
            List<MultipleItem> items = new ArrayList<>();
            // The `true` flag is the one used for older pages (`loadMoreNewMessages` passes
            // `false`), fetching `count` messages from `fromMessageId`.
            ChatManager.Instance().getMessages(conversation, fromMessageId, true, count, null, new GetMessageCallback() {
                @Override
                public void onSuccess(List<Message> data, boolean hasMore) {
                    swipeRefreshLayout.setRefreshing(false);
                    if (data != null && !data.isEmpty()) {
                        for (Message item : data) {
                            MultipleItem multipleItem;
                            // Row type 2 is used for notification messages, and other messages use
                            // their direction's numeric value. `loadMoreNewMessages`,
                            // `initMassage` and `onReceiveMessage` use the same mapping.
                            if (item.content instanceof NotificationMessageContent) {
                                multipleItem = new MultipleItem(2);
                            } else {
                                multipleItem = new MultipleItem(item.direction.value());
                            }
                            multipleItem.setMyMessage(new UiMessage(item));
                            items.add(multipleItem);
                        }
                        // Inserts at index 0 and reports a range insert, so the rows already shown
                        // shift down instead of being rebound.
                        multipleItems.addAll(0, items);
                        conversationViewAdapter.notifyItemRangeInserted(0, items.size());
                    } else {
                        // When the local store has nothing older, the server is asked instead,
                        // using the uid cursor, and whatever it returns is also prepended at index
                        // 0.
                        ChatManager.Instance().getRemoteMessages(conversation, fromMessageUid, count, new GetRemoteMessageCallback() {
                            @Override
                            public void onSuccess(List<Message> messages) {
                                if (messages != null) {
                                    for (Message item : messages) {
                                        MultipleItem multipleItem;
                                        if (item.content instanceof NotificationMessageContent) {
                                            multipleItem = new MultipleItem(2);
                                        } else {
                                            multipleItem = new MultipleItem(item.direction.value());
                                        }
                                        multipleItem.setMyMessage(new UiMessage(item));
                                        items.add(multipleItem);
                                    }
                                } else {
                                    items.addAll(new ArrayList<>());
                                }
                                multipleItems.addAll(0, items);
                                conversationViewAdapter.notifyItemRangeInserted(0, items.size());

                            }

                            @Override
                            public void onFail(int errorCode) {
                                items.addAll(new ArrayList<>());

                            }
                        });
                    }
                }

                @Override
                public void onFail(int errorCode) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        });

    }

    private void loadMoreNewMessages() {
        Handler handler = ChatManager.Instance().getWorkHandler();
        handler.post(() -> {
            // Takes the id of the row at `getItemCount() - 2` as the anchor and fetches `count`
            // messages with the `false` flag, the opposite direction to `loadMoreOldMessages`.
            ChatManager.Instance().getMessages(conversation, conversationViewAdapter.getItem(conversationViewAdapter.getItemCount() - 2).getMyMessage().message.messageId, false, count, null, new GetMessageCallback() {
                @Override
                public void onSuccess(List<Message> data, boolean hasMore) {
                    if (data != null && !data.isEmpty()) {
                        List<MultipleItem> items = new ArrayList<>();
                        for (Message item : data) {
                            MultipleItem multipleItem;
                            if (item.content instanceof NotificationMessageContent) {
                                multipleItem = new MultipleItem(2);
                            } else {
                                multipleItem = new MultipleItem(item.direction.value());
                            }
                            multipleItem.setMyMessage(new UiMessage(item));
                            items.add(multipleItem);
                        }
                        // The old size is the start of the appended range. For example, with 30
                        // rows and 20 fetched, it reports an insert at 30 for 20 rows.
                        int position = multipleItems.size();
                        multipleItems.addAll(items);
                        conversationViewAdapter.notifyItemRangeInserted(position, items.size());
                        // A non-empty page re-arms load-more; an empty page or a failure calls
                        // `loadMoreEnd(true)`, so no further requests are made.
                        conversationViewAdapter.loadMoreComplete();
                    } else
                        conversationViewAdapter.loadMoreEnd(true);
                }

                @Override
                public void onFail(int errorCode) {
                    conversationViewAdapter.loadMoreEnd(true);
                }
            });
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later resumes, such as returning from the file picker, do not reload the history.
        if (!isInit) {
            isInit = true;
            initMassage();
        }
    }

    /**
     * Loads the first page into a cleared list. With no focus it passes -2 and the `true` flag;
     * with a focus it starts from the focused id minus 1 with the `false` flag. If the local store
     * is empty it asks the server from uid 0. A failure, or an empty result everywhere, leaves an
     * empty list.
     */
    private void initMassage() {

        ChatManager.Instance().getMessages(conversation, initialFocusedMessageId - 1, initialFocusedMessageId == -1, count, null, new GetMessageCallback() {
            @Override
            public void onSuccess(List<Message> data, boolean hasMore) {
                if (data != null && !data.isEmpty()) {
                    // The list is cleared before refilling because `onClearMessage` also calls
                    // this method after the list is already filled.
                    multipleItems.clear();
                    for (Message item : data) {
                        MultipleItem multipleItem;
                        if (item.content instanceof NotificationMessageContent) {
                            multipleItem = new MultipleItem(2);
                        } else {
                            multipleItem = new MultipleItem(item.direction.value());
                            // Called for every sent message in page order, so the adapter ends up
                            // holding the last sent message of the page.
                            if (item.direction==MessageDirection.Send&&conversationViewAdapter!=null) {
                                conversationViewAdapter.setLastMessage(item);
                            }
                        }
                        multipleItem.setMyMessage(new UiMessage(item));
                        multipleItems.add(multipleItem);
                    }
                    // `toBottom` sends the data-set change that makes the rows appear, then
                    // scrolls.
                    toBottom();
                } else {
                    // A remote fetch from uid 0 runs only when no local message exists.
                    ChatManager.Instance().getRemoteMessages(conversation, 0, count, new GetRemoteMessageCallback() {
                        @Override
                        public void onSuccess(List<Message> messages) {
                            if (messages != null && !messages.isEmpty()) {
                                multipleItems.clear();
                                for (Message item : messages) {
                                    MultipleItem multipleItem;
                                    if (item.content instanceof NotificationMessageContent) {
                                        multipleItem = new MultipleItem(2);
                                    } else {
                                        multipleItem = new MultipleItem(item.direction.value());
                                        if (item.direction==MessageDirection.Send&&conversationViewAdapter!=null) {
                                            conversationViewAdapter.setLastMessage(item);
                                        }
                                    }
                                    multipleItem.setMyMessage(new UiMessage(item));
                                    multipleItems.add(multipleItem);
                                }
                                toBottom();
                            } else {
                                multipleItems.clear();
                                conversationViewAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onFail(int errorCode) {
                            multipleItems.clear();
                            conversationViewAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void onFail(int errorCode) {
                multipleItems.clear();
                conversationViewAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Refreshes every row, then scrolls only when there are at least two rows. With a focus it
     * jumps without animation to that message if the adapter finds it, and does not move if not.
     * Without a focus it marks the list as at the bottom and scrolls to the last row.
     */
    private void toBottom() {
        conversationViewAdapter.notifyDataSetChanged();
        if (conversationViewAdapter.getItemCount() > 1) {
            if (initialFocusedMessageId != -1) {
                int pos = conversationViewAdapter.getMessagePosition(initialFocusedMessageId);
                if (pos != -1) {
                    mRecyclerView.scrollToPosition(pos);
                }
            } else {
                moveToBottom = true;
                smoothMoveToPosition(mRecyclerView, conversationViewAdapter.getItemCount() - 1);
            }
        }
    }

    private void setupConversation(Conversation conversation) {
        inputPanel.setupConversation(conversation);
    }


    @Override
    public void onInputPanelExpanded() {
        // Expanding the panel jumps straight to the last row so the latest message stays visible
        // above it.
        mRecyclerView.scrollToPosition(conversationViewAdapter.getItemCount() - 1);
    }

    @Override
    public void onInputPanelCollapsed() {
    }

    @Override
    public void onKeyboardHidden() {
        // Drops any pending follow-up scroll when the keyboard closes.
        mShouldScroll = false;
        inputPanel.onKeyboardHidden();
    }

    @Override
    public void onKeyboardShown() {
        inputPanel.onKeyboardShown(mHeight);
        mRecyclerView.scrollToPosition(conversationViewAdapter.getItemCount() - 1);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Uploads a multipart form with the token and uid headers stored in SharedPreferences and
     * shows the banner. On success a file category of 0 always forces message type 1004, and any
     * other category keeps `messageType`. On failure the banner is hidden and the error is shown.
     * After a successful upload the banner is cleared later, by `isShowUp(false)` in the send
     * callbacks.
     */
    public void upLoad(FormBody formBody, int messageType, String localPath, int seconds) {
        Headers headers = new Headers();
        headers.add("authorization", SPUtils.getInstance().getString("token"));
        headers.add("uid", SPUtils.getInstance().getString("uid"));
        headers.add("client", "app");
        isShowUp(true);
        Kalle.post(Config.url("http://api.example/dropbox/document/upload")).converter(new JsonConverter()).setHeaders(headers).body(formBody).perform(new SimpleCallback<FileData>() {
            @Override
            public void onResponse(SimpleResponse<FileData, String> response) {
                if (response.isSucceed()) {
                    FileData fileData = response.succeed();

                    // 文件类别为0时按文件消息发送
                    if (fileData.getFileCategory() == 0) {
                        sendPanCustomizeMessageContent(fileData, 1004, localPath, seconds);
                    }else {
                        sendPanCustomizeMessageContent(fileData, messageType, localPath, seconds);
                    }

                } else {
                    viewUp.setVisibility(View.GONE);
                    LogUtils.e(response.failed());
                    ToastUtils.showShort(response.failed());
                }
            }
        });
    }

    /**
     * Builds a `ZdyMessage` for the type code: 1002 image, 1003 voice, 1004 file, 1006 video, and
     * 1005 carries only the type. It serializes that object into the content and sends it.
     * `remoteUrl` and `fileId` always come from the server's file data.
     */
    public void sendPanCustomizeMessageContent(FileData fileData, int messageType, String localPath, int seconds) {
        PanCustomizeMessageContent customizeMessageContent=new PanCustomizeMessageContent();
        ZdyMessage zdyMessage=new ZdyMessage();
        String path=fileData.getUri();
        zdyMessage.fileId=fileData.getId();

        if (messageType == 1002) {
            customizeMessageContent.pushContent="[图片]";
            String data = fileData.getSuffix();
            int width=0;
            int height=0;
            if (fileData.getExtra() != null) {
                 // Width and height are parsed from the server's extra strings and stay 0 when
                 // there is no extra.
                 width = Integer.parseInt(fileData.getExtra().getWidth());
                 height = Integer.parseInt(fileData.getExtra().getHeight());
            }
            zdyMessage.localPath = localPath;
            zdyMessage.remoteUrl=path;
            zdyMessage.width=width;
            zdyMessage.height=height;
            zdyMessage.messageContentType=messageType;
            // Image thumbnails are made only when a local path exists. A Base64 thumbnail from the
            // server is preferred; otherwise the local file is decoded, cropped to width x height
            // (150 for any side that is 0), rotated by the file's stored angle and compressed. For
            // example, an extra of 0x0 gives a 150x150 thumbnail.
            if(!TextUtils.isEmpty(localPath)){
                if (fileData.getExtra()!= null) {
                    if (!TextUtils.isEmpty(fileData.getExtra().getThumbnail())) {
                        customizeMessageContent.thumbnailBytes = Base64.decode(fileData.getExtra().getThumbnail(), Base64.DEFAULT);
                    }else{
                        Bitmap bitmap = BitmapFactory.decodeFile(localPath);
                        if(width==0)
                            width=150;
                        if(height==0)
                            height=150;
                        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);
                        bitmap= MyTools.rotateBitmapByDegree(bitmap, MyTools.getBitmapDegree(localPath));
                        customizeMessageContent.thumbnailBytes =MyTools.compressImageByte(bitmap);
                    }
                }else{
                    Bitmap bitmap = BitmapFactory.decodeFile(localPath);
                    if(width==0)
                        width=150;
                    if(height==0)
                        height=150;
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);

                    bitmap= MyTools.rotateBitmapByDegree(bitmap, MyTools.getBitmapDegree(localPath));
                    customizeMessageContent.thumbnailBytes =MyTools.compressImageByte(bitmap);
                }
            }

        } else if (messageType== 1003) {
            customizeMessageContent.pushContent="[语音]";
            // The recording length in seconds, stored as a string, such as "12".
            String duration= seconds+"";
            String data = fileData.getSuffix();
            zdyMessage.localPath = localPath;
            zdyMessage.remoteUrl=path;
            zdyMessage.duration=duration;
            zdyMessage.messageContentType=messageType;

        }else if (messageType== 1004) {
            customizeMessageContent.pushContent="[文件]";
            String name = fileData.getFileName();
            String typeName = fileData.getSuffix();
            // The server reports size as a string, and it is parsed to a long.
            long size = Long.parseLong(fileData.getSize());
            zdyMessage.localPath = localPath;
            zdyMessage.remoteUrl=path;
            zdyMessage.name=name;
            zdyMessage.size=size;
            zdyMessage.typeName=typeName;
            zdyMessage.messageContentType=messageType;
        }else if (messageType== 1005) {
            zdyMessage.messageContentType=messageType;
        }else if (messageType== 1006) {
            customizeMessageContent.pushContent="[视频]";
            String name = fileData.getFileName();
            String type = fileData.getSuffix();
            long size = Long.parseLong(fileData.getSize());
            zdyMessage.localPath = localPath;
            zdyMessage.remoteUrl=path;
            zdyMessage.name=name;
            zdyMessage.size=size;
            // The server's duration is the fallback; a readable local file overrides it below.
            zdyMessage.duration=fileData.getExtra() != null ? fileData.getExtra().getDuration() : null;
            zdyMessage.messageContentType=messageType;

            if(!TextUtils.isEmpty(localPath)){
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                media.setDataSource(localPath);
                String duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);// 获取视频总时长
                try {
                    media.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (duration != null) {
                    // The metadata duration is in milliseconds and is turned into whole seconds by
                    // integer division, so 61500 becomes 61.
                    int secs = Integer.parseInt(duration) / 1000;
                    zdyMessage.duration=secs+"";
                }

                Bitmap thumbnailBitmap=null;
                ByteArrayOutputStream bos=null;
                // A micro-size frame is compressed to JPEG at quality 75. When no frame can be
                // made the stream stays empty, so both thumbnail fields get empty data and the
                // thumbnail size fields are not set.
                thumbnailBitmap = ThumbnailUtils.createVideoThumbnail(localPath, MediaStore.Images.Thumbnails.MICRO_KIND);
                bos = new ByteArrayOutputStream();
                if (thumbnailBitmap != null) {
                    thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);

                    int thumbnailWidth = thumbnailBitmap.getWidth();
                    int thumbnailHeight = thumbnailBitmap.getHeight();
                    zdyMessage.thumbnailWidth=thumbnailWidth;
                    zdyMessage.thumbnailHeight=thumbnailHeight;
                }

                customizeMessageContent.thumbnail = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
                customizeMessageContent.thumbnailBytes=bos.toByteArray();

            }
        }

        // The JSON of `zdyMessage` is the payload, and the local path and remote URL are also set
        // directly on the content.
        String toJsonStr = JSON.toJSONString(zdyMessage);
        customizeMessageContent.setContent(toJsonStr);
        customizeMessageContent.localPath = localPath;
        customizeMessageContent.remoteUrl=path;
        // Always sends into this fragment's conversation.
        onSend(conversation,customizeMessageContent);
    }

    @Override
    public void onSend(Conversation conversation, MessageContent content) {
        Message message = new Message();
        message.conversation = conversation;
        message.content = content;
        message.sender = ChatManager.Instance().getUserId();
        ChatManager.Instance().sendMessage(message, new SendMessageCallback() {
            @Override
            public void onSuccess(long messageUid, long timestamp) {
            }

            @Override
            public void onFail(int errorCode) {
                LogUtils.e(errorCode);
            }

            @Override
            public void onPrepare(long messageId, long savedTime) {

            }
        });

    }


    @Override
    public void onClearMessage(Conversation conversation) {
        initMassage();
    }


    @Override
    public void onDeleteMessage(Message message) {
        removeMessage(message);
    }

    /**
     * Removes the first matching row. Server uids are compared when either side has one above 0;
     * otherwise local ids are compared. For example, two unsent messages with uid 0 are matched by
     * `messageId`. Nothing is notified when no row matches.
     */
    private void removeMessage(Message msg) {
        if (msg == null || multipleItems == null || multipleItems.isEmpty())
            return;
        int pos = -1;
        for (int i = 0; i < multipleItems.size(); i++) {
            MultipleItem item = multipleItems.get(i);
            if (item.getMyMessage().message.messageUid > 0 || msg.messageUid > 0) {
                if (item.getMyMessage().message.messageUid == msg.messageUid) {
                    multipleItems.remove(item);
                    pos = i;
                    break;
                }
            } else {
                if (item.getMyMessage().message.messageId == msg.messageId) {
                    multipleItems.remove(item);
                    pos = i;
                    break;
                }
            }
        }

        if (pos >= 0) {
            conversationViewAdapter.notifyItemRemoved(pos);
        }
    }

    @Override
    public void onMessageRead(List<ReadEntry> readEntries) {
        setReaded();
        conversationViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRecallMessage(Message message) {
        // Only the target is compared, so a recall from another conversation with the same target
        // id is also applied here.
        if (!message.conversation.target.equals(conversation.target)) {
            return;
        }
        // The row is rebuilt with type 2, the type that the loaders give to notification messages.
        updateMessage(new UiMessage(message), 2);

    }

    @Override
    public void onGroupMembersUpdate(String groupId, List<GroupMember> members) {
        // Membership changes can alter mute state, the member list and which read entries count.
        // Other screens are told through the `RefreshInfo` EventBus tag.
        inputPanel.setMuted();
        inputPanel.setMember();
        EventBus.getDefault().post("", "RefreshInfo");
        setReaded();
        conversationViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onGroupInfoUpdate(List<GroupInfo> groupInfos) {
        inputPanel.setMuted();
        EventBus.getDefault().post("", "RefreshInfo");

    }

    @Override
    public void onUserInfoUpdate(List<UserInfo> userInfos) {
        EventBus.getDefault().post("", "RefreshInfo");

        // Rebinds every row whose sender is among the updated users, so names and avatars refresh
        // in place.
        for (int j = multipleItems.size() - 1; j >= 0; j--) {
            for (UserInfo userInfor : userInfos) {
                if (userInfor.uid.equals(multipleItems.get(j).getMyMessage().message.sender))
                    conversationViewAdapter.notifyItemChanged(j);
            }
        }
    }

    @Override
    public void onReceiveMessage(List<Message> messages, boolean hasMore) {
        List<MultipleItem> items = new ArrayList<>();
        boolean isRead = false;
        List<Long> ids=new ArrayList<>();
        for (MultipleItem item : multipleItems) {
            ids.add(item.getMyMessage().message.messageId);
        }
        for (Message message : messages) {
            if (message.conversation.target.equals(conversation.target)) {
                // Called once per matching message, including one whose row is skipped as a
                // duplicate.
                ChatManager.Instance().clearUnreadStatus(message.conversation);
                MultipleItem item;
                if (message.content instanceof NotificationMessageContent) {
                    item = new MultipleItem(2);
                } else {
                    item = new MultipleItem(message.direction.value());
                }
                item.setMyMessage(new UiMessage(message));
                if(!ids.contains(message.messageId))
                items.add(item);
                // Checked even for duplicates, since a member leaving changes which read entries
                // `setReaded` keeps.
                if (message.content instanceof KickoffGroupMemberVisibleNotificationContent || message.content instanceof QuitGroupVisibleNotificationContent) {
                    isRead = true;
                }
            }
        }

        if (items.size() > 0) {
            int position = multipleItems.size();
            multipleItems.addAll(items);
            conversationViewAdapter.notifyItemRangeInserted(position, items.size());
        }
        if (isRead) {
            setReaded();
            conversationViewAdapter.notifyDataSetChanged();
        }
        if (moveToBottom) {
            // The 100 ms delay gives the inserted rows time to be laid out before scrolling. The
            // check returns early when the adapter is empty.
            UIUtils.postTaskDelay(() -> {
                int newPosition = conversationViewAdapter.getItemCount() - 1;
                if (newPosition < 0) return;
                smoothMoveToPosition(mRecyclerView, newPosition);
            }, 100);

        }
    }

    @Override
    public void onSendSuccess(Message message) {
        if (!message.conversation.target.equals(conversation.target)) {
            return;
        }
        isShowUp(false);

        if(conversationViewAdapter!=null){
            conversationViewAdapter.setLastMessage(message);
        }
        updateMessage(new UiMessage(message), 0);
    }

    @Override
    public void onSendFail(Message message, int error_code) {
        if (!message.conversation.target.equals(conversation.target)) {
            return;
        }
        isShowUp(false);
        updateMessage(new UiMessage(message), 0);
    }

    /**
     * Searches from the end, where recent messages are, and replaces the first match with a new
     * row of `type`. It matches by uid when the message has one above 0, else by id above 0, and
     * matches nothing if neither is positive. The send paths pass 0 and a recall passes 2.
     */
    public void updateMessage(UiMessage uiMessage, int type) {
         Message msg=uiMessage.message  ;
        int pos = -1;
        for (int i = multipleItems.size()-1; i >= 0; i--) {
            if (msg.messageUid > 0) {
                if (multipleItems.get(i).getMyMessage().message.messageUid ==(msg.messageUid)) {

                    MultipleItem multipleItem = new MultipleItem(type);
                    multipleItem.setMyMessage(uiMessage);
                    multipleItems.set(i, multipleItem);
                    pos = i;
                    break;
                }
            } else if (msg.messageId > 0) {
                if (multipleItems.get(i).getMyMessage().message.messageId ==(msg.messageId)) {

                    MultipleItem multipleItem = new MultipleItem(type);
                    multipleItem.setMyMessage(uiMessage);
                    multipleItems.set(i, multipleItem);
                    pos = i;
                    break;
                }
            }
        }

        if (pos > -1) {
            conversationViewAdapter.notifyItemChanged(pos);
        }
    }

    @Override
    public void onSendPrepare(Message message, long savedTime) {
        if (!message.conversation.target.equals(conversation.target)) {
            return;
        }
        List<Long> ids=new ArrayList<>();
        for (MultipleItem item : multipleItems) {
            ids.add(item.getMyMessage().message.messageId);
        }
        if(ids.contains(message.messageId)){
            updateMessage(new UiMessage(message), 0);
        }else{
        MultipleItem multipleItem = new MultipleItem(0);
        UiMessage uiMessage = new UiMessage(message);
        multipleItem.setMyMessage(uiMessage);
        multipleItems.add(multipleItem);
            conversationViewAdapter.notifyItemInserted(multipleItems.size() - 1);
            if (moveToBottom || uiMessage.message.sender.equals(ChatManager.Instance().getUserId())) {
                UIUtils.postTaskDelay(() -> {
                    int newPosition = conversationViewAdapter.getItemCount() - 1;
                    if (newPosition < 0) return;
                    smoothMoveToPosition(mRecyclerView, newPosition);
                }, 100);

            }
        }
    }

    @Override
    public void onMessageDelivered(Map<String, Long> deliveries) {

    }

    @Override
    public void onMessageUpdate(Message message) {

    }

    @Override
    public void onFriendListUpdate(List<String> updateList) {
        if (conversation.type==Conversation.ConversationType.Single){
            getFriend();
        }
    }

    @Override
    public void onFriendRequestUpdate(List<String> newRequests) {

    }

    public void reEdit(String content) {
        // Inserting is blocked while the panel is muted.
        if (inputPanel.muted)
            return;

        inputPanel.addInputText(content);
        inputPanel.setEditText();
    }

    @Override
    public void onDestroyView() {
        // Mirrors the registrations in `initView`, so no callback touches the destroyed views.
        super.onDestroyView();
        if (conversationViewAdapter != null)
            conversationViewAdapter.onDestroy();
        EventBus.getDefault().unregister(this);
        ChatManager.Instance().removeOnReceiveMessageListener(this);
        ChatManager.Instance().removeRecallMessageListener(this);
        ChatManager.Instance().removeSendMessageListener(this);
        ChatManager.Instance().removeOnMessageUpdateListener(this);
        ChatManager.Instance().removeClearMessageListener(this);
        ChatManager.Instance().removeMessageDeliverListener(this);
        ChatManager.Instance().removeMessageReadListener(this);
        ChatManager.Instance().removeDeleteMessageListener(this);
        ChatManager.Instance().removeGroupMembersUpdateListener(this);
        ChatManager.Instance().removeGroupInfoUpdateListener(this);
        ChatManager.Instance().removeUserInfoUpdateListener(this);
        ChatManager.Instance().removeFriendUpdateListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the input panel and stops any audio being played.
        inputPanel.onActivityPause();

        AudioPlayManager.getInstance().stopPlay();

    }

    /**
     * Scrolls to `position` in one of three ways, based on which rows are visible. Above the first
     * visible row it smooth-scrolls. Inside the visible range it scrolls by the child's top so the
     * row lines up with the top edge; for example, with first 10 and target 13 it uses child 3.
     * Below the last visible row it jumps without animation and stores the target.
     */
    private void smoothMoveToPosition(RecyclerView mRecyclerView, final int position) {
        int firstItem = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(0));
        int lastItem = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1));
        if (position < firstItem) {
            mRecyclerView.smoothScrollToPosition(position);
        } else if (position <= lastItem) {
            int movePosition = position - firstItem;
            if (movePosition >= 0 && movePosition < mRecyclerView.getChildCount()) {
                int top = mRecyclerView.getChildAt(movePosition).getTop();
                mRecyclerView.smoothScrollBy(0, top);
            }
        } else {
            mRecyclerView.scrollToPosition(position);
            mToPosition = position;
            mShouldScroll = false;
        }
    }

    /**
     * `true` shows the banner and its progress bar. `false` hides the progress bar, shows the
     * success text and hides the banner 500 ms later on the main handler.
     */
    public void isShowUp(final boolean isUp) {
        if(isUp) {
            viewUp.setVisibility(View.VISIBLE);
            progressUp.setVisibility(View.VISIBLE);
            textUp.setText("上传中..");

        }else{
            progressUp.setVisibility(View.GONE);
            textUp.setText("上传成功");
            ChatManager.Instance().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewUp.setVisibility(View.GONE);
                }
            }, 500);
        }

    }

    /**
     * Inserts a mention for a picked contact, described by JSON with `name`, `userId` and `atAll`.
     * The character just before the cursor is replaced by the span, or the whole input is set when
     * the input is empty. For example, with "hi @" and the cursor at 4, indices 3 to 4 are
     * replaced. The cursor then moves to the end and the keyboard opens.
     */
    public void selectPerson(JSONObject contacts, boolean isLongClick) {

        String name = contacts.getString("name");
        String userId = contacts.getString("userId");

        boolean atAll = contacts.getBooleanValue("atAll");

        if (atAll) {
            SpannableString spannableString = mentionAllSpannable();
            int cursor = inputPanel.editText.getSelectionEnd();
            if (cursor > 0) {
                cursor--;
            } else {
                cursor = 0;
            }
            if (TextUtils.isEmpty(inputPanel.editText.getText())) {
                inputPanel.setInputText(spannableString);
            } else {
                inputPanel.editText.getEditableText().replace(cursor, cursor + 1, spannableString);
            }
            KeyboardUtils.showSoftInput();
            inputPanel.editText.setSelection(inputPanel.editText.getText().length());
            inputPanel.editText.requestFocus();
        } else {
            ChatManager.Instance().getUserInfo(userId,false, new GetUserInfoCallback() {
                @Override
                public void onSuccess(UserInfo userInfo) {
                    // The user record is overridden with the picked name and id, so the mention
                    // text shows the name given in the contact data.
                    userInfo.displayName=name;
                    userInfo.uid=userId;

                    SpannableString spannableString = mentionSpannable(userInfo);

                    if (isLongClick) {
                        // On a long click a space is inserted first, so the replacement below
                        // consumes that space instead of the existing text before it.
                        inputPanel.editText.getEditableText().insert(inputPanel.editText.getSelectionEnd(), " ");
                    }

                    int cursor = inputPanel.editText.getSelectionEnd();
                    if (cursor > 0) {
                        cursor--;
                    } else {
                        cursor = 0;
                    }

                    if (TextUtils.isEmpty(inputPanel.editText.getText())) {
                        inputPanel.setInputText(spannableString);
                    } else {
                        inputPanel.editText.getEditableText().replace(cursor, cursor + 1, spannableString);
                    }
                    KeyboardUtils.showSoftInput();
                    inputPanel.editText.setSelection(inputPanel.editText.getText().length());
                    inputPanel.editText.requestFocus();

                }

                @Override
                public void onFail(int errorCode) {

                }
            });

        }

    }

    private SpannableString mentionSpannable(UserInfo userInfo) {
        String content = "@" + userInfo.displayName + " ";
        SpannableString spannableString = new SpannableString(content);
        MentionSpan span = new MentionSpan(userInfo.uid);
        spannableString.setSpan(span, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * The same span form, built with the flag that marks a mention of every member.
     */
    private SpannableString mentionAllSpannable() {
        String content = "@所有人 ";
        SpannableString spannableString = new SpannableString(content);
        MentionSpan span = new MentionSpan(true);
        spannableString.setSpan(span, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request code 333 with an OK result, dropping rapid repeats. Files of 300 MB
        // (314572800 bytes) or more are rejected, but only when the resolved path is an existing
        // regular file.
        if (resultCode == Activity.RESULT_OK && requestCode == 333) {
            if (MyTools.isFastClick())
                return;
            Uri uri = data.getData();

            File file = FileUtils.getFile(getActivity(), uri);

            if (file.exists() && file.isFile()) {
                if (file.length() >= 300 * 1024 * 1024) {
                    ToastUtils.showShort("上传文件大小不能超过300M");
                    return;
                }
            }

            String path_img = FileUtils.getPath(getActivity(), uri);
            sendFile(path_img);
        }

    }

    /**
     * Builds two forms: the md5 lookup form with the file name and md5, and the upload form with
     * the file, category 0 and md5. Both are passed on as type 1004.
     */
    private void sendFile(String mImageLocalPath) {
        FormBody formBody = FormBody.newBuilder().file("file", new File(mImageLocalPath)).param("fileCategory", 0)
                .param("md5", MyTools.getFileMD5(new File(mImageLocalPath)))
                .build();
        FormBody formBody1 = FormBody.newBuilder().param("fileName", FileUtils.getFileName(Uri.parse(mImageLocalPath)))
                .param("md5", MyTools.getFileMD5(new File(mImageLocalPath)))
                .build();
        upLoadBefore(formBody1, formBody, 1004, mImageLocalPath);
    }

    /**
     * Asks the server whether a file with this md5 already exists. A returned record is sent
     * directly with no upload; a null record or a failed request falls back to `upLoad`. The
     * duration is 0 on both paths.
     */
    private void upLoadBefore(FormBody formBody, FormBody formBodies, int messageType, String localPath) {
        Headers headers = new Headers();
        headers.add("authorization", SPUtils.getInstance().getString("token"));
        headers.add("uid", SPUtils.getInstance().getString("uid"));
        headers.add("client", "app");
        // 先按md5查询，已存在则直接发送，否则上传
        Kalle.post(Config.url("http://api.example/dropbox/document/md5")).converter(new JsonConverter()).body(formBody).setHeaders(headers).perform(new SimpleCallback<FileData>() {
            @Override
            public void onResponse(SimpleResponse<FileData, String> response) {
                if (response.isSucceed()) {
                    FileData data = response.succeed();
                    if (data != null) {
                        sendPanCustomizeMessageContent(data, messageType, localPath, 0);
                    } else {
                        upLoad(formBodies, messageType, localPath, 0);
                    }
                } else {
                    upLoad(formBodies, messageType, localPath, 0);
                }
            }
        });
    }

    /**
     * A chat with oneself is always enabled. Otherwise the friend details endpoint decides: the
     * input is enabled when the first entry has the friend flag or the send-message flag. An empty
     * result or an error disables the input, and an error is also shown.
     */
    private void getFriend() {

        if (conversation.target.equals(ChatManager.Instance().getUserId())){
            inputPanel.isFriend(true);
            return;
        }

        Headers headers = new Headers();
        headers.add("authorization", SPUtils.getInstance().getString("token"));
        headers.add("uid", SPUtils.getInstance().getString("uid"));
        headers.add("client", "app");
        Kalle.get(Config.url("http://api.example/imserver/friends/details")).converter(new JsonConverter()).setHeaders(headers)
                .param("uid", ChatManager.Instance().getUserId())
                .param("friendId", conversation.target)
                .param("accountId", paramData.getAccountid()).perform(new SimpleCallback<String>() {
            @Override
            public void onResponse(SimpleResponse<String, String> response) {
                if (response.isSucceed()) {
                    List<IsFriend> data = JSONArray.parseArray(response.succeed(), IsFriend.class);
                    if (data != null && data.size() > 0) {
                        if (data.get(0).isFriendFlag() || data.get(0).isSendMessageFlag()) {
                            inputPanel.isFriend(true);
                        } else {
                            inputPanel.isFriend(false);
                        }

                    } else {
                        inputPanel.isFriend(false);
                    }
                } else {
                    inputPanel.isFriend(false);
                    ToastUtils.showShort(response.failed());

                }
            }
        });
    }
    /**
     * Runs on the main thread for EventBus posts tagged `ReSend`. It sends the given message's
     * content again as a new message in this conversation.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "ReSend")
    public void didSelectUrl(Message message) {
        onSend(conversation,message.content);
    }
}

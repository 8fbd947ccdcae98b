/*
 * Provides a Weex search page over the signed-in user's chat conversations. The "param" prop
 * stores credentials through SPUtils and then builds the adapter and posts a load on the
 * ChatManager work handler. That load keeps conversations of the chosen kind and collects those
 * whose group info resolves into myConversationInfos. Each edit of the search field filters that
 * pool by group name or by user display name and hands the matches to refreshList. Tapping a row
 * fetches group info, asks a status endpoint, and on success fires "messageListOnTap" to the page.
 * Until "param" arrives the adapter is null, so typing shows no results.
 */
package uni.dcloud.jwell.im.coordination;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.ConversationInfo;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.yanzhenjie.kalle.Headers;
import com.yanzhenjie.kalle.Kalle;
import com.yanzhenjie.kalle.simple.SimpleCallback;
import com.yanzhenjie.kalle.simple.SimpleResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import uni.dcloud.jwell.im.Config;
import uni.dcloud.jwell.im.ConvertMessageUtils;
import uni.dcloud.jwell.im.MyConversation;
import uni.dcloud.jwell.im.R;
import uni.dcloud.jwell.im.adapter.SearchCoordinationAdapter;
import uni.dcloud.jwell.im.conversation.MyConversationInfo;
import uni.dcloud.jwell.im.customView.MyLinearLayoutManager;
import uni.dcloud.jwell.im.model.ExtraData;
import uni.dcloud.jwell.im.tools.GetInfo;
import uni.dcloud.jwell.im.tools.JsonConverter;

public class SearchCoordination extends WXComponent<View> implements View.OnClickListener {
    /**
     * Conversation types and the lines list are passed together to getConversationList, so only
     * single and group chats on the listed line are loaded.
     */
    private static final List<Conversation.ConversationType> types = Arrays.asList(Conversation.ConversationType.Single, Conversation.ConversationType.Group);
    private static final List<Integer> lines = Arrays.asList(40);
    private boolean isBlack;
    private View viewBar;
    private EditText editSearch;
    private View viewDelete;
    private View textCancel;
    private RecyclerView mRecyclerView;
    private SearchCoordinationAdapter conversationListAdapter;
    private List<MyConversationInfo> conversationInfoList = new ArrayList<>();
    private MyLinearLayoutManager layoutManager;
    private View viewEmpty;
    private WXSDKInstance instance;
    /**
     * Set only by the three-argument constructor from "search_type". Value 0 keeps conversations
     * whose target contains "-uid-"; any other value keeps the rest.
     */
    private int type;
    private List<ConversationInfo> conversationInfos = new ArrayList<>();
    /**
     * Search pool that the text watcher filters. It is filled one entry at a time from group-info
     * callbacks posted by initData.
     */
    List<MyConversationInfo> myConversationInfos = new ArrayList<>();
    /**
     * Counts loads posted to the work handler that have not started yet. initData(false) skips
     * posting while this is above zero.
     */
    private AtomicInteger loadingCount = new AtomicInteger(0);

    public SearchCoordination(WXSDKInstance instance, WXVContainer container, int type, BasicComponentData basicComponentData) {
        super(instance, container, type, basicComponentData);
    }

    public SearchCoordination(WXSDKInstance instance, WXVContainer container, BasicComponentData basicComponentData) {
        super(instance, container, basicComponentData);
        this.instance = instance;
        type = SPUtils.getInstance().getInt("search_type", 0);
    }

    @Override
    protected View initComponentHostView(@NonNull Context context) {
        // The same flag later picks the item layout in initRecyclerView, so rows and page always
        // use the same theme.
        isBlack = SPUtils.getInstance().getBoolean("is_black", false);
        View view;
        if (isBlack) {
            view = View.inflate(context, R.layout.layout_search_coordination_black, null);
        } else {
            view = View.inflate(context, R.layout.layout_search_coordination, null);
        }
        viewBar = view.findViewById(R.id.viewBar);
        editSearch = view.findViewById(R.id.editSearch);
        viewDelete = view.findViewById(R.id.viewDelete);
        textCancel = view.findViewById(R.id.textCancel);
        viewEmpty = view.findViewById(R.id.viewEmpty);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        return view;
    }

    @Override
    protected void createViewImpl() {
        super.createViewImpl();
        // Focus is requested at once, but the soft keyboard is shown only after 500 ms through
        // postDelayed.
        editSearch.setFocusable(true);
        editSearch.setFocusableInTouchMode(true);
        editSearch.requestFocus();
        // 延迟弹出键盘
        editSearch.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) editSearch.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editSearch, 0);
            }
        }, 500);
        // Returning false leaves the IME action to default handling; searching happens only
        // through the text watcher below.
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        // The top bar is sized to the status bar height so the search field sits below it.
        viewBar.getLayoutParams().height = BarUtils.getStatusBarHeight();
        viewDelete.setOnClickListener(this);
        textCancel.setOnClickListener(this);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text, including after the delete button clears it, empties the list and
                // shows the empty view.
                if (TextUtils.isEmpty(s)) {
                    refreshList(new ArrayList<>());
                } else {
                    // The adapter is null until the "param" prop has run. It receives the query
                    // here so it can use it when drawing rows.
                    if (conversationListAdapter != null) {
                        conversationListAdapter.setSearchText(s.toString());
                    }
                    List<MyConversationInfo> infos = new ArrayList<>();
                    for (MyConversationInfo mInfo :
                            myConversationInfos) {
                        // Only entries with group info are searched. If the target contains "-"
                        // plus the user id, the group name is matched: for uid "u1", target
                        // "a-u1-b" matches on group name. Any other target is looked up as a user
                        // and matched on display name.
                        if (mInfo.getGroupInfo() != null) {
                            if (mInfo.conversation.target.contains("-" + ChatManager.Instance().getUserId())) {
                                if (mInfo.getGroupInfo().name.contains(s.toString())) {
                                    infos.add(mInfo);
                                }
                            } else {
                                GetInfo.getCoordinationUserInfo(mInfo.conversation.target, new GetInfo.InterUserInfo() {
                                    @Override
                                    public void onSuccess(UserInfo userInfo) {
                                        // contains is case-sensitive, so "Li" does not match "li".
                                        if (userInfo.displayName.contains(s.toString())) {
                                            infos.add(mInfo);
                                        }
                                    }

                                    @Override
                                    public void onFail() {

                                    }
                                });
                            }
                        }
                    }
                    // refreshList copies the matches into the adapter's own list, so later changes
                    // to infos are not seen by the adapter.
                    refreshList(infos);
                }
            }
        });
    }

    @WXComponentProp(name = "param")
    public void getParam(JSONObject param) {
        // The value under "accountid" is stored under the key "authorization". The stored "token"
        // is the value sent later as the authorization header.
        String accountId = param.getString("accountid");
        String token = param.getString("token");
        String uid = param.getString("uid");
        SPUtils.getInstance().put("authorization", accountId);
        SPUtils.getInstance().put("uid", uid);
        SPUtils.getInstance().put("token", token);
        // Each time the prop is set, a new adapter is built and a full reload is started.
        initRecyclerView();
    }

    private void initRecyclerView() {
        layoutManager = new MyLinearLayoutManager(instance.getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        // Removing the item animator stops each remove-then-insert in refreshList from animating.
        mRecyclerView.setItemAnimator(null);
        if (isBlack) {
            conversationListAdapter = new SearchCoordinationAdapter(R.layout.item_search_coordination_black, conversationInfoList);
        } else {
            conversationListAdapter = new SearchCoordinationAdapter(R.layout.item_search_coordination, conversationInfoList);
        }
        // The adapter holds conversationInfoList itself. refreshList changes that same object in
        // place, so the field must never be reassigned.
        conversationListAdapter.bindToRecyclerView(mRecyclerView);
        // Passing true posts a load even if another is still pending.
        initData(true);
        conversationListAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The conversation target is used as the group id for the lookup below.
                Conversation conversation = conversationListAdapter.getItem(position).conversation;
                MyConversation myConversation = ConvertMessageUtils.convertConversation(conversation);
                // 会话点击事件 target为groupId
                GetInfo.getGroupInfo(conversation.target, new GetInfo.InterGroupInfo() {
                    @Override
                    public void onSuccess(GroupInfo groupInfo) {
                        // If extra parses to null or has no data object, the tap does nothing and shows no
                        // message.
                        ExtraData extraData = JSONObject.parseObject(groupInfo.extra, ExtraData.class);
                        if (extraData != null && extraData.getData() != null) {
                            // The synergy id from the group's extra JSON is the id sent to the
                            // status query.
                            queryTeamWorkStatus(extraData.getData().getSynergyId(), groupInfo, myConversation);
                        }
                    }

                    @Override
                    public void onFail() {
                        ToastUtils.showShort("该会话不存在");
                    }
                });
            }
        });
    }

    private void queryTeamWorkStatus(String id, GroupInfo groupInfo, MyConversation myConversation) {
        // 获取状态
        Headers headers = new Headers();
        // The header carries the value saved under "token" in getParam, together with a fixed
        // client tag.
        headers.add("authorization", SPUtils.getInstance().getString("token"));
        headers.add("client", "app");
        Kalle.post(Config.url("https://api.company.example/jplat/teamwork/queryTeamWorkStatus")).
                converter(new JsonConverter()).
                setHeaders(headers).
                param("id", id).
                perform(new SimpleCallback<String>() {
                    @Override
                    public void onResponse(SimpleResponse<String, String> response) {
                        // The response body is not read; success alone decides whether the tap
                        // event fires. The event detail carries the converted conversation and the
                        // group info.
                        if (response.isSucceed()) {
                            Map<String, Object> param = new HashMap<>();
                            Map<String, Object> detail = new HashMap<>();
                            detail.put("conversation", myConversation);
                            detail.put("groupInfoDic", groupInfo);
                            param.put("detail", detail);
                            fireEvent("messageListOnTap", param);
                        } else {
                            // On failure the toast shows the failure text returned by the
                            // response.
                            ToastUtils.showShort(response.failed());
                        }
                    }
                });
    }

    private void initData(boolean clearMsg) {
        // A reload that does not clear is dropped while a posted load has not begun yet.
        if (!clearMsg && loadingCount.get() > 0) {
            return;
        }
        loadingCount.incrementAndGet();
        ChatManager.Instance().getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // The counter drops as soon as the task starts, so a load counts as pending only
                // while it waits in the handler queue.
                loadingCount.decrementAndGet();
                // The pool is emptied before the list is read again. Any group-info callback from
                // an earlier load could still add to the new pool.
                myConversationInfos.clear();
                conversationInfos.clear();
                conversationInfos = ChatManager.Instance().getConversationList(types, lines);
                for (int i = 0; i < conversationInfos.size(); i++) {
                    // For type 0, uid "u1" keeps target "g-u1-x" but not "g-u1", because the
                    // trailing dash is required.
                    if (type == 0) {
                        if (conversationInfos.get(i).conversation.target.contains("-" + ChatManager.Instance().getUserId() + "-")) {
                            MyConversationInfo myConversationInfo = new MyConversationInfo();
                            ConversationInfo info = conversationInfos.get(i);
                            String userId = info.conversation.target;
                            if (info.lastMessage != null) {
                                myConversationInfo.setLastMessage(ConvertMessageUtils.convert(info.lastMessage));
                            }
                            myConversationInfo.conversation = info.conversation;
                            myConversationInfo.timestamp = info.timestamp;
                            myConversationInfo.draft = info.draft;
                            myConversationInfo.unreadCount = info.unreadCount;
                            myConversationInfo.isTop = info.isTop;
                            myConversationInfo.isSilent = info.isSilent;
                            // A conversation whose group info fails to load never enters the pool,
                            // so it can never be found by search.
                            GetInfo.getGroupInfo(info.conversation.target, new GetInfo.InterGroupInfo() {
                                @Override
                                public void onSuccess(GroupInfo groupInfo) {
                                    myConversationInfo.setGroupInfo(groupInfo);
                                    myConversationInfos.add(myConversationInfo);
                                }

                                @Override
                                public void onFail() {

                                }
                            });
                        }
                    } else {
                        // This branch keeps exactly the targets that the type-0 branch drops.
                        if (!conversationInfos.get(i).conversation.target.contains("-" + ChatManager.Instance().getUserId() + "-")) {
                            MyConversationInfo myConversationInfo = new MyConversationInfo();
                            ConversationInfo info = conversationInfos.get(i);
                            String userId = info.conversation.target;
                            if (info.lastMessage != null) {
                                myConversationInfo.setLastMessage(ConvertMessageUtils.convert(info.lastMessage));
                            }
                            myConversationInfo.conversation = info.conversation;
                            myConversationInfo.timestamp = info.timestamp;
                            myConversationInfo.draft = info.draft;
                            myConversationInfo.unreadCount = info.unreadCount;
                            myConversationInfo.isTop = info.isTop;
                            myConversationInfo.isSilent = info.isSilent;
                            GetInfo.getGroupInfo(info.conversation.target, new GetInfo.InterGroupInfo() {
                                @Override
                                public void onSuccess(GroupInfo groupInfo) {
                                    myConversationInfo.setGroupInfo(groupInfo);
                                    myConversationInfos.add(myConversationInfo);
                                }

                                @Override
                                public void onFail() {

                                }
                            });
                        }
                    }
                }

            }
        });
    }

    /**
     * Replaces the whole visible list. With 3 rows shown and 2 new items, it notifies removal of
     * range 0–3 and then insertion of range 0–2. It does nothing before the adapter exists.
     */
    public void refreshList(List<MyConversationInfo> infos) {
        if (conversationListAdapter == null) {
            return;
        }
        int removeCount = conversationInfoList.size();
        conversationInfoList.clear();
        // The old size is saved before clear so the removal range matches the rows the adapter was
        // showing.
        conversationListAdapter.notifyItemRangeRemoved(0, removeCount);

        conversationInfoList.addAll(infos);
        conversationListAdapter.notifyItemRangeInserted(0, infos.size());

        // The empty view and the list are toggled so only one of them is visible, based on the new
        // item count.
        if (viewEmpty != null) {
            if (conversationInfoList.size() > 0) {
                viewEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                viewEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clearing the text goes through the text watcher, which then empties the result list.
        if (v.getId() == R.id.viewDelete) {
            editSearch.setText("");
        } else if (v.getId() == R.id.textCancel) {
            Map<String, Object> param = new HashMap<>();
            Map<String, Object> detail = new HashMap<>();
            param.put("detail", detail);
            // Cancel sends "clickLeftItem" with an empty detail map; the page hosting the
            // component handles it.
            fireEvent("clickLeftItem", param);
        }
    }
}

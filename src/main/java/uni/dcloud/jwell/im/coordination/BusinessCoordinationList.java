/*
 * Weex native component that shows the signed-in user's single and group chats from the Wildfire
 * chat SDK as a pull-to-refresh list, and reports taps to the JavaScript side as events. Setting
 * the 'param' property saves the session values to SPUtils and then builds the list, so the host
 * view from initComponentHostView must already exist. Each reload in this class goes through
 * initData, which reads conversations on the SDK work handler, filters and converts them, then
 * hands them to refreshList on the main handler. The three-argument constructor registers SDK
 * message and conversation listeners that re-run that load, and onActivityDestroy removes them.
 * Tapping a group row looks up the group, checks a teamwork status over HTTP and fires
 * messageListOnTap.
 */
package uni.dcloud.jwell.im.coordination;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.ConversationInfo;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.UnreadCount;
import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.OnClearMessageListener;
import cn.wildfirechat.remote.OnConnectionStatusChangeListener;
import cn.wildfirechat.remote.OnConversationInfoUpdateListener;
import cn.wildfirechat.remote.OnDeleteMessageListener;
import cn.wildfirechat.remote.OnRecallMessageListener;
import cn.wildfirechat.remote.OnReceiveMessageListener;
import cn.wildfirechat.remote.OnRemoveConversationListener;
import cn.wildfirechat.remote.OnSendMessageListener;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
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
import uni.dcloud.jwell.im.adapter.BusinessCoordinationListAdapter;
import uni.dcloud.jwell.im.conversation.MyConversationInfo;
import uni.dcloud.jwell.im.customView.ClassicsHeader;
import uni.dcloud.jwell.im.customView.MyLinearLayoutManager;
import uni.dcloud.jwell.im.model.ExtraData;
import uni.dcloud.jwell.im.tools.GetInfo;
import uni.dcloud.jwell.im.tools.JsonConverter;

public class BusinessCoordinationList extends WXComponent<View> implements View.OnClickListener, OnReceiveMessageListener, OnSendMessageListener, OnRecallMessageListener, OnDeleteMessageListener, OnConversationInfoUpdateListener, OnRemoveConversationListener, OnConnectionStatusChangeListener, OnClearMessageListener {

    /**
     * Conversation kinds requested from the SDK. onSendPrepare checks the same list, so a send
     * triggers a reload only when its conversation could appear here.
     */
    private static final List<Conversation.ConversationType> types = Arrays.asList(Conversation.ConversationType.Single, Conversation.ConversationType.Group);
    private static final List<Integer> lines = Arrays.asList(40);
    private WXSDKInstance instance;
    private SmartRefreshLayout mSmartRefreshLayout;
    private RecyclerView mRecyclerView;
    private BusinessCoordinationListAdapter conversationListAdapter;
    /**
     * Backing list handed to the adapter. refreshList clears and refills it in place on the main
     * thread rather than replacing it.
     */
    private List<MyConversationInfo> conversationInfoList = new ArrayList<>();
    private MyLinearLayoutManager layoutManager;
    /**
     * Raw SDK result, reassigned on the work thread by each initData run.
     */
    private List<ConversationInfo> conversationInfos = new ArrayList<>();
    /**
     * Counts initData loads posted to the work handler that have not started yet, so non-forced
     * reloads can be dropped while one is pending.
     */
    private AtomicInteger loadingCount = new AtomicInteger(0);
    private View viewSearch, viewBar, viewEmpty;
    /**
     * Read from "is_black" when the host view is built, and used to choose both the page layout
     * and the row layout.
     */
    private boolean isBlack;
    private ImageView imageBack;

    /**
     * Passes straight to the superclass; unlike the three-argument form, it neither stores
     * instance nor registers any SDK listener.
     */
    public BusinessCoordinationList(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    public BusinessCoordinationList(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        this.instance = instance;
        // Raises the refresh flag; refreshList clears it 1.5 s after a list has been shown.
        SPUtils.getInstance().put("refresh_business_coordination", true);
        // Each SDK callback registered here reloads the list, and onActivityDestroy removes these
        // same eight registrations.
        ChatManager.Instance().addOnReceiveMessageListener(this);
        ChatManager.Instance().addSendMessageListener(this);
        //需要实时更新会话列表的会话信息、草稿、免打扰、置顶
        ChatManager.Instance().addConversationInfoUpdateListener(this);
        //因为需要撤回消息反映到会话最后一条 所以需要这个实时
        ChatManager.Instance().addRecallMessageListener(this);
        ChatManager.Instance().addConnectionChangeListener(this);
        ChatManager.Instance().addDeleteMessageListener(this);
        ChatManager.Instance().addClearMessageListener(this);
        ChatManager.Instance().addRemoveConversationListener(this);
    }

    @Override
    protected View initComponentHostView(@NonNull Context context) {
        isBlack = SPUtils.getInstance().getBoolean("is_black", false);
        View view;
        if (isBlack) {
            view = View.inflate(context, R.layout.layout_business_coordination_list_black, null);
        } else {
            view = View.inflate(context, R.layout.layout_business_coordination_list, null);
        }
        // These view references are used later by createViewImpl, getParam, initRecyclerView and
        // initData, so this method must run before any of them.
        mSmartRefreshLayout = view.findViewById(R.id.mSmartRefreshLayout);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        viewEmpty = view.findViewById(R.id.viewEmpty);
        viewSearch = view.findViewById(R.id.viewSearch);
        viewBar = view.findViewById(R.id.viewBar);
        imageBack = view.findViewById(R.id.imageBack);
        return view;
    }

    @JSMethod(uiThread = true)
    public void isPushMsg(JSONObject options, JSCallback jsCallback) {
        // An "isPushMsg" of 0 is stored as true and any other value as false; a missing key reads
        // as 0 through getIntValue, so it also stores true.
        int isPushMsg = options.getIntValue("isPushMsg");
        SPUtils.getInstance().put("isPushMsg", isPushMsg == 0);
        // The adapter exists only after the param property has been set; before that, only the
        // preference is stored.
        if (conversationListAdapter != null) {
            conversationListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void createViewImpl() {
        super.createViewImpl();
        // Sizes the top spacer bar to the status bar height so the content starts below it.
        viewBar.getLayoutParams().height = BarUtils.getStatusBarHeight();
    }

    /**
     * Weex calls this when the 'param' attribute is set. The "accountid" value is saved under the
     * "authorization" key, while queryTeamWorkStatus sends the "token" value as its authorization
     * header. Each call runs initRecyclerView again, which builds a new adapter and starts a
     * forced load.
     */
    @WXComponentProp(name = "param")
    public void getParam(JSONObject data) {
        String authorization = data.getString("accountid");
        String token = data.getString("token");
        String uid = data.getString("uid");
        SPUtils.getInstance().put("authorization", authorization);
        SPUtils.getInstance().put("uid", uid);
        SPUtils.getInstance().put("token", token);
        initRecyclerView();
    }

    /**
     * Wires the clicks, builds the adapter over conversationInfoList with the row layout matching
     * isBlack, starts a forced load, then sets up pull-to-refresh and row taps.
     */
    private void initRecyclerView() {
        viewSearch.setOnClickListener(this);
        imageBack.setOnClickListener(this);
        layoutManager = new MyLinearLayoutManager(instance.getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        // With no item animator, the remove-all and insert-all in refreshList redraw at once
        // instead of animating every row on each reload.
        mRecyclerView.setItemAnimator(null);
        if (isBlack) {
            conversationListAdapter = new BusinessCoordinationListAdapter(R.layout.item_business_coordination_list_black, conversationInfoList);
        } else {
            conversationListAdapter = new BusinessCoordinationListAdapter(R.layout.item_business_coordination_list, conversationInfoList);
        }
        conversationListAdapter.bindToRecyclerView(mRecyclerView);
        initData(true);
        mSmartRefreshLayout.setRefreshHeader(new ClassicsHeader(instance.getContext()));
        mSmartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A pull raises the flag again before forcing a load. The main-thread step that
                // replaces the list also calls finishRefresh to stop the header.
                SPUtils.getInstance().put("refresh_business_coordination", true);
                initData(true);
            }
        });

        conversationListAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                MyConversationInfo info = conversationListAdapter.getItem(position);
                Conversation conversation = info.conversation;
                MyConversation myConversation = ConvertMessageUtils.convertConversation(conversation);
                int value = conversation.type.getValue();
                // only group conversations open the teamwork view
                if (value == 1) {
                    // Group details arrive asynchronously from GetInfo. On failure a short toast
                    // is shown and no event fires.
                    GetInfo.getGroupInfo(conversation.target, new GetInfo.InterGroupInfo() {
                        @Override
                        public void onSuccess(GroupInfo groupInfo) {
                            // The group's extra JSON is parsed into ExtraData. If it is absent or
                            // has no data part, the tap does nothing.
                            ExtraData extraData = JSONObject.parseObject(groupInfo.extra, ExtraData.class);
                            if (extraData != null && extraData.getData() != null) {
                                //任务流工作
                                queryTeamWorkStatus(extraData.getData().getSynergyId(), groupInfo, myConversation);
                            }
                        }

                        @Override
                        public void onFail() {
                            ToastUtils.showShort("该会话不存在");
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts the synergy id as parameter "id", with the saved token as the authorization header and
     * client "app". Only response.isSucceed() is checked. On success, messageListOnTap fires with
     * a detail map holding the converted conversation under "conversation" and the group under
     * "groupInfoDic". Otherwise the text of response.failed() is shown as a toast.
     */
    private void queryTeamWorkStatus(String synergyId, GroupInfo groupInfo, MyConversation myConversation) {
        Headers headers = new Headers();
        headers.add("authorization", SPUtils.getInstance().getString("token"));
        headers.add("client", "app");
        Kalle.post(Config.url("https://api.example/platform/teamwork/queryTeamWorkStatus")).converter(new JsonConverter()).setHeaders(headers)
                .param("id", synergyId)
                .perform(new SimpleCallback<String>() {
                    @Override
                    public void onResponse(SimpleResponse<String, String> response) {
                        if (response.isSucceed()) {
                            Map<String, Object> map = new HashMap<>();
                            Map detail = new HashMap();
                            detail.put("conversation", myConversation);
                            detail.put("groupInfoDic", groupInfo);
                            map.put("detail", detail);
                            fireEvent("messageListOnTap", map);
                        } else {
                            ToastUtils.showShort(response.failed());
                        }
                    }
                });
    }

    /**
     * Reads the conversation list off the main thread and pushes it to the UI. With reload false,
     * the call is dropped while another load is queued but not started. For example, with three
     * SDK events in a row, the first raises loadingCount to 1 and the next two return at once.
     * With reload true, a new load is always queued.
     */
    private void initData(boolean reload) {
        if (!reload && loadingCount.get() > 0) {
            return;
        }
        loadingCount.incrementAndGet();
        // A fresh list for each call, filled on the work thread and read on the main thread only
        // after it is complete.
        List<MyConversationInfo> infoList = new ArrayList<>();
        //异步线程读取会话列表及未读消息数
        ChatManager.Instance().getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // The counter drops as soon as this load starts, so events arriving while it reads
                // the SDK queue a further load instead of being dropped.
                loadingCount.decrementAndGet();
                conversationInfos.clear();
                conversationInfos = ChatManager.Instance().getConversationList(types, lines);
                for (int i = 0; i < conversationInfos.size(); i++) {
                    // Skips any conversation whose target contains the current user id wrapped in
                    // hyphens. For example, with user id u7, target "a-u7-b" is left out and
                    // "a-u70-b" is kept.
                    if (!conversationInfos.get(i).conversation.target.contains("-" + ChatManager.Instance().getUserId() + "-")) {
                        MyConversationInfo conversationInfo = new MyConversationInfo();
                        ConversationInfo info = conversationInfos.get(i);
                        String target = info.conversation.target;
                        // A conversation with no last message keeps the row's default lastMessage.
                        if (info.lastMessage != null) {
                            conversationInfo.setLastMessage(ConvertMessageUtils.convert(info.lastMessage));
                        }
                        conversationInfo.conversation = info.conversation;
                        conversationInfo.timestamp = info.timestamp;
                        conversationInfo.draft = info.draft;
                        conversationInfo.unreadCount = info.unreadCount;
                        conversationInfo.isTop = info.isTop;
                        conversationInfo.isSilent = info.isSilent;
                        infoList.add(conversationInfo);
                    }
                }
                //界面刷新只能主线程
                ChatManager.Instance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main handler because refreshList changes the adapter's list
                        // and notifies the RecyclerView.
                        refreshList(infoList);
                        if (mSmartRefreshLayout != null) {
                            mSmartRefreshLayout.finishRefresh();
                        }
                        // With rows, the empty view is hidden and the list is shown. With none,
                        // only the empty view is made visible, and the list's visibility stays as
                        // it was.
                        if (viewEmpty != null) {
                            if (infoList.size() > 0) {
                                viewEmpty.setVisibility(View.GONE);
                                mRecyclerView.setVisibility(View.VISIBLE);
                            } else {
                                viewEmpty.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Replaces every row. For example, 5 old rows and 3 new ones notify removal of positions 0 to
     * 4, then insertion of positions 0 to 2. The removal must be notified before the insertion,
     * while the counts still match what the adapter holds.
     */
    public void refreshList(List<MyConversationInfo> infoList) {
        int start = conversationInfoList.size();
        conversationInfoList.clear();
        conversationListAdapter.notifyItemRangeRemoved(0, start);
        conversationInfoList.addAll(infoList);
        conversationListAdapter.notifyItemRangeInserted(0, infoList.size());
        // Clears the refresh flag on the work handler 1.5 s later. Every replacement schedules its
        // own clear, including those triggered by SDK events.
        ChatManager.Instance().getWorkHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SPUtils.getInstance().put("refresh_business_coordination", false);
            }
        }, 1500);
    }

    @Override
    public void onClick(View v) {
        // A search tap stores search type 1 and then fires clickSearchButtom with an empty detail
        // map. A back tap fires clickLeftItem the same way.
        if (v.getId() == R.id.viewSearch) {
            SPUtils.getInstance().put("search_type", 1);
            Map<String, Object> map = new HashMap<>();
            Map detail = new HashMap<>();
            map.put("detail", detail);
            fireEvent("clickSearchButtom", map);
        } else if (v.getId() == R.id.imageBack) {
            Map<String, Object> map = new HashMap<>();
            Map detail = new HashMap<>();
            map.put("detail", detail);
            fireEvent("clickLeftItem", map);
        }
    }

    /**
     * Reads the same Single and Group, line-40 conversations on the work handler. Each unread
     * count is added to the muted total when isSilent is set and to the other total when it is
     * not. A null list adds nothing.
     */
    private void reloadConversationUnreadStatus() {
        ChatManager.Instance().getWorkHandler().post(() -> {
            List<ConversationInfo> conversationInfos = ChatManager.Instance().getConversationList(types, lines);
            if (conversationInfos != null) {
                UnreadCount unreadCount = new UnreadCount();
                UnreadCount mutedUnreadCount = new UnreadCount();
                for (ConversationInfo info : conversationInfos) {
                    if (!info.isSilent) {
                        unreadCount.unread += info.unreadCount.unread;
                    } else {
                        mutedUnreadCount.unread += info.unreadCount.unread;
                    }
                }
            }
        });
    }

    /**
     * A non-forced load, so a burst of SDK callbacks collapses into one queued read.
     */
    private void reloadConversationList() {
        initData(false);
    }

    @Override
    public void onClearMessage(Conversation conversation) {
        // Clearing a conversation's messages forces a load, even when one is already queued.
        initData(true);
        reloadConversationUnreadStatus();
    }

    @Override
    public void onConversationDraftUpdate(ConversationInfo conversationInfo, String draft) {
        // Draft, top and silent updates each schedule a non-forced reload.
        reloadConversationList();
    }

    @Override
    public void onConversationTopUpdate(ConversationInfo conversationInfo, boolean top) {
        reloadConversationList();
    }

    @Override
    public void onConversationSilentUpdate(ConversationInfo conversationInfo, boolean silent) {
        reloadConversationList();
    }

    @Override
    public void onConversationUnreadStatusClear(ConversationInfo conversationInfo) {
        // Clearing the unread status reloads the list and recounts the unread totals.
        reloadConversationList();
        reloadConversationUnreadStatus();
    }

    @Override
    public void onDeleteMessage(Message message) {
        reloadConversationList();
        reloadConversationUnreadStatus();
    }

    @Override
    public void onRecallMessage(Message message) {
        reloadConversationList();
        reloadConversationUnreadStatus();
    }

    @Override
    public void onReceiveMessage(List<Message> messages, boolean hasMore) {
        reloadConversationList();
        reloadConversationUnreadStatus();
    }

    @Override
    public void onConnectionStatusChange(int connectionStatus) {

    }

    @Override
    public void onConversationRemove(Conversation conversation) {
        // A removed conversation disappears through the full reload rather than by removing a
        // single row.
        reloadConversationList();
        reloadConversationUnreadStatus();
    }

    @Override
    public void onSendSuccess(Message message) {
        // Both success and failure of a send reload the list.
        reloadConversationList();
    }

    @Override
    public void onSendFail(Message message, int i) {
        reloadConversationList();
    }

    @Override
    public void onSendPrepare(Message message, long savedTime) {
        Conversation conversation = message.conversation;
        if (types.contains(conversation.type) && lines.contains(conversation.line) && message.messageId > 0) {
            reloadConversationList();
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        ChatManager.Instance().removeOnReceiveMessageListener(this);
        ChatManager.Instance().removeSendMessageListener(this);
        ChatManager.Instance().removeConversationInfoUpdateListener(this);
        ChatManager.Instance().removeConnectionChangeListener(this);
        ChatManager.Instance().removeRecallMessageListener(this);
        ChatManager.Instance().removeDeleteMessageListener(this);
        ChatManager.Instance().removeClearMessageListener(this);
        ChatManager.Instance().removeRemoveConversationListener(this);
    }
}

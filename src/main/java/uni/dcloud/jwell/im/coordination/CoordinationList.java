package uni.dcloud.jwell.im.coordination;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.ConversationInfo;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.UnreadCount;
import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.GeneralCallback;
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
import com.lxj.xpopup.XPopup;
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
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

import uni.dcloud.jwell.im.Config;
import uni.dcloud.jwell.im.ConvertMessageUtils;
import uni.dcloud.jwell.im.MyConversation;
import uni.dcloud.jwell.im.R;
import uni.dcloud.jwell.im.adapter.CoordinationListAdapter;
import uni.dcloud.jwell.im.conversation.MyConversationInfo;
import uni.dcloud.jwell.im.customView.ClassicsHeader;
import uni.dcloud.jwell.im.customView.MyLinearLayoutManager;
import uni.dcloud.jwell.im.dialog.ClassDialog;
import uni.dcloud.jwell.im.model.ExtraData;
import uni.dcloud.jwell.im.tools.ColorTools;
import uni.dcloud.jwell.im.tools.GetInfo;
import uni.dcloud.jwell.im.tools.JsonConverter;

/**
 * A Weex component and the receiver of every IM callback it registers; most conversation events
 * lead back to initData, which rebuilds the rows.
 */
public class CoordinationList extends WXComponent<View> implements  OnItemMenuClickListener, View.OnClickListener, OnReceiveMessageListener, OnSendMessageListener, OnRecallMessageListener, OnDeleteMessageListener, OnConversationInfoUpdateListener, OnRemoveConversationListener, OnConnectionStatusChangeListener, OnClearMessageListener {

    private SmartRefreshLayout mSmartRefreshLayout;
    private CoordinationListAdapter conversationListAdapter;
    /**
     * Conversation types queried by getConversationList and checked again in onSendPrepare.
     */
    private static final List<Conversation.ConversationType> types = Arrays.asList(Conversation.ConversationType.Single, Conversation.ConversationType.Group);
    private static final List<Integer> lines = Arrays.asList(40);
    private SwipeRecyclerView swipeRecyclerView;
    /**
     * Backing list handed to the adapter; it is cleared and refilled in place, never replaced, so
     * the adapter keeps seeing the same object.
     */
    private List<MyConversationInfo> conversationInfoList = new ArrayList<>();
    /**
     * Last full, unfiltered load; label filtering always starts from this list, not from what is
     * on screen.
     */
    List<MyConversationInfo> myConversationInfos = new ArrayList<>();
    /**
     * Raw result of the last getConversationList call; the tap handlers only act when it is
     * non-empty.
     */
    private List<ConversationInfo> conversationInfos = new ArrayList<>();
    /**
     * Number of loads posted to the work thread that have not started yet; a non-forced initData
     * is dropped while it is above zero.
     */
    private AtomicInteger loadingCount = new AtomicInteger(0);
    private MyLinearLayoutManager layoutManager;
    private View viewEmpty;
    private View viewSearch;
    private View viewBar;
    private ImageView imageRight;
    private View viewTitle;
    private ClassDialog classDialog;
    private ImageView imageBack;
    /**
     * Labels last applied; null or empty means the list is unfiltered.
     */
    private List<String> labelString;
    /**
     * Cursor into conversationInfoList for the one-request-at-a-time walk in setLabelList;
     * labelChoose resets it to 0.
     */
    private int pos = 0;
    private WXSDKInstance instance;
    private boolean isBlack;

    /**
     * Unlike the three-argument constructor, this one neither stores the instance field nor sets
     * the "refresh_coordination" flag.
     */
    public CoordinationList(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    public CoordinationList(WXSDKInstance instance, WXVContainer vContainer, BasicComponentData basicComponentData) {
        super(instance, vContainer, basicComponentData);
        this.instance = instance;
        // The flag is true while a load is pending and refreshList sets it back to false once rows
        // are shown.
        SPUtils.getInstance().put("refresh_coordination",true);
    }

    @Override
    protected View initComponentHostView(@NonNull Context context) {
        View view;
        // The theme is read once here; isBlack also selects the item layout in initRecyclerView,
        // so both follow the value at view creation.
        isBlack = SPUtils.getInstance().getBoolean("is_black",false);
        if(isBlack){
            view = View.inflate(context,R.layout.layout_coordination_list_black,null);
        }else{
            view = View.inflate(context,R.layout.layout_coordination_list, null);
        }
        mSmartRefreshLayout = view.findViewById(R.id.mSmartRefreshLayout);
        swipeRecyclerView = view.findViewById(R.id.recyclerView);
        viewEmpty = view.findViewById(R.id.viewEmpty);
        viewSearch = view.findViewById(R.id.viewSearch);
        viewBar =view.findViewById(R.id.viewBar);
        imageRight = view.findViewById(R.id.imageRight);
        viewTitle = view.findViewById(R.id.viewTitle);
        imageBack = view.findViewById(R.id.imageBack);
        return view;
    }



    @Override
    protected void createViewImpl() {
        super.createViewImpl();
        // Makes the placeholder bar as tall as the status bar so the title sits below it.
        viewBar.getLayoutParams().height = BarUtils.getStatusBarHeight();
        //注册订阅者
        EventBus.getDefault().register(this);
        // Created once and shown from the right-hand title image; label picks from it arrive
        // through the "label_choose_list" subscriber.
        classDialog = new ClassDialog(instance.getContext());
        //注册监听者
        ChatManager.Instance().addOnReceiveMessageListener(this);
        ChatManager.Instance().addSendMessageListener(this);
        ChatManager.Instance().addConversationInfoUpdateListener(this);
        ChatManager.Instance().addRecallMessageListener(this);
        ChatManager.Instance().addConnectionChangeListener(this);
        ChatManager.Instance().addDeleteMessageListener(this);
        ChatManager.Instance().addClearMessageListener(this);
        ChatManager.Instance().addRemoveConversationListener(this);
    }

    @JSMethod(uiThread = true)
    public void isPushMsg(JSONObject param, JSCallback jsCallback){
        // A missing key reads as 0, so absence counts as push on.
        int isPushMsg = param.getIntValue("isPushMsg");
        // Stores the inverse as a boolean: isPushMsg 0 saves true, 1 saves false; rows are then
        // redrawn so the adapter can pick up the new value.
        SPUtils.getInstance().put("isPushMsg",isPushMsg==0);
        if(conversationListAdapter!=null){
            conversationListAdapter.notifyDataSetChanged();
        }

    }

    @WXComponentProp(name = "param")
    public void getParam(JSONObject param){
        // The "accountid" value is saved under the key "authorization", while the HTTP header
        // named authorization is later filled from "token".
        String authorization = param.getString("accountid");
        String token = param.getString("token");
        String uid = param.getString("uid");
        SPUtils.getInstance().put("authorization",authorization);
        SPUtils.getInstance().put("uid",uid);
        SPUtils.getInstance().put("token", token);
        // Runs on every set of the prop, so each new param rebuilds the adapter and reloads the
        // data.
        initRecyclerView();
    }

    private void initRecyclerView() {
        viewSearch.setOnClickListener(this);
        imageBack.setOnClickListener(this);
        layoutManager = new MyLinearLayoutManager(instance.getContext());
        swipeRecyclerView.setLayoutManager(layoutManager);
        // The menu creator reads conversationInfoList, so rows must be in that list before their
        // menus are built.
        swipeRecyclerView.setSwipeMenuCreator(mSwipeMenuCreator);

        swipeRecyclerView.setOnItemMenuClickListener(this);
        //关闭条目动画
        swipeRecyclerView.setItemAnimator(null);
        if(isBlack){
            conversationListAdapter = new CoordinationListAdapter(R.layout.item_coordination_black, conversationInfoList);
        }else{
            conversationListAdapter = new CoordinationListAdapter(R.layout.item_coordination, conversationInfoList);
        }
        conversationListAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Guards on the raw list from the last load, not on the rows shown; the row itself
                // comes from the adapter at the tapped position.
                if(conversationInfos.size()>0){
                    //通过群ID与接口获取协同ID
                    Conversation conversation = conversationListAdapter.getItem(position).conversation;
                    MyConversation myConversation = ConvertMessageUtils.convertConversation(conversation);
                    // Only group chats react to a tap; a single chat's tap does nothing.
                    if(conversation.type==Conversation.ConversationType.Group){
                        GetInfo.getGroupInfo(conversation.target, new GetInfo.InterGroupInfo() {
                            @Override
                            public void onSuccess(GroupInfo groupInfo) {
                                ExtraData extraData = JSONObject.parseObject(groupInfo.extra, ExtraData.class);
                                // Groups whose extra JSON has no data object are ignored silently;
                                // only a failed group lookup shows a toast.
                                if(extraData!=null && extraData.getData()!=null){
                                    queryTeamWorkStatus(extraData.getData().getSynergyId(),groupInfo,myConversation);
                                }
                            }

                            @Override
                            public void onFail() {
                                ToastUtils.showShort("该会话不存在");
                            }
                        });
                    }
                }

            }
        });
        // Same flow as the child-click handler above: a group row tap leads to queryTeamWorkStatus
        // with the group's synergy id.
        conversationListAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if(conversationInfos.size()>0){
                    //通过群ID与接口获取协同ID
                    Conversation conversation = conversationListAdapter.getItem(position).conversation;
                    MyConversation myConversation = ConvertMessageUtils.convertConversation(conversation);
                    if(conversation.type==Conversation.ConversationType.Group){
                        GetInfo.getGroupInfo(conversation.target, new GetInfo.InterGroupInfo() {
                            @Override
                            public void onSuccess(GroupInfo groupInfo) {
                                ExtraData extraData = JSONObject.parseObject(groupInfo.extra, ExtraData.class);
                                if(extraData!=null && extraData.getData()!=null){
                                    queryTeamWorkStatus(extraData.getData().getSynergyId(),groupInfo,myConversation);
                                }
                            }

                            @Override
                            public void onFail() {
                                ToastUtils.showShort("该会话不存在");
                            }
                        });
                    }
                }

            }
        });
        // Binding attaches the adapter to the recycler view before the first load, so published
        // rows have a view to fill.
        conversationListAdapter.bindToRecyclerView(swipeRecyclerView);
        // A forced load, so it runs even if another load is already queued.
        initData(true);

        //下拉刷新
        mSmartRefreshLayout.setRefreshHeader(new ClassicsHeader(instance.getContext()));
        mSmartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Marks a refresh as pending again; refreshList clears the flag once the new rows
                // are shown.
                SPUtils.getInstance().put("refresh_coordination",true);
                initData(true);
            }
        });

        imageRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new XPopup.Builder(instance.getContext())
                        .atView(viewTitle)
                        .hasShadowBg(true)  //显示阴影
                        .asCustom(classDialog).show();
            }
        });
    }

    /**
     * Posts the synergy id with the stored token and a fixed client header; only the success of
     * the call matters, and its body is not read.
     */
    private void queryTeamWorkStatus(String synergyId, GroupInfo groupInfo, MyConversation conversation) {
        Headers headers = new Headers();
        headers.add("authorization", SPUtils.getInstance().getString("token"));
        headers.add("client","app");
        Kalle.post(Config.url("https://api.example/jplat/teamwork/queryTeamWorkStatus"))
                .converter(new JsonConverter())
                .setHeaders(headers)
                .param("id",synergyId)
                .perform(new SimpleCallback<String>() {
                    @Override
                    public void onResponse(SimpleResponse<String, String> response) {
                        if (response.isSucceed()) {// 请求成功
                            Map<String, Object> param = new HashMap<>();
                            Map<String, Object> detail = new HashMap<>();
                            // The page receives the converted conversation and the full group info
                            // under "detail".
                            detail.put("conversation",conversation);
                            detail.put("groupInfoDic", groupInfo);
                            param.put("detail", detail);
                            // fireEvent is posted to the IM main handler so it runs on that
                            // handler's thread.
                            ChatManager.Instance().getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    fireEvent("messageListOnTap", param);
                                }
                            });
                        } else {
                            // On failure the page gets no event; the user only sees the failure
                            // message.
                            ToastUtils.showShort(response.failed());
                        }
                    }
                });
    }



    /**
     * isRefresh true forces a load; false lets an already queued load stand in for this one.
     */
    private void initData(boolean isRefresh) {
        //退出侧滑菜单
        swipeRecyclerView.smoothCloseMenu();

        // 非强制刷新时，已有加载任务则跳过
        if (!isRefresh && loadingCount.get() > 0) {
            return;
        }
        // Counted before posting and uncounted as soon as the task starts, so only loads waiting
        // in the queue block non-forced calls.
        loadingCount.incrementAndGet();

        ChatManager.Instance().getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                loadingCount.decrementAndGet();
                List<ConversationInfo> infos = ChatManager.Instance().getConversationList(types, lines);
                // Replaced before any group info arrives, so the tap guards see the new raw list
                // while rows are still being built.
                conversationInfos = infos;
                // One slot per row, filled by its group-info callback; the rows are published in
                // list order once every callback has answered (at once for an empty list).
                MyConversationInfo[] rows = new MyConversationInfo[infos.size()];
                // The extra one is held back for the call after the loop, so publishing cannot
                // start while callbacks are still being registered; with 3 conversations it starts
                // at 4, and three callbacks plus that call bring it to 0.
                AtomicInteger left = new AtomicInteger(rows.length + 1);
                Runnable answered = () -> {
                    // Every caller but the last one to bring the count to zero returns here; that
                    // last caller publishes the rows.
                    if (left.decrementAndGet() > 0) {
                        return;
                    }
                    ChatManager.Instance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared and refilled in place, since labelChoose reads this same
                            // list.
                            myConversationInfos.clear();
                            for (MyConversationInfo row : rows) {
                                // Null slots are conversations that failed the user-id check or
                                // whose group lookup failed; they are dropped and the list order
                                // is kept.
                                if (row != null) {
                                    myConversationInfos.add(row);
                                }
                            }
                            // With labels applied, the new rows are filtered again; otherwise they
                            // are shown as loaded.
                            if(labelString!=null){
                                if(labelString.size()>0){
                                    // 清空已记录的标签，使新数据重新按标签筛选
                                    List<String> labels = labelString;
                                    // Without this reset, labelChoose would see the same labels
                                    // and return before filtering the new rows.
                                    labelString = null;
                                    labelChoose(labels);
                                }else{
                                    refreshList(myConversationInfos);
                                }
                            }else{
                                refreshList(myConversationInfos);
                            }
                            // Ends the pull-to-refresh spinner whatever the result, including
                            // after an empty load.
                            if(mSmartRefreshLayout!=null){
                                mSmartRefreshLayout.finishRefresh();
                            }
                        }
                    });
                };
                for(int k=0;k<infos.size();k++){
                    // A final copy of the index so the callback fills the slot that matches this
                    // conversation.
                    int finalI = k;
                    GetInfo.getGroupInfo(infos.get(k).conversation.target, new GetInfo.InterGroupInfo() {
                        @Override
                        public void onSuccess(GroupInfo groupInfo) {
                            // Only targets that contain the current user id between hyphens become
                            // rows; for user "u1", target "g-u1-x" passes and "g-u2-x" does not.
                            if(infos.get(finalI).conversation.target.contains("-"+ChatManager.Instance().getUserId()+"-")){
                                MyConversationInfo info = new MyConversationInfo();
                                ConversationInfo conversationInfo = infos.get(finalI);
                                if (conversationInfo.lastMessage != null) {
                                    // The last message is converted for display only when one
                                    // exists; otherwise the row keeps the default from
                                    // MyConversationInfo.
                                    info.setLastMessage(ConvertMessageUtils.convert(conversationInfo.lastMessage));
                                }
                                info.conversation = conversationInfo.conversation;
                                info.timestamp = conversationInfo.timestamp;
                                info.draft = conversationInfo.draft;
                                info.unreadCount = conversationInfo.unreadCount;
                                info.isTop = conversationInfo.isTop;
                                info.isSilent = conversationInfo.isSilent;
                                info.setGroupInfo(groupInfo);
                                rows[finalI] = info;
                            }
                            // Every lookup, kept or not, answers exactly once, so the countdown in
                            // answered reaches zero.
                            answered.run();
                        }

                        @Override
                        public void onFail() {
                            answered.run();
                        }
                    });

                }
                // Releases the held-back count from the countdown.
                answered.run();

            }
        });
    }

    public void refreshList(List<MyConversationInfo> conversationInfoList) {
        // The old size is taken before clearing so the removal notification covers exactly the
        // rows that were shown.
        int oldCount = this.conversationInfoList.size();
        this.conversationInfoList.clear();
        conversationListAdapter.notifyItemRangeRemoved(0, oldCount);
        this.conversationInfoList.addAll(conversationInfoList);
        conversationListAdapter.notifyItemRangeInserted(0, conversationInfoList.size());
        if (viewEmpty != null) {
            // A non-empty list hides the empty view and shows the list; an empty list only shows
            // the empty view and leaves the recycler view as it was.
            if (this.conversationInfoList.size() > 0) {
                viewEmpty.setVisibility(View.GONE);
                swipeRecyclerView.setVisibility(View.VISIBLE);
            } else {
                viewEmpty.setVisibility(View.VISIBLE);
            }
        }
        SPUtils.getInstance().put("refresh_coordination",false);
    }

    @Override
    public void onClick(View v) {
        // Both clicks only tell the page through an event with an empty detail map; the search
        // click also sets "search_type" to 0 first.
        if (v.getId() == R.id.viewSearch) {
            SPUtils.getInstance().put("search_type",0);
            Map<String, Object> param = new HashMap<>();
            param.put("detail", new HashMap<>());
            fireEvent("clickSearchButtom",param);
        }else if (v.getId() == R.id.imageBack) {
            Map<String, Object> param = new HashMap<>();
            param.put("detail", new HashMap<>());
            fireEvent("clickLeftItem",param);
        }
    }

    @Override
    public void onItemClick(SwipeMenuBridge menuBridge, int adapterPosition) {
        // 任何操作必须先关闭侧滑菜单。
        menuBridge.closeMenu();
        // 被点击的菜单项位置。
        int position = menuBridge.getPosition();
        // adapterPosition indexes the shown, possibly filtered list, so the action hits the row
        // the user swiped.
        MyConversationInfo info = conversationInfoList.get(adapterPosition);
        // Menu slot 0 is the pin item, added first in mSwipeMenuCreator; any other slot is remove.
        if (position == 0) {
            // Toggles the current pin state; the list itself is reloaded by
            // onConversationTopUpdate, and success here only sums unread counts again.
            ChatManager.Instance().setConversationTop(info.conversation, !info.isTop, new GeneralCallback() {
                @Override
                public void onSuccess() {
                    reloadConversationUnreadStatus();
                }

                @Override
                public void onFail(int errorCode) {
                    ToastUtils.showShort("操作失败");
                }
            });
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(instance.getContext());

            // 设置对话框的消息
            builder.setMessage("删除后，将清空该聊天的消息记录");

            // 添加取消按钮
            builder.setNegativeButton("取消", (dialog, which) -> {
                dialog.dismiss();
            });

            // 添加确定按钮，确认后移除会话
            builder.setPositiveButton("确定", (dialog, which) -> {
                dialog.dismiss();
                // Unread state is cleared before removal; removeConversation with true also clears
                // the chat's messages, as the dialog text warns.
                ChatManager.Instance().clearUnreadStatus(info.conversation);
                ChatManager.Instance().removeConversation(info.conversation, true);
            });

            // 显示对话框
            builder.show();
        }
    }

    @Subscriber(mode = ThreadMode.MAIN,tag = "label_choose_list")
    public void labelChoose(List<String> stringList) {
        // Labels are compared by their toString form, so the same labels in the same order are
        // skipped, while ["A","B"] after ["B","A"] is filtered again.
        if(this.labelString!=null && this.labelString.toString().equals(stringList.toString())){
            return;
        }
        labelString = stringList;
        //返回标签列表，用列表进行筛选
        List<MyConversationInfo> selectConversationInfo = new ArrayList<>();
        // Restarts the walk in setLabelList at the first row.
        pos = 0;
        if(stringList.size()>0){
            //以原始列表作为筛选源
            conversationInfoList.clear();
            // conversationInfoList is the adapter's own backing list, so the adapter is told of the
            // refill; setLabelList then walks it and refreshList shows the rows that match.
            conversationInfoList.addAll(myConversationInfos);
            if(conversationListAdapter!=null){
                conversationListAdapter.notifyDataSetChanged();
            }
            if(conversationInfoList.size()>0){
                // Runs only for a non-empty list; with no rows to check, the refilled empty list
                // stays as shown.
                setLabelList(selectConversationInfo,stringList);
            }
         }else{
            // An empty selection clears the filter and shows the full load.
            refreshList(myConversationInfos);
        }
    }

    /**
     * Checks one row per request: each group-info request starts from the previous callback, using
     * the field pos as the cursor. A row is kept if its synergy tag contains any selected label as
     * a substring, so label "A" also matches tag "AB". Rows with an empty tag or no extra data,
     * and rows whose request fails, are passed over.
     */
    private void setLabelList(List<MyConversationInfo> selectConversationInfo, List<String> stringList) {
        // Precondition: conversationInfoList is not empty and pos is a valid index; labelChoose
        // checks the first and resets pos.
        GetInfo.getGroupInfo(conversationInfoList.get(pos).conversation.target, new GetInfo.InterGroupInfo() {
            @Override
            public void onSuccess(GroupInfo groupInfo) {
                ExtraData extraData = JSONObject.parseObject(groupInfo.extra, ExtraData.class);
                if(extraData!=null && extraData.getData()!=null){
                    if(!TextUtils.isEmpty(extraData.getData().getSynergyTag())){
                        //获取标签是否在列表中
                        boolean exist = false;
                        // Each label is tested even after a match; one match is enough to keep the
                        // row.
                        for(String labelString : stringList){
                            if(extraData.getData().getSynergyTag().contains(labelString)){
                                exist = true;
                            }
                        }
                        if(exist){
                            selectConversationInfo.add(conversationInfoList.get(pos));
                        }
                        // After the last row the matches are shown; with 3 rows tagged "AB", ""
                        // and "C" and label "A", only the first is kept when pos reaches 2.
                        if(pos==conversationInfoList.size()-1){
                            refreshList(selectConversationInfo);
                        }else{
                            pos++;
                            // The next request starts from inside this callback, so lookups never
                            // overlap and pos is only advanced here.
                            setLabelList(selectConversationInfo,stringList);
                        }
                    }else if(pos==conversationInfoList.size()-1){
                        refreshList(selectConversationInfo);
                    }else{
                        pos++;
                        setLabelList(selectConversationInfo,stringList);
                    }
                }else if(pos==conversationInfoList.size()-1){
                    refreshList(selectConversationInfo);
                }else{
                    pos++;
                    setLabelList(selectConversationInfo,stringList);
                }
            }

            @Override
            public void onFail() {
                if(pos==conversationInfoList.size()-1){
                    refreshList(selectConversationInfo);
                }else{
                    pos++;
                    setLabelList(selectConversationInfo,stringList);
                }
            }
        });
    }

    /**
     * Builds a pin item and a remove item for each row; their order fixes the menu positions that
     * onItemClick checks.
     */
    private SwipeMenuCreator mSwipeMenuCreator = (leftMenu, rightMenu, viewType) -> {
        // A negative view type gets no menu.
        if (viewType >= 0) {
            int height = LinearLayout.LayoutParams.MATCH_PARENT;
            int width = instance.getContext().getResources().getDimensionPixelSize(R.dimen.dp_77);

            // MATCH_PARENT 自适应高度，保持和Item一样高
            SwipeMenuItem deleteItem = new SwipeMenuItem(instance.getContext()).setHeight(height)
                    .setWidth(width)
                    .setBackgroundColorResource(R.color.color_E75050)
                    .setTextColor(ColorTools.getColor(instance.getContext(),R.color.white))
                    .setTextSize(15)
                    .setText("移除"); // 文字。
            SwipeMenuItem top = new SwipeMenuItem(instance.getContext()).setHeight(height)
                    .setWidth(width)
                    .setBackgroundColorResource(R.color.color_3C6AF5)
                    .setTextColor(ColorTools.getColor(instance.getContext(),R.color.white))
                    .setTextSize(15);
            // The row is read at index viewType, so the pin label reflects that row's current
            // isTop.
            if (conversationInfoList.get(viewType).isTop) {
                top.setText("取消置顶");
            } else {
                top.setText("置顶");
            }
            // Added first, so the pin item is menu position 0 and remove is position 1.
            rightMenu.addMenuItem(top);
            rightMenu.addMenuItem(deleteItem); // 在Item右侧添加一个菜单。
        }
    };

    /**
     * 重新加载会话未读状态
     */
    private void reloadConversationUnreadStatus() {
        // Runs on the IM work thread and reads a fresh conversation list rather than the rows on
        // screen.
        ChatManager.Instance().getWorkHandler().post(() -> {
            List<ConversationInfo> conversationInfos = ChatManager.Instance().getConversationList(types, lines);
            if (conversationInfos != null) {
                UnreadCount summary = new UnreadCount();
                UnreadCount newSummary = new UnreadCount();
                for (ConversationInfo info : conversationInfos) {
                    // Unread counts are split by mute state; rows with 2 unread unmuted and 3
                    // muted give a summary of 2 and a newSummary of 3.
                    if (!info.isSilent) {
                        summary.unread = summary.unread + info.unreadCount.unread;
                    } else {
                        newSummary.unread = newSummary.unread + info.unreadCount.unread;
                    }
                }
            }

        });
    }


    /**
     * A non-forced reload, so bursts of IM events while a load waits in the queue lead to one
     * load.
     */
    private void reloadConversationList() {
        initData(false);
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Mirrors the registrations in createViewImpl so the component stops receiving bus and IM
        // callbacks.
        EventBus.getDefault().unregister(this);
        ChatManager.Instance().removeOnReceiveMessageListener(this);
        ChatManager.Instance().removeSendMessageListener(this);
        ChatManager.Instance().removeConversationInfoUpdateListener(this);
        ChatManager.Instance().removeRecallMessageListener(this);
        ChatManager.Instance().removeConnectionChangeListener(this);
        ChatManager.Instance().removeDeleteMessageListener(this);
        ChatManager.Instance().removeClearMessageListener(this);
        ChatManager.Instance().removeRemoveConversationListener(this);
    }

    @Override
    public void onConnectionStatusChange(int status) {

    }

    @Override
    public void onClearMessage(Conversation conversation) {
        // Clearing messages forces a load even if another one is already queued.
        initData(true);
        reloadConversationUnreadStatus();
    }

    @Override
    public void onConversationDraftUpdate(ConversationInfo conversationInfo, String draft) {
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
        // Reloads the rows and sums unread counts again, since the cleared chat's badge changes.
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
    public void onConversationRemove(Conversation conversation) {
        reloadConversationList();
        reloadConversationUnreadStatus();
    }

    @Override
    public void onSendSuccess(Message message) {
        // Send results only reload the rows; unread counts are not summed again.
        reloadConversationList();
    }

    @Override
    public void onSendFail(Message message, int error_code) {
        reloadConversationList();
    }

    @Override
    public void onSendPrepare(Message message, long savedTime) {
        Conversation conversation = message.conversation;

        if (types.contains(conversation.type) && lines.contains(conversation.line)) {
            if (message.messageId > 0) {
                reloadConversationList();
            }
        }
    }
}

/*
 * Shows a chat screen inside a Weex page. The host layout holds a title bar, and a
 * ConversationFragment is added into its frame once both the "param" and "conversation" properties
 * have been set, in either order. Taps, EventBus posts and picker results become JS events through
 * fireEvent, each with its payload under a "detail" map. Picked media is first looked up on the
 * server by MD5 and sent as a reference if found, or otherwise handed to the fragment for a full
 * upload. The upload headers reuse the token and uid that the "param" setter saved in SPUtils.
 */
package uni.dcloud.jwell.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.GroupMember;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.GetGroupMembersCallback;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.yanzhenjie.kalle.FormBody;
import com.yanzhenjie.kalle.Headers;
import com.yanzhenjie.kalle.Kalle;
import com.yanzhenjie.kalle.simple.SimpleCallback;
import com.yanzhenjie.kalle.simple.SimpleResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

import uni.dcloud.jwell.im.conversation.ConversationFragment;
import uni.dcloud.jwell.im.customView.KeyboardAwareLinearLayout;
import uni.dcloud.jwell.im.model.FileData;
import uni.dcloud.jwell.im.model.ParamData;
import uni.dcloud.jwell.im.tools.FileUtils;
import uni.dcloud.jwell.im.tools.GetInfo;
import uni.dcloud.jwell.im.tools.JsonConverter;
import uni.dcloud.jwell.im.tools.MyTools;

// The chat list view is a custom Weex component.
public class ChatListView extends WXComponent<View> implements KeyboardAwareLinearLayout.OnKeyboardShownListener,
    KeyboardAwareLinearLayout.OnKeyboardHiddenListener {
    private View viewBar;
    private KeyboardAwareLinearLayout rootLinearLayout;
    private FrameLayout containerFrameLayout;
    private TextView textTitle;
    private TextView textCompany;
    /**
     * Set by the "param" property, and together with conversation it gates initFragment.
     */
    private ParamData paramData;
    /**
     * Built by the "conversation" property; the read-receipt, mention and refresh handlers
     * dereference it, so they depend on that property having been set.
     */
    private Conversation conversation;
    /**
     * Created in initFragment; the upload, mention and long-press paths call it directly, so they
     * depend on initFragment having run.
     */
    private ConversationFragment conversationFragment;
    private ImageView imageRight;
    private WXSDKInstance instance;
    private Activity activity;
    /**
     * Read once at construction from the "is_black" preference; it picks the dark layout and the
     * dark search icon.
     */
    private boolean isBlack;
    /**
     * -1 means no message to focus on; getParam maps a zero, missing or unreadable
     * highlightMessageId to -1 before it reaches the fragment.
     */
    private long initialFocusedMessageId = -1;
    private boolean inGroup = false;

    /**
     * Only hands the arguments to the base class; instance, activity, EventBus registration and
     * isBlack are set only by the three-argument constructor.
     */
    public ChatListView(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    public ChatListView(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        this.instance = instance;
        this.activity = (Activity) instance.getContext();
        // Registration is what delivers the @Subscriber methods below; onActivityDestroy undoes
        // it.
        EventBus.getDefault().register(this);
        isBlack = SPUtils.getInstance().getBoolean("is_black");
    }

    /**
     * Both layouts are searched for the same view ids, so the fields below are filled from
     * whichever one isBlack selected.
     */
    @Override
    protected View initComponentHostView(@NonNull Context context) {
        View view;
        if (isBlack) {
            view = View.inflate(context, R.layout.view_conversation_black, null);
        } else {
            view = View.inflate(context, R.layout.view_conversation, null);
        }
        textTitle = view.findViewById(R.id.textTitle);
        containerFrameLayout = view.findViewById(R.id.containerFrameLayout);
        rootLinearLayout = view.findViewById(R.id.rootLinearLayout);
        viewBar = view.findViewById(R.id.viewBar);
        textCompany = view.findViewById(R.id.textCompany);
        return view;
    }

    @Override
    protected void createViewImpl() {
        super.createViewImpl();
        // ADJUST_NOTHING stops the window from resizing or panning when the soft keyboard opens.
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        // Gives the placeholder bar the status bar's height so the title row starts below it.
        viewBar.getLayoutParams().height = BarUtils.getStatusBarHeight();
        this.getHostView().findViewById(R.id.imageBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Object> map = new HashMap<>();
                Map<String, Object> detailMap = new HashMap<>();
                map.put("detail", detailMap);
                ChatListView.this.fireEvent("clickLeftItem", map);
            }
        });
        imageRight = getHostView().findViewById(R.id.imageRight);
        imageRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Object> map = new HashMap<>();
                Map<String, Object> detailMap = new HashMap<>();
                map.put("detail", detailMap);
                ChatListView.this.fireEvent("clickMoreItem", map);
            }
        });
    }

    /**
     * Weex property setter. It stores the credentials and the message to highlight, then tries to
     * build the fragment.
     */
    @WXComponentProp(name = "param")
    public void getParam(JSONObject param) {
        String authorization = param.getString("accountid");
        String token = param.getString("token");
        String uid = param.getString("uid");
        try {
            // With fastjson, a missing key makes getLong return null, and unboxing it throws; the
            // catch below turns that case into -1 as well.
            long l = param.getLong("highlightMessageId");
            if (l == 0) {
                initialFocusedMessageId = -1;
            } else {
                initialFocusedMessageId = l;
            }
        } catch (Exception e) {
            initialFocusedMessageId = -1;
        }

        // Saved so that upLoadBefore can read token and uid back as request headers.
        SPUtils.getInstance().put("authorization", authorization);
        SPUtils.getInstance().put("uid", uid);
        SPUtils.getInstance().put("token", token);
        paramData = new ParamData(authorization, token, uid);
        // Has no effect until the "conversation" property has also arrived.
        initFragment();
    }

    /**
     * Weex property setter. It builds the Conversation from type, target and line, fills the title
     * from an asynchronous lookup, then tries to build the fragment.
     */
    @WXComponentProp(name = "conversation")
    public void getConversation(JSONObject conversation) {
        String type = conversation.getString("type");
        String target = conversation.getString("target");
        int line = conversation.getIntValue("line");
        // When line is 40 the conversation is a group whatever type says. The title then depends
        // on whether target holds the current user id between dashes.
        if (line == 40) {
            this.conversation = new Conversation(Conversation.ConversationType.Group, target, line);
            // For user id u1, a target like a-u1-b matches and the group name becomes the title.
            // Any other target switches the right image to a search icon and takes the title and
            // the address line from the coordination user info.
            if (target.contains("-" + ChatManager.Instance().getUserId() + "-")) {
                GetInfo.getGroupInfo(this.conversation.target, new GetInfo.InterGroupInfo() {
                    @Override
                    public void onSuccess(GroupInfo groupInfo) {
                        textTitle.setText(groupInfo.name);
                    }

                    @Override
                    public void onFail() {

                    }
                });
            } else {
                if (isBlack) {
                    imageRight.setImageResource(R.mipmap.tiltle_serch_black);
                } else {
                    imageRight.setImageResource(R.mipmap.tiltle_serch);
                }

                GetInfo.getCoordinationUserInfo(target, new GetInfo.InterUserInfo() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        textTitle.setText(userInfo.displayName);
                        textCompany.setVisibility(View.VISIBLE);
                        textCompany.setText(userInfo.address);
                    }

                    @Override
                    public void onFail() {

                    }
                });
            }
        } else if ("1".equals(type)) {
            // On other lines, type "1" means an ordinary group titled by its group name. Anything
            // else is a single chat titled by the peer's display name.
            this.conversation = new Conversation(Conversation.ConversationType.Group, target, line);
            GetInfo.getGroupInfo(this.conversation.target, new GetInfo.InterGroupInfo() {
                @Override
                public void onSuccess(GroupInfo groupInfo) {
                    textTitle.setText(groupInfo.name);
                }

                @Override
                public void onFail() {

                }
            });
        } else {
            this.conversation = new Conversation(Conversation.ConversationType.Single, target, line);
            GetInfo.getUserInfo(this.conversation.target, new GetInfo.InterUserInfo() {
                @Override
                public void onSuccess(UserInfo userInfo) {
                    textTitle.setText(userInfo.displayName);
                }

                @Override
                public void onFail() {

                }
            });
        }
        initFragment();
    }

    @Subscriber(mode = ThreadMode.MAIN, tag = "RefreshInfo")
    public void refreshInfo(String conversationId) {
        if (conversation != null) {
            if (conversation.type == Conversation.ConversationType.Group) {
                GroupInfo groupInfo = ChatManager.Instance().getGroupInfo(conversation.target, false);
                textTitle.setText(groupInfo.name);
            } else {
                String userDisplayName =
                    ChatManager.Instance().getUserDisplayName(conversation.target);
                textTitle.setText(userDisplayName);
            }
            setMember();
        }
    }

    /**
     * Called by both property setters. It returns early until conversation and paramData both
     * exist, so whichever setter runs second builds the fragment.
     */
    private void initFragment() {
        if (conversation == null) {
            return;
        }
        if (paramData == null) {
            return;
        }
        setMember();

        rootLinearLayout.addOnKeyboardShownListener(this);
        // Clears the unread status before the fragment shows the messages.
        ChatManager.Instance().clearUnreadStatus(conversation);
        conversationFragment = ConversationFragment.newInstance(paramData, conversation, initialFocusedMessageId);
        // The fragment is added after a 500 ms delay on the chat manager's main handler, and only
        // if the activity still exists and has not been destroyed by then.
        ChatManager.Instance().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = (Activity) getContext();
                if (activity != null && !activity.isDestroyed()) {
                    activity.getFragmentManager()
                        .beginTransaction()
                        .add(R.id.containerFrameLayout, conversationFragment, "content")
                        .commit();
                }
            }
        }, 500);

    }

    // Set members: the right image is shown only when the current user is a group member of a type other than 4
    private void setMember() {
        // Only group conversations are checked; in a single chat the right image keeps its current
        // visibility.
        if (conversation.type == Conversation.ConversationType.Group) {
            ChatManager.Instance().getGroupMembers(conversation.target, false, new GetGroupMembersCallback() {
                @Override
                public void onSuccess(List<GroupMember> groupMembers) {
                    String uid = ChatManager.Instance().getUserId();
                    // Walks the members in order. Each entry that is someone else, or is the
                    // current user with type Removed, hides the image. The first entry for the
                    // current user with any other type shows it and stops. For example, [A, me]
                    // ends visible, [A] ends hidden, and an empty list changes nothing.
                    for (GroupMember groupMember : groupMembers) {
                        if (!groupMember.memberId.equals(uid) || groupMember.type == GroupMember.GroupMemberType.Removed) {
                            imageRight.setVisibility(View.GONE);
                            continue;
                        }
                        if (imageRight != null) {
                            imageRight.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }

                @Override
                public void onFail(int errorCode) {
                    if (imageRight != null) {
                        imageRight.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only OK results from the picture selector that arrive on the main thread; every
        // other result goes to the base class.
        if (resultCode == Activity.RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST
            && ThreadUtils.isMainThread()) {
            // Image selector result
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
            if (selectList != null && selectList.size() > 0) {
                // Each picked item is sized, checked and sent on its own.
                for (int i = 0; i < selectList.size(); i++) {
                    LocalMedia localMedia = selectList.get(i);
                    sendImgVideo(localMedia);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Sends a selected picture or video
    private void sendImgVideo(LocalMedia localMedia) {
        String path = localMedia.getRealPath();
        JSONObject jsonObject = new JSONObject();
        // A path that is neither an image nor contains ".mp4" is treated as a Uri and resolved to
        // a file path through FileUtils.getPath.
        if (!ImageUtils.isImage(new File(localMedia.getRealPath())) && !path.contains(".mp4")) {
            path = FileUtils.getPath(getContext(), Uri.parse(path));
        }

        File f = new File(path);
        // 314572800 bytes is 300 × 1024 × 1024. A file of that size or more is refused with a
        // toast, and nothing is sent.
        if (f.exists() && f.isFile() && f.length() >= 314572800L) {
            ToastUtils.showShort("\u4e0a\u4f20\u6587\u4ef6\u5927\u5c0f\u4e0d\u80fd\u8d85\u8fc7300M");
            return;
        }
        // Anything that is not an image is treated as a video. The extra JSON gets the micro
        // thumbnail's size (when one could be made), the duration divided by 1000, and the
        // thumbnail as Base64.
        if (!ImageUtils.isImage(new File(path))) {
            Bitmap videoBitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
            if (videoBitmap != null) {
                jsonObject.put("height", videoBitmap.getHeight());
                jsonObject.put("width", videoBitmap.getWidth());
            }
            jsonObject.put("duration", localMedia.getDuration() / 1000);
            jsonObject.put("thumbnail", MyTools.bitmapToBase64(videoBitmap));
        } else {
            jsonObject.put("height", localMedia.getHeight());
            jsonObject.put("width", localMedia.getWidth());
            int sw = 0;
            int sh = 0;
            // Image thumbnails fit a 200-pixel box and keep the aspect ratio, using integer
            // division. For example, 4000×3000 gives 200×150 and 1080×1920 gives 112×200. If
            // either reported dimension is zero, a 200×200 box is used.
            if (localMedia.getWidth() == 0 || localMedia.getHeight() == 0) {
                sw = 200;
                sh = 200;
            } else {
                if (localMedia.getWidth() > localMedia.getHeight()) {
                    sw = 200;
                    sh = 200 * localMedia.getHeight() / localMedia.getWidth();
                } else {
                    sw = 200 * localMedia.getWidth() / localMedia.getHeight();
                    sh = 200;
                }
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            jsonObject.put("thumbnail",
                MyTools.compressImageToString(ThumbnailUtils.extractThumbnail(bitmap, sw, sh)));
        }

        // The full upload form carries the file, category 0, the extra JSON and the MD5. It is
        // used only if the lookup below does not find the file.
        FormBody build = FormBody.newBuilder().file("file", new File(path))
            .param("fileCategory", 0)
            .param("extra", jsonObject.toJSONString())
            .param("md5", MyTools.getFileMD5(new File(path)))
            .build();

        // The lookup form carries only the file name and MD5, to ask the server whether it already
        // stores this file.
        FormBody fileInfo = FormBody.newBuilder().param("fileName", FileUtils.getFileName(Uri.parse(path)))
            .param("md5", MyTools.getFileMD5(new File(path)))
            .build();
        // Images send type code 1002 and everything else sends 1006. The code goes with either the
        // reference message or the upload.
        if (ImageUtils.isImage(new File(path))) {
            upLoadBefore(fileInfo, build, 1002, path);
        } else {
            upLoadBefore(fileInfo, build, 1006, path);
        }
    }

    // Checks by md5 whether the server already has the file; if not, the file itself is uploaded.
    private void upLoadBefore(FormBody fileInfo, FormBody build, int mime, String path) {
        Headers headers = new Headers();
        // These headers come from the token and uid that getParam stored.
        headers.add("authorization", SPUtils.getInstance().getString("token"));
        headers.add("uid", SPUtils.getInstance().getString("uid"));
        headers.add("client", "app");
        Kalle.post(Config.url("https://api.example/dropbox/document/md5"))
            .converter(new JsonConverter())
            .body(fileInfo)
            .setHeaders(headers)
            .perform(new SimpleCallback<FileData>() {
                @Override
                public void onResponse(SimpleResponse<FileData, String> response) {
                    // When the lookup succeeds with data, the message points at the stored file,
                    // using code 1004 if its fileCategory is 0 and the caller's code otherwise. A
                    // null body, a failed response or an exception all fall back to uploading the
                    // full form.
                    if (response.isSucceed()) {
                        FileData fileData = response.succeed();
                        if (fileData != null) {
                            if (fileData.getFileCategory() == 0) {
                                conversationFragment.sendPanCustomizeMessageContent(fileData,
                                    1004, path, 0);
                            } else {
                                conversationFragment.sendPanCustomizeMessageContent(fileData, mime, path, 0);
                            }
                        } else {
                            conversationFragment.upLoad(build, mime, path, 0);
                        }
                    } else {
                        conversationFragment.upLoad(build, mime, path, 0);
                    }
                }

                @Override
                public void onException(Exception e) {
                    conversationFragment.upLoad(build, mime, path, 0);
                }
            });
    }

    @Subscriber(mode = ThreadMode.MAIN, tag = "selectedMontionPerson")
    private void selectedMotionPerson(String time) {
        // Mention selection is not passed to JS for line-40 conversations.
        if (conversation.line==40){
            return;
        }
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> detailMap = new HashMap<>();
        map.put("detail", detailMap);
        ChatListView.this.fireEvent("selectedMontionPerson", map);
    }

    @Subscriber(mode = ThreadMode.MAIN, tag = "didSelectUrl")
    public void didSelectUrl(String url) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> detailMap = new HashMap<>();
        detailMap.put("url", url);
        map.put("detail", detailMap);
        ChatListView.this.fireEvent("didSelectUrl", map);
    }

    // Called from JS with the person selected for a mention
    @JSMethod
    public void atPersonHandleCallback(final JSONObject jsonObject) {
        // Hands the selection made in JS to the fragment with false; the long-press path passes
        // the same call true.
        conversationFragment.selectPerson(jsonObject, false);
    }

    // Collects which group members have read the message and which have not
    @Subscriber(mode = ThreadMode.MAIN, tag = "click_read")
    public void lookRead(Message message) {
        // A loading popup appears first and is dismissed in both outcomes of the member fetch
        // below.
        BasePopupView basePopupView = new XPopup.Builder(getContext()).hasShadowBg(false).asLoading("");
        basePopupView.show();
        Map<String, Long> reads = ChatManager.Instance().getConversationRead(conversation);
        List<String> readedUid = new ArrayList();
        List<String> unreadedUid = new ArrayList();
        if (reads != null) {
            // A uid counts as read when its read timestamp is at or after the message's server
            // time, not counting the current user. For serverTime 1000, a stamp of 1200 counts as
            // read and 900 does not.
            for (String uid : reads.keySet()) {
                long at = reads.get(uid);
                if (at >= message.serverTime && !uid.equals(ChatManager.Instance().getUserId())) {
                    readedUid.add(uid);
                }
            }
        }
        GetInfo.getGroupMembers(true, conversation.target,
            new GetInfo.InterGroupMembers() {
                @Override
                public void onSuccess(List<GroupMember> groupMember) {
                    // Unread means every fetched member not already in the read list, again not
                    // counting the current user, so the two lists never share a uid.
                    for (GroupMember member : groupMember) {
                        if (!readedUid.contains(member.memberId) && !member.memberId.equals(
                            ChatManager.Instance().getUserId())) {
                            unreadedUid.add(member.memberId);
                        }

                    }
                    Map<String, Object> map = new HashMap<>();
                    Map<String, Object> detailMap = new HashMap<>();
                    detailMap.put("readed", readedUid);
                    detailMap.put("unreaded", unreadedUid);
                    map.put("detail", detailMap);
                    ChatListView.this.fireEvent("msgReading", map);
                    basePopupView.dismiss();
                }

                @Override
                public void onFail() {
                    // With no member list, only a toast is shown and no msgReading event is fired.
                    ToastUtils.showShort("\u6682\u65e0\u4fe1\u606f\uff01");
                    basePopupView.dismiss();
                }
            });
    }

    // Forwarding messages
    @Subscriber(mode = ThreadMode.MAIN, tag = "forward_msg")
    private void forward_msg(String messageUid) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> detailMap = new HashMap<>();
        detailMap.put("messageId", messageUid);
        map.put("detail", detailMap);
        // Logs the payload before it is sent to JS.
        LogUtils.e(map);
        ChatListView.this.fireEvent("performForward", map);
    }

    // Click on an avatar
    @Subscriber(mode = ThreadMode.MAIN, tag = "clickPortrait")
    private void clickPortrait(String uid) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> detailMap = new HashMap<>();
        detailMap.put("uid", uid);
        map.put("detail", detailMap);
        ChatListView.this.fireEvent("clickPortrait", map);
    }

    @Subscriber(mode = ThreadMode.MAIN, tag = "selectCloudFiles")
    private void selectCloudFiles(String s) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> detailMap = new HashMap<>();
        map.put("detail", detailMap);
        ChatListView.this.fireEvent("selectCloudFiles", map);
    }

    @Subscriber(mode = ThreadMode.MAIN, tag = "selectPersonalCard")
    private void selectPersonalCard(String s) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> detailMap = new HashMap<>();
        map.put("detail", detailMap);
        ChatListView.this.fireEvent("selectPersonalCard", map);
    }

    // Long click on an avatar
    @Subscriber(mode = ThreadMode.MAIN, tag = "LongClickPortrait")
    private void longClickPortrait(JSONObject jsonObject) {
        // The same fragment call as the JS mention callback, but flagged true for a long-press.
        conversationFragment.selectPerson(jsonObject, true);
    }

    // Releases resources when the activity is destroyed
    @Override
    public void onActivityDestroy() {
        // Unregistering stops EventBus from delivering to this component once its activity is
        // gone. If the fragment was added, it is paused and its view torn down directly.
        super.onActivityDestroy();
        EventBus.getDefault().unregister(this);
        if (conversationFragment != null && conversationFragment.isAdded()) {
            conversationFragment.onPause();
            conversationFragment.onDestroyView();
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    /**
     * Empty; only the keyboard-shown listener is registered, in initFragment, and this callback
     * also does nothing.
     */
    @Override
    public void onKeyboardHidden() {

    }

    @Override
    public void onKeyboardShown() {

    }


}

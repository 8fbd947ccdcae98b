/*
 * Builds and drives the chat input bar: a text box with send, voice, emoji and attachment buttons,
 * plus the panels that open beneath it inside an InputAwareLayout. init must run first, because it
 * inflates the light or dark layout, looks up the views and wires the listeners; setupConversation
 * then binds a Conversation, restores its draft and asks ChatManager for membership and mute
 * state. The muted, isMember and isFriend flags are shared state that gate the send, voice, emoji
 * and attachment buttons. Text and stickers leave through the OnSendMessage callback, while
 * photos, videos and voice clips become upload form bodies handed to the ConversationFragment, and
 * onActivityPause writes the draft back.
 */
package uni.dcloud.jwell.im.conversation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.StickerMessageContent;
import cn.wildfirechat.message.TextMessageContent;
import cn.wildfirechat.message.TypingMessageContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.ConversationInfo;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.GroupMember;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.GetGroupInfoCallback;
import cn.wildfirechat.remote.GetGroupMembersCallback;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.yanzhenjie.kalle.FormBody;
import com.yanzhenjie.kalle.Headers;
import com.yanzhenjie.kalle.Kalle;
import com.yanzhenjie.kalle.simple.SimpleBodyRequest;
import com.yanzhenjie.kalle.simple.SimpleCallback;
import com.yanzhenjie.kalle.simple.SimpleResponse;
import com.yanzhenjie.kalle.simple.SimpleUrlRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.simple.eventbus.EventBus;

import uni.dcloud.jwell.im.Config;
import uni.dcloud.jwell.im.R;
import uni.dcloud.jwell.im.audio.AudioRecorderPanel;
import uni.dcloud.jwell.im.baseadapter.CommonAdapter;
import uni.dcloud.jwell.im.baseadapter.ViewHolder;
import uni.dcloud.jwell.im.customView.InputAwareLayout;
import uni.dcloud.jwell.im.customView.KeyboardHeightFrameLayout;
import uni.dcloud.jwell.im.emoji.IEmotionSelectedListener;
import uni.dcloud.jwell.im.emoji.LQREmotionKit;
import uni.dcloud.jwell.im.emoji.MoonUtils;
import uni.dcloud.jwell.im.model.EmoData;
import uni.dcloud.jwell.im.model.Ext;
import uni.dcloud.jwell.im.model.FileData;
import uni.dcloud.jwell.im.model.MentionSpan;
import uni.dcloud.jwell.im.tools.FileUtils;
import uni.dcloud.jwell.im.tools.GlideEngine;
import uni.dcloud.jwell.im.tools.JsonConverter;
import uni.dcloud.jwell.im.tools.MyTools;
import uni.dcloud.jwell.im.tools.ServiceUtil;

/**
 * Also receives emoji and sticker picks through IEmotionSelectedListener, in onEmojiSelected and
 * onStickerSelected.
 */
public class ConversationInputPanel extends FrameLayout implements IEmotionSelectedListener {
    /**
     * Minimum gap between typing notices in single chats; notifyTyping multiplies it by 1000, so
     * 10 gives 10000 ms.
     */
    private static final int TYPING_INTERVAL_IN_SECOND = 10;
    /**
     * Cap that onEmojiSelected checks against messageEmojiCount; once 50 emojis have been added,
     * the next pick is refused with a toast.
     */
    private static final int MAX_EMOJI_PER_MESSAGE = 50;
    private Activity activity;

    private InputAwareLayout rootLinearLayout;
    private LinearLayout inputContainerLinearLayout;
    ImageView audioImageView;
    KeyboardHeightFrameLayout viewContainerContainerLayout;
    View viewKeyboard;
    Button audioButton;


    TextView textMulti;
    TextView textMember;

    ImageView emotionImageView;
    ImageView extImageView;
    Button sendButton;
    EditText editText;

    KeyboardHeightFrameLayout emotionContainerFrameLayout;
    GridView gridEmotion01;
    GridView gridEmotion02;
    ImageView emotion01;
    ImageView emotion02;
    ImageView imageDelete;
    LinearLayout emotionLayout;

    KeyboardHeightFrameLayout extContainerContainerLayout;
    GridView gridExt;

    TextView disableInputTipTextView;

    private Conversation conversation;
    private OnSendMessage onSendMessage;
    private ConversationFragment fragment;
    private OnConversationInputPanelStateChangeListener onConversationInputPanelStateChangeListener;
    /**
     * Millisecond time of the last typing notice; it starts at 0, so the first notice always
     * passes the interval check.
     */
    private long lastTypingTime;
    /**
     * Draft text loaded by setDraft; onActivityPause compares against it to skip rewriting an
     * unchanged draft and to clear a draft that was emptied.
     */
    private String draftString;
    /**
     * Emojis added through onEmojiSelected since the last send tap; reset to 0 by the send button
     * and lowered by the delete key, never below 0.
     */
    private int messageEmojiCount = 0;
    private AudioRecorderPanel audioRecorderPanel;
    public static int REQUESTCODE_FROM_ACTIVITY = 1000;
    /**
     * muted, isMember and isFriend are written by setMuted, setMember and isFriend and read by the
     * button handlers; the setMember and setMuted results each re-enable the text box only if the
     * other flag allows it.
     */
    public boolean muted = false;
    public boolean isMember = false;
    private boolean isFriend = true;
    /**
     * Dark-theme flag read from the SPUtils key "is_black" in init; it picks the layout, the grid
     * item layouts, the icons and the tab backgrounds. As a boxed Boolean it is null until init
     * runs, so methods that test it need init first.
     */
    private Boolean isBlack;

    /**
     * Sticker items of the first group returned by setEmo02's request; the sticker grid adapter
     * and its click handler both index into this list.
     */
    private List<EmoData.ChildrenItemsBean> childrenItemsBeans = new ArrayList<>();
    /**
     * Characters shown in the default emoji grid, refilled by setEmo01.
     */
    private List<String> emoString = new ArrayList<>();
    /**
     * Which emoji tab is visible: true for the character grid, false for the sticker grid; the tab
     * handlers act only when the tapped tab differs from this.
     */
    private boolean isDefaultEmo = true;

    /**
     * Preferences file "sticker", opened in init and read by onStickerSelected.
     */
    private SharedPreferences sharedPreferences;

    /**
     * The constructors only pass through to FrameLayout; no child views exist until init inflates
     * the layout.
     */
    public ConversationInputPanel(@NonNull Context context) {
        super(context);
    }

    public ConversationInputPanel(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ConversationInputPanel(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConversationInputPanel(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setOnConversationInputPanelStateChangeListener(OnConversationInputPanelStateChangeListener onConversationInputPanelStateChangeListener) {
        this.onConversationInputPanelStateChangeListener = onConversationInputPanelStateChangeListener;
    }

    public void setOnSendMessage(OnSendMessage onSendMessage) {
        this.onSendMessage = onSendMessage;
    }

    /**
     * setDraft, setMember and setMuted all use the conversation field and views found in init, so
     * init must come first. setMember and setMuted report through callbacks, and each checks the
     * other's flag before re-enabling the text box, so the result holds whichever finishes later.
     */
    public void setupConversation(Conversation conversation) {
        this.conversation = conversation;
        setDraft();
        setMember();
        setMuted();
    }

    /**
     * For groups, asks ChatManager for the member list and scans it for the current user's entry;
     * any other conversation type counts as membership at once.
     */
    public void setMember() {
        if (conversation.type == Conversation.ConversationType.Group) {
            ChatManager.Instance().getGroupMembers(conversation.target, false, new GetGroupMembersCallback() {
                @Override
                public void onSuccess(List<GroupMember> groupMembers) {
                    String userId = ChatManager.Instance().getUserId();
                    // The loop stops at the current user's entry when its type is not Removed;
                    // each member visited before that runs the else branch, so the final state
                    // comes from the match, or from the else branch when there is no such entry.
                    for (GroupMember groupMember : groupMembers) {
                        if (groupMember.memberId.equals(userId) && groupMember.type != GroupMember.GroupMemberType.Removed) {
                            isMember = true;
                            textMember.setVisibility(View.GONE);
                            if (!muted) editText.setEnabled(true);
                            break;
                        } else {
                            isMember = false;
                            if (conversation.line == 40 && !conversation.target.contains("-" + ChatManager.Instance().getUserId() + "-"))
                                textMember.setText("您已不是管理员");
                            textMember.setVisibility(View.VISIBLE);
                            editText.setEnabled(false);
                            // These two calls only reset the emoji icon and fire the collapsed
                            // callback; the text box itself is disabled just above.
                            hideConversationExtension();
                            hideEmotionLayout();
                        }
                    }
                }

                @Override
                public void onFail(int errorCode) {
                    // A failed lookup is treated as non-membership and locks the input the same
                    // way as the else branch.
                    isMember = false;
                    textMember.setVisibility(View.VISIBLE);
                    editText.setEnabled(false);
                    hideConversationExtension();
                    hideEmotionLayout();
                }
            });
        } else {
            isMember = true;
        }
    }

    /**
     * Reads group info and decides whether the current user is muted; single chats and a failed
     * lookup leave muted and the tip as they were.
     */
    public void setMuted() {
        String uid = ChatManager.Instance().getUserId();
        if (conversation.type == Conversation.ConversationType.Group) {
            ChatManager.Instance().getGroupInfo(conversation.target, false, new GetGroupInfoCallback() {
                @Override
                public void onSuccess(GroupInfo groupInfo) {
                    if (conversation.line == 40) {
                        GroupMember groupMember = ChatManager.Instance().getGroupMember(groupInfo.target, uid);
                        // mute 0, and any value other than 0 or 1, unmutes; mute 1 mutes the user
                        // unless their GroupMember type is Allowed.
                        if (groupInfo.mute == 0) {
                            textMulti.setVisibility(GONE);
                            muted = false;
                            if (isMember) editText.setEnabled(true);
                        } else if (groupInfo.mute == 1) {
                            if (groupMember.type == GroupMember.GroupMemberType.Allowed) {
                                textMulti.setVisibility(GONE);
                                muted = false;
                                if (isMember) editText.setEnabled(true);
                            } else {
                                if (conversation.line == 40) textMulti.setText("已关闭信息服务，暂无法连接");
                                textMulti.setVisibility(VISIBLE);
                                muted = true;
                                editText.setEnabled(false);
                            }
                        } else {
                            textMulti.setVisibility(GONE);
                            muted = false;
                            if (isMember) editText.setEnabled(true);
                        }
                    } else {
                        if (uid.equals(groupInfo.owner)) {
                            textMulti.setVisibility(GONE);
                            muted = false;
                            if (isMember) editText.setEnabled(true);
                        } else {
                            GroupMember groupMember = ChatManager.Instance().getGroupMember(groupInfo.target, uid);
                            if (groupInfo.mute == 0) {
                                textMulti.setVisibility(GONE);
                                muted = false;
                                if (isMember) editText.setEnabled(true);
                            } else if (groupInfo.mute == 1) {
                                if (groupMember.type == GroupMember.GroupMemberType.Allowed) {
                                    textMulti.setVisibility(GONE);
                                    muted = false;
                                    if (isMember) editText.setEnabled(true);
                                } else {
                                    if (conversation.line == 40) textMulti.setText("已关闭信息服务，暂无法连接");
                                    textMulti.setVisibility(VISIBLE);
                                    muted = true;
                                    editText.setEnabled(false);
                                }
                            } else {
                                textMulti.setVisibility(GONE);
                                muted = false;
                                if (isMember) editText.setEnabled(true);
                            }
                        }

                    }
                }

                @Override
                public void onFail(int errorCode) {

                }
            });
        }
    }

    /**
     * Records friendship; only single chats change the view here, but for every type the stored
     * flag still gates the buttons.
     */
    public void isFriend(boolean isFriend) {
        this.isFriend = isFriend;
        if (conversation.type == Conversation.ConversationType.Single) {
            if (isFriend) {
                textMulti.setVisibility(GONE);
                editText.setEnabled(true);
            } else {
                hideConversationExtension();
                hideEmotionLayout();
                hideAudioButton();
                textMulti.setText("请先添加对方为好友");
                textMulti.setVisibility(VISIBLE);
                editText.setEnabled(false);
            }

        }
    }

    /**
     * Called when the soft keyboard opens: the attached panel and voice mode give way, then the
     * root layout is asked to show the keyboard-height container.
     */
    public void onKeyboardShown(int keyboardHeight) {
        closeConversationInputPanel();
        hideAudioButton();
        showViewKeyboard(keyboardHeight);
    }

    /**
     * Called when the soft keyboard closes; hideViewKeyboard removes the container and reports
     * collapsed.
     */
    public void onKeyboardHidden() {
        hideViewKeyboard();
    }

    /**
     * Replaces the whole input row with a tip text; enableInput reverses it.
     */
    public void disableInput(String message) {
        inputContainerLinearLayout.setVisibility(GONE);
        disableInputTipTextView.setVisibility(VISIBLE);
        disableInputTipTextView.setText(message);
    }

    public void enableInput() {
        inputContainerLinearLayout.setVisibility(VISIBLE);
        disableInputTipTextView.setVisibility(GONE);
    }

    /**
     * Resets the emoji button icon, then asks the root layout to drop the attached panel and the
     * soft keyboard; the attachment grid calls this before starting any picker.
     */
    void closeConversationInputPanel() {
        if (isBlack) {
            emotionImageView.setImageResource(R.mipmap.icon_expression_black);
        } else {
            emotionImageView.setImageResource(R.mipmap.icon_expression);
        }
        rootLinearLayout.hideAttachedInput(true);
        rootLinearLayout.hideCurrentInput(editText);
    }

    /**
     * 自定义表情
     */
    private void setEmo01() {
        // The comma-separated literal is split into one grid cell per entry; clearing first stops
        // repeated calls from stacking entries.
        String[] resource = "😀,😁,😂,😅,😋,😎,😍,😘,🙂,🤗,🤔,🙄,😏,😣,😥,😮,😪,😫,😴,😌,😜,😒,😓,😕,🙃,😲,😤,😢,😭,😦,😨,😰,😱,😳,😬,😵,😡,😠,😷,😇,🤓,😈,👹,💀,👻,👄,❤,💔,👅,👽,🙈,🙉,👦,👨,👩,👮".split(",");
        emoString.clear();
        if (resource.length > 0) {
            emoString.addAll(Arrays.asList(resource));
        }
        int id = R.layout.item_emotion01;
        if (isBlack) {
            id = R.layout.item_emotion01_black;
        }

        gridEmotion01.setAdapter(new CommonAdapter<String>(activity, id, emoString) {
            @Override
            protected void convert(ViewHolder holder, String item, int position) {
                holder.setText(R.id.textEmotion, item);
            }
        });
        gridEmotion01.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tapped emoji is appended to the end of the text rather than at the cursor, and
                // the cursor moves to the end; because the text is rebuilt as a plain String,
                // existing spans such as mentions are dropped.
                String str = editText.getText() + emoString.get(position);
                editText.setText(str);
                editText.setSelection(str.length());
            }
        });
    }

    /**
     * 加载表情包
     */
    private void setEmo02() {
        // Headers carry the token and uid stored in SPUtils plus a fixed client value;
        // upLoadBefore builds the same three.
        Headers headers = new Headers();
        headers.add("authorization", SPUtils.getInstance().getString("token"));
        headers.add("uid", SPUtils.getInstance().getString("uid"));
        headers.add("client", "app");
        SimpleUrlRequest.Api api = Kalle.get(Config.url("https://api.example/imserver/emoji/list"))
                .converter(new JsonConverter()).setHeaders(headers);
        api.perform(new SimpleCallback<List<EmoData>>() {
            @Override
            public void onResponse(SimpleResponse<List<EmoData>, String> response) {
                // Only the first group's items are used; an empty list still binds the grid to the
                // empty list, a null body binds nothing, and a failed response shows its error in
                // a toast.
                if (response.isSucceed()) {
                    List<EmoData> emoData = response.succeed();
                    if (null != emoData) {
                        // addAll appends, so items accumulate across calls; init calls setEmo02
                        // once.
                        if (!emoData.isEmpty()) childrenItemsBeans.addAll(emoData.get(0).getChildrenItems());
                        int id = R.layout.item_emotion02;
                        if (isBlack) {
                            id = R.layout.item_emotion02_black;
                        }
                        gridEmotion02.setAdapter(new CommonAdapter<EmoData.ChildrenItemsBean>(activity, id, childrenItemsBeans) {
                            @Override
                            protected void convert(ViewHolder holder, EmoData.ChildrenItemsBean item, int position) {

                                ImageView textEmotion = holder.getView(R.id.imageEmotion);
                                holder.setText(R.id.textTitle, item.getTitleName());
                                // Each cell loads its preview URL as an animated GIF through
                                // Glide.
                                Glide.with(mContext).asGif().load(item.getTitleUrl()).into(textEmotion);
                            }
                        });
                    }
                } else {
                    ToastUtils.showShort(response.failed());
                }
            }
        });


        // The listener is set before the response arrives and reads the same list, so it only ever
        // indexes items already loaded. The sticker goes out with the item title as content and
        // its emoji URL as remote media URL, without the muted, member or friend checks the
        // buttons use.
        gridEmotion02.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StickerMessageContent stickerMessageContent = new StickerMessageContent();
                stickerMessageContent.content = childrenItemsBeans.get(position).getTitleName();
                stickerMessageContent.remoteMediaUrl = childrenItemsBeans.get(position).getEmojiUrl();
                onSendMessage.onSend(conversation, stickerMessageContent);
            }
        });
    }

    /**
     * Voice clips upload as fileCategory 3 with the file's MD5; the fragment receives message type
     * 1003, the local path and the recorded duration.
     */
    private void sendAudio(File path, int duration) {
        FormBody formBody = FormBody.newBuilder()
                .file("file", path)
                .param("fileCategory", 3)
                .param("md5", MyTools.getFileMD5(path))
                .build();
        fragment.upLoad(formBody, 1003, path.getAbsolutePath(), duration);
    }

    /**
     * Sends one picked image or video: finds a usable local path, builds a thumbnail with its size
     * as JSON, and uploads the file with that JSON in the extra field.
     */
    private void sendImgVideoLock(LocalMedia file) {
        String path;
        // The real path is preferred; the plain path is used when the real path is empty.
        if (!TextUtils.isEmpty(file.getRealPath())) {
            path = file.getRealPath();
        } else {
            path = file.getPath();
        }
        // A path that is neither a readable image nor contains ".mp4" is treated as a URI and
        // resolved to a file path through FileUtils.getPath.
        if (!ImageUtils.isImage(new File(path)) && !path.contains(".mp4")) {
            path = FileUtils.getPath(getContext(), Uri.parse(path));
        }
        JSONObject imageThumbInfo = new JSONObject();
        // Anything that is not an image is treated as a video: its thumbnail is a micro-size
        // frame, and the JSON records that bitmap's own size.
        if (!ImageUtils.isImage(new File(path))) {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
            imageThumbInfo.put("height", bitmap.getHeight());
            imageThumbInfo.put("width", bitmap.getWidth());
            imageThumbInfo.put("thumbnail", MyTools.bitmapToBase64(bitmap));
        } else {
            // Images are decoded whole, scaled to the size LocalMedia reports, then rotated by the
            // degree MyTools reads from the file. The JSON records the LocalMedia size, not the
            // rotated bitmap's; for example, a media entry of width 3000 and height 4000 is stored
            // as width 3000, height 4000 even after a 90 degree turn.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, file.getWidth(), file.getHeight());
            Bitmap rotateBitmap = MyTools.rotateBitmapByDegree(bitmap, MyTools.getBitmapDegree(path));
            imageThumbInfo.put("height", file.getHeight());
            imageThumbInfo.put("width", file.getWidth());
            imageThumbInfo.put("thumbnail", MyTools.compressImageToString(rotateBitmap));
        }
        // Both kinds upload as fileCategory 0; the message type passed to the fragment tells them
        // apart, 1002 for images and 1006 for the rest.
        FormBody formBody = FormBody.newBuilder()
                .file("file", new File(path))
                .param("fileCategory", 0)
                .param("extra", imageThumbInfo.toJSONString())
                .param("md5", MyTools.getFileMD5(new File(path)))
                .build();
        if (ImageUtils.isImage(new File(path))) {
            fragment.upLoad(formBody, 1002, path, 0);
        } else {
            fragment.upLoad(formBody, 1006, path, 0);
        }
    }

    /**
     * Checks by MD5 whether the server already holds the file: a returned FileData is sent at once
     * as a pan message with no upload, while a null body or failed request falls back to the full
     * upload with formBody.
     */
    private void upLoadBefore(FormBody formBodyMd5, FormBody formBody, int MESSAGE_CONTENT_TYPE, String path) {
        Headers headers = new Headers();
        headers.add("authorization", SPUtils.getInstance().getString("token"));
        headers.add("uid", SPUtils.getInstance().getString("uid"));
        headers.add("client", "app");
        SimpleBodyRequest.Api api = Kalle.post(Config.url("https://api.example/dropbox/document/md5"))
                .converter(new JsonConverter())
                .body(formBodyMd5)
                .setHeaders(headers);
        api.perform(new SimpleCallback<FileData>() {
            @Override
            public void onResponse(SimpleResponse<FileData, String> response) {
                if (response.isSucceed()) {
                    FileData fileData = response.succeed();
                    if (null != fileData) {
                        // A stored file of category 0 is sent with type 1004 whatever type was
                        // asked for; other categories keep MESSAGE_CONTENT_TYPE.
                        if (fileData.getFileCategory() == 0) {
                            fragment.sendPanCustomizeMessageContent(fileData, 1004, path, 0);
                        } else {
                            fragment.sendPanCustomizeMessageContent(fileData, MESSAGE_CONTENT_TYPE, path, 0);
                        }

                    } else {
                        fragment.upLoad(formBody, MESSAGE_CONTENT_TYPE, path, 0);
                    }
                } else {
                    fragment.upLoad(formBody, MESSAGE_CONTENT_TYPE, path, 0);
                }
            }
        });
    }

    /**
     * Must run before setupConversation and before any other method that touches the views. The
     * theme flag is read first because it chooses the inflated layout, and every findViewById
     * below resolves against that layout.
     */
    public void init(ConversationFragment fragment, InputAwareLayout rootFrameLayout) {

        isBlack = SPUtils.getInstance().getBoolean("is_black");
        if (isBlack) {
            LayoutInflater.from(getContext()).inflate(R.layout.conversation_input_panel_black, this, true);
        } else {
            LayoutInflater.from(getContext()).inflate(R.layout.conversation_input_panel, this, true);
        }

        // The activity comes from the fragment here, so init must run while the fragment is
        // attached to an activity.
        activity = fragment.getActivity();

        this.fragment = fragment;
        this.rootLinearLayout = rootFrameLayout;
        inputContainerLinearLayout = findViewById(R.id.inputContainerLinearLayout);
        audioImageView = findViewById(R.id.audioImageView);
        viewContainerContainerLayout = findViewById(R.id.viewContainerContainerLayout);
        viewKeyboard = findViewById(R.id.viewKeyboard);
        audioButton = findViewById(R.id.audioButton);
        textMulti = findViewById(R.id.textMulti);
        textMember = findViewById(R.id.textMember);
        emotionImageView = findViewById(R.id.emotionImageView);
        extImageView = findViewById(R.id.extImageView);
        sendButton = findViewById(R.id.sendButton);
        editText = findViewById(R.id.editText);

        emotionContainerFrameLayout = findViewById(R.id.emotionContainerFrameLayout);
        gridEmotion01 = findViewById(R.id.gridEmotion01);
        gridEmotion02 = findViewById(R.id.gridEmotion02);
        emotion01 = findViewById(R.id.emotion01);
        emotion02 = findViewById(R.id.emotion02);
        imageDelete = findViewById(R.id.imageDelete);
        emotionLayout = findViewById(R.id.emotionLayout);

        extContainerContainerLayout = findViewById(R.id.extContainerContainerLayout);
        gridExt = findViewById(R.id.gridExt);

        // The character tab is filled now; the sticker tab fills later, when the network reply
        // arrives.
        setEmo01();
        setEmo02();
        imageDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete image sends a backspace key press to the text box, so deletion
                // follows the text box's own key handling.
                editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }
        });
        // The two tab buttons switch between the character grid and the sticker grid, give the
        // chosen tab the theme's rounded background and clear the other; tapping the current tab
        // does nothing.
        emotion01.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDefaultEmo) {
                    isDefaultEmo = true;
                    gridEmotion02.setVisibility(GONE);
                    gridEmotion01.setVisibility(VISIBLE);
                    if (isBlack) {
                        emotion01.setBackgroundResource(R.drawable.shape_chat_gray_radius_4dp_black);
                    } else {
                        emotion01.setBackgroundResource(R.drawable.shape_chat_gray_radius_4dp);
                    }

                    emotion02.setBackground(null);
                }
            }
        });
        emotion02.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDefaultEmo) {
                    isDefaultEmo = false;
                    gridEmotion01.setVisibility(GONE);
                    gridEmotion02.setVisibility(VISIBLE);

                    if (isBlack) {
                        emotion02.setBackgroundResource(R.drawable.shape_chat_gray_radius_4dp_black);
                    } else {
                        emotion02.setBackgroundResource(R.drawable.shape_chat_gray_radius_4dp);
                    }
                    emotion01.setBackground(null);
                }
            }
        });
        // Handles mentions in groups while the text box has focus, and toggles the send and
        // attachment buttons for all conversations.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (activity.getCurrentFocus() == editText && conversation.type == Conversation.ConversationType.Group) {
                    // One typed '@' posts the EventBus tag "selectedMontionPerson" with an empty
                    // string payload.
                    if (before == 0 && count == 1 && s.charAt(start) == '@') {
                        EventBus.getDefault().post("", "selectedMontionPerson");
                    }
                    // One character deleted: a mention whose span now ends exactly at the deletion
                    // point with INCLUSIVE_EXCLUSIVE flags is removed along with its text.
                    // Example: "@Ann" spans 0 to 4; backspace removes the 'n' at 3, the span
                    // shrinks to end at 3, which equals start, so "@An" is deleted as a unit.
                    if (before == 1 && count == 0) {
                        Editable editable = editText.getText();
                        MentionSpan[] spans = editable.getSpans(0, editable.length(), MentionSpan.class);
                        int selectionEnd = start;
                        if (spans != null) {
                            //判断光标前是否是mentionspan
                            for (MentionSpan span : spans) {
                                //如果选中了tag整个删除name，start和end这个时候span的位置
                                if (editable.getSpanEnd(span) == selectionEnd &&
                                        editable.getSpanFlags(span) == Spanned.SPAN_INCLUSIVE_EXCLUSIVE) {
                                    editable.delete(editable.getSpanStart(span), editable.getSpanEnd(span));  //删除
                                    editable.removeSpan(span);   //移除tag
                                    break;
                                }
                                //单个删除字符
                                if (selectionEnd >= editable.getSpanStart(span) && selectionEnd < editable.getSpanEnd(span)) {
                                    // A deletion inside a mention, rather than at its end, keeps
                                    // the text and drops only the span, leaving plain text.
                                    editable.removeSpan(span);
                                    break;
                                }
                            }
                        }
                    }
                    // Text inserted where start lies at or after a mention's start and before its
                    // end drops that span but keeps the characters; typing right after the end
                    // leaves the span intact.
                    if (before == 0 && count > 0) {
                        Editable editable = editText.getText();
                        MentionSpan[] spans = editable.getSpans(0, editable.length(), MentionSpan.class);
                        if (spans != null) {
                            for (MentionSpan span : spans) {
                                //在tag中间插入字符时移除tag
                                if (start >= editable.getSpanStart(span) && start < editable.getSpanEnd(span)) {
                                    editable.removeSpan(span);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The trimmed text decides: any visible character shows the send button and hides
                // the attachment button, whitespace only does the reverse. A typing notice is
                // attempted only while the text box has focus.
                if (editText.getText().toString().trim().length() > 0) {
                    if (activity.getCurrentFocus() == editText) {
                        notifyTyping(0);
                    }
                    sendButton.setVisibility(VISIBLE);
                    extImageView.setVisibility(GONE);
                } else {
                    sendButton.setVisibility(GONE);
                    extImageView.setVisibility(VISIBLE);
                }
            }
        });
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending needs all three flags; the message body is the trimmed text.
                if (!muted && isMember && isFriend) {
                    // The emoji counter resets on every tap that passes the flag check, even when
                    // the empty-text return follows.
                    messageEmojiCount = 0;
                    Editable editable = editText.getText();
                    if (TextUtils.isEmpty(editable)) {
                        return;
                    }
                    TextMessageContent textMessageContent = new TextMessageContent(editable.toString().trim());
                    // In groups, each MentionSpan adds an entry at the same index in two lists:
                    // showTexts holds the visible "@name" and replaceTexts the bracketed tag that
                    // goes into customContent.
                    if (conversation.type == Conversation.ConversationType.Group) {
                        MentionSpan[] spans = editText.getText().getSpans(0, editable.length(), MentionSpan.class);
                        if (spans != null && spans.length > 0) {
                            textMessageContent.mentionedType = 1;
                            List<String> targets = new ArrayList<>();
                            List<String> replaceTexts = new ArrayList<>();
                            List<String> showTexts = new ArrayList<>();
                            // targets keeps each uid once, even when the same user is mentioned
                            // twice.
                            for (MentionSpan span : spans) {
                                if (!targets.contains(span.getUid())) {
                                    targets.add(span.getUid());
                                }
                                // A mention-all span switches the message to type 2 and stops the
                                // loop, so spans after it get no tags, and mentionedTargets stays
                                // unset for type 2.
                                if (span.isMentionAll()) {
                                    replaceTexts.add("[guid='9B3612BF-1EA3-BD62-D1F1-202D7BF99811',type='@user',userId='@all',userName='所有人']");
                                    textMessageContent.mentionedType = 2;
                                    showTexts.add("@所有人");
                                    break;
                                } else {
                                    // The visible form is rebuilt from the display name
                                    // ChatManager returns now; if it differs from the text in the
                                    // box, the replace below finds no match and that mention stays
                                    // as typed.
                                    UserInfo userInfo = ChatManager.Instance().getUserInfo(span.getUid(), false);
                                    replaceTexts.add("[guid='9B3612BF-1EA3-BD62-D1F1-202D7BF99811',type='@user',userId='" + span.getUid() + "',userName='" + userInfo.displayName + "']");
                                    showTexts.add("@" + userInfo.displayName);
                                }

                            }
                            if (textMessageContent.mentionedType == 1)
                                textMessageContent.mentionedTargets = targets;
                            String temp = editable.toString().trim();
                            // Each visible "@name" is replaced by its tag, and String.replace
                            // changes every occurrence. Example: "hi @Ann" where Ann has uid u1
                            // becomes "hi " followed by the tag holding userId='u1' and
                            // userName='Ann'.
                            for (int i = 0; i < showTexts.size(); i++) {
                                temp = temp.replace(showTexts.get(i), replaceTexts.get(i));
                            }
                            // customContent carries the tagged text, while the message content
                            // keeps the plain trimmed text.
                            textMessageContent.customContent = temp;
                            LogUtils.e(textMessageContent.customContent);
                            onSendMessage.onSend(conversation, textMessageContent);
                            // Clearing the text box after each send fires the watcher, which
                            // brings back the attachment button.
                            editText.setText("");
                        } else {
                            onSendMessage.onSend(conversation, textMessageContent);
                            editText.setText("");
                        }
                    } else {
                        onSendMessage.onSend(conversation, textMessageContent);
                        editText.setText("");
                    }
                }
            }
        });

        audioImageView.setOnClickListener(new OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v) {
                // Toggles between voice mode and typing mode.
                if (!muted && isMember && isFriend) {
                    // On Android 6 and later a missing microphone permission starts a request and
                    // returns; the grant callback is empty, so voice mode only opens on the next
                    // tap.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        boolean granted = PermissionUtils.isGranted("android.permission.RECORD_AUDIO");
                        if (!granted) {
                            PermissionUtils.permission("android.permission.RECORD_AUDIO").callback(new PermissionUtils.SimpleCallback() {
                                @Override
                                public void onGranted() {
                                }

                                @Override
                                public void onDenied() {
                                    ToastUtils.showShort("请同意权限申请");
                                }
                            }).request();
                            return;
                        }
                    }
                    // With the record button visible, the tap returns to the text box with the
                    // soft keyboard; otherwise voice mode shows and the emoji panel, keyboard and
                    // attachment panel close.
                    if (audioButton.isShown()) {
                        hideAudioButton();
                        editText.requestFocus();
                        rootLinearLayout.showSoftkey(editText);
                    } else {
                        showAudioButton();
                        hideEmotionLayout();
                        rootLinearLayout.hideSoftkey(editText, null);
                        hideConversationExtension();
                    }
                }
            }
        });
        emotionImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!muted && isMember && isFriend) {
                    // Ignored while the recorder is showing.
                    if (audioRecorderPanel.isShowingRecorder()) {
                        return;
                    }
                    // If the emoji panel is the current input it closes and the keyboard opens;
                    // otherwise the keyboard container, voice mode and keyboard close before the
                    // emoji panel opens.
                    if (rootLinearLayout.getCurrentInput() == emotionContainerFrameLayout) {
                        hideEmotionLayout();
                        rootLinearLayout.showSoftkey(editText);
                    } else {
                        hideViewKeyboard();
                        hideAudioButton();
                        rootLinearLayout.hideSoftkey(editText, null);
                        showEmotionLayout();
                    }
                }
            }
        });


        // Entries in grid order; the click handler branches on position, so reordering this list
        // changes which action each cell starts.
        List<Ext> exts = new ArrayList<>();
        exts.add(new Ext(R.mipmap.icon_chat_photo, "相册"));
        exts.add(new Ext(R.mipmap.iocn_chat_file, "拍照"));
        exts.add(new Ext(R.mipmap.icon_chat_file, "文件"));
        exts.add(new Ext(R.mipmap.icon_chat_cloud, "云盘"));
        exts.add(new Ext(R.mipmap.icon_card, "推送名片"));

        int id = R.layout.item_ext;
        if (isBlack) {
            id = R.layout.item_ext_black;
        }
        gridExt.setAdapter(new CommonAdapter<Ext>(activity, id, exts) {
            @Override
            protected void convert(ViewHolder holder, Ext item, int position) {
                holder.setText(R.id.textTitle, item.getTitle());
                holder.setImageResource(R.id.image, item.getImage());
            }
        });
        gridExt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                closeConversationInputPanel();
                // Position 0 opens the gallery for up to nine images or videos; results go to the
                // activity's onActivityResult with request code 188, not to this class.
                if (position == 0) {
                    // 进入相册
                    PictureSelector.create(activity)
                            .openGallery(PictureMimeType.ofAll())// 全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                            .isWeChatStyle(true)// 是否使用微信图片选择风格
                            .imageEngine(GlideEngine.createGlideEngine())// 外部传入图片加载引擎，必传项
                            .maxSelectNum(9)// 最大图片选择数量
                            .minSelectNum(1)// 最小选择数量
                            .imageSpanCount(4)// 每行显示个数
                            .selectionMode(PictureConfig.MULTIPLE)// 多选 or 单选 PictureConfig.MULTIPLE : PictureConfig.SINGLE
                            .isPreviewImage(true)// 是否可预览图片
                            .isPreviewVideo(true)// 是否可预览视频
                            .isCamera(false)// 是否显示拍照按钮 true or false
                            .isEnableCrop(false)//裁剪
                            .isCompress(false)// 是否压缩 true or false
                            .forResult(188);//结果回调onActivityResult code
                } else if (position == 1) {
                    // Position 1 takes a photo and sends each result straight through
                    // sendImgVideoLock.
                    PictureSelector.create(activity)
                            .openCamera(PictureMimeType.ofImage())// 单独拍照，也可录像或也可音频 看你传入的类型是图片or视频
                            .imageEngine(GlideEngine.createGlideEngine())// 外部传入图片加载引擎，必传项
                            .forResult(new OnResultCallbackListener<LocalMedia>() {
                                @Override
                                public void onResult(List<LocalMedia> result) {
                                    for (LocalMedia file : result) {
                                        sendImgVideoLock(file);
                                    }
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                } else if (position == 2) {
                    // Position 2 opens the system picker for any openable file; the result returns
                    // to the fragment with request code 333.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    fragment.startActivityForResult(intent, 333);
                } else if (position == 3) {
                    // Positions 3 and 4 only post EventBus tags with an empty payload.
                    EventBus.getDefault().post("", "selectCloudFiles");
                } else if (position == 4) {
                    EventBus.getDefault().post("", "selectPersonalCard");
                }
            }
        });

        extImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!muted && isMember && isFriend) {
                    // A non-null tag on the record button blocks the attachment panel; that tag is
                    // not set in this class.
                    if (audioButton.getTag() != null) {
                        return;
                    }
                    // If the attachment panel is the current input it closes and the keyboard
                    // opens; otherwise the emoji icon resets, the keyboard hides and the panel
                    // opens.
                    if (rootLinearLayout.getCurrentInput() == extContainerContainerLayout) {
                        hideConversationExtension();
                        rootLinearLayout.showSoftkey(editText);
                    } else {
                        if (isBlack) {
                            emotionImageView.setImageResource(R.mipmap.icon_expression_black);
                        } else {
                            emotionImageView.setImageResource(R.mipmap.icon_expression);
                        }
                        rootLinearLayout.hideSoftkey(editText, null);
                        showConversationExtension();
                    }
                }
            }
        });

        sharedPreferences = getContext().getSharedPreferences("sticker", Context.MODE_PRIVATE);

        // One recorder per init; showAudioButton attaches it to the record button and
        // hideAudioButton detaches it.
        audioRecorderPanel = new AudioRecorderPanel(getContext());
        audioRecorderPanel.setRecordListener(new AudioRecorderPanel.OnRecordListener() {
            @Override
            public void onRecordSuccess(String filePath, int duration) {
                // Success and failure both restore the idle label; a clip is sent only if its file
                // exists.
                audioButton.setText("按住说话");
                File file = new File(filePath);
                if (file.exists()) {
                    sendAudio(file, duration);
                }
            }

            @Override
            public void onRecordFail(String error) {
                audioButton.setText("按住说话");
            }

            // START, RECORDING and TO_TIMEOUT show the release label; TO_CANCEL and any other
            // state show the idle label.
            @Override
            public void onRecordStateChanged(AudioRecorderPanel.RecordState state) {
                // update UX
                if (state == AudioRecorderPanel.RecordState.START) {
                    audioButton.setText("松开结束");
                } else if (state == AudioRecorderPanel.RecordState.RECORDING) {
                    audioButton.setText("松开结束");
                } else if (state == AudioRecorderPanel.RecordState.TO_CANCEL) {
                    audioButton.setText("按住说话");
                } else if (state == AudioRecorderPanel.RecordState.TO_TIMEOUT) {
                    audioButton.setText("松开结束");
                } else {
                    audioButton.setText("按住说话");
                }
            }
        });
    }

    /**
     * Leaves voice mode for typing; does nothing when the record button is hidden.
     */
    public void setEditText() {
        if (audioButton.isShown()) {
            hideAudioButton();
            editText.requestFocus();
            rootLinearLayout.showSoftkey(editText);
        }
    }

    /**
     * Hides the record button without detaching the recorder, swaps the emoji icon for a keyboard
     * icon, asks the root layout to show the emoji panel and reports expanded.
     */
    private void showEmotionLayout() {
        audioButton.setVisibility(GONE);
        if (isBlack) {
            emotionImageView.setImageResource(R.mipmap.icon_keyboard_black);
        } else {
            emotionImageView.setImageResource(R.mipmap.icon_keyboard);
        }
        rootLinearLayout.show(activity, editText, emotionContainerFrameLayout);
        if (null != onConversationInputPanelStateChangeListener) {
            onConversationInputPanelStateChangeListener.onInputPanelExpanded();
        }
    }

    /**
     * 显示键盘底下的容器布局
     *
     * @param keyboardHeight
     */
    private void showViewKeyboard(int keyboardHeight) {
        rootLinearLayout.showKeyboard(activity, editText, viewContainerContainerLayout, keyboardHeight);
        if (null != onConversationInputPanelStateChangeListener) {
            onConversationInputPanelStateChangeListener.onInputPanelExpanded();
        }
    }

    /**
     * Hides the keyboard container and the soft keyboard through InputMethodManager, resets the
     * emoji icon and reports collapsed.
     */
    private void hideViewKeyboard() {
        viewKeyboard.setVisibility(View.GONE);
        viewContainerContainerLayout.setVisibility(View.GONE);
        InputMethodManager imm = ServiceUtil.getInputMethodManager(editText.getContext());
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        if (isBlack) {
            emotionImageView.setImageResource(R.mipmap.icon_expression_black);
        } else {
            emotionImageView.setImageResource(R.mipmap.icon_expression);
        }
        if (null != onConversationInputPanelStateChangeListener) {
            onConversationInputPanelStateChangeListener.onInputPanelCollapsed();
        }
    }

    /**
     * Resets the emoji icon and reports collapsed; no view is hidden here.
     */
    private void hideEmotionLayout() {
        if (isBlack) {
            emotionImageView.setImageResource(R.mipmap.icon_expression_black);
        } else {
            emotionImageView.setImageResource(R.mipmap.icon_expression);
        }
        if (null != onConversationInputPanelStateChangeListener) {
            onConversationInputPanelStateChangeListener.onInputPanelCollapsed();
        }
    }

    /**
     * Lets through at most one notice per interval in single chats. Example: the first call at
     * time t passes because lastTypingTime starts at 0; a call at t+5000 fails since 5000 is not
     * above 10000; a call at t+10001 passes and becomes the new reference.
     */
    private void notifyTyping(int typingType) {
        // 单聊正在输入，每10s最多处理一次
        if (conversation.type == Conversation.ConversationType.Single) {
            long now = System.currentTimeMillis();
            if (now - lastTypingTime > TYPING_INTERVAL_IN_SECOND * 1000) {
                lastTypingTime = now;
                new TypingMessageContent(typingType);
            }
        }
    }

    /**
     * Asks the root layout to show the attachment panel, leaves voice mode if it is on, and
     * reports expanded.
     */
    private void showConversationExtension() {
        rootLinearLayout.showExt(activity, editText, extContainerContainerLayout);
        if (audioButton.isShown()) {
            hideAudioButton();
        }
        if (null != onConversationInputPanelStateChangeListener) {
            onConversationInputPanelStateChangeListener.onInputPanelExpanded();
        }
    }

    /**
     * Voice mode: the record button replaces the text box and the recorder attaches to it; the
     * attachment button shows and send hides whatever the text holds; the voice icon becomes a
     * keyboard icon; keyboard and attached panel close.
     */
    private void showAudioButton() {
        audioButton.setVisibility(View.VISIBLE);
        audioRecorderPanel.attach(rootLinearLayout, audioButton);
        editText.setVisibility(View.GONE);
        extImageView.setVisibility(VISIBLE);
        sendButton.setVisibility(GONE);
        if (isBlack) {
            audioImageView.setImageResource(R.mipmap.icon_keyboard_black);
        } else {
            audioImageView.setImageResource(R.mipmap.icon_keyboard);
        }
        rootLinearLayout.hideCurrentInput(editText);
        rootLinearLayout.hideAttachedInput(true);
    }

    /**
     * Leaves voice mode and picks send or attachment button from whether the text is empty; unlike
     * the watcher it does not trim, so whitespace-only text shows the send button.
     */
    private void hideAudioButton() {
        audioButton.setVisibility(View.GONE);
        audioRecorderPanel.deattch();
        editText.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(editText.getText())) {
            extImageView.setVisibility(VISIBLE);
            sendButton.setVisibility(GONE);
        } else {
            extImageView.setVisibility(GONE);
            sendButton.setVisibility(VISIBLE);
        }
        if (isBlack) {
            audioImageView.setImageResource(R.mipmap.icon_voice_black);
        } else {
            audioImageView.setImageResource(R.mipmap.icon_voice);
        }
    }

    /**
     * Only reports collapsed to the listener.
     */
    private void hideConversationExtension() {
        if (null != onConversationInputPanelStateChangeListener) {
            onConversationInputPanelStateChangeListener.onInputPanelCollapsed();
        }
    }

    /**
     * Replaces the text, puts the cursor at its end and opens the keyboard; null or empty text is
     * ignored.
     */
    public void setInputText(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        editText.setText(text);
        editText.setSelection(text.length());
        editText.requestFocus();
        rootLinearLayout.showSoftkey(editText);
    }

    public void addInputText(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // String.format turns the current text into a String, so existing spans are dropped when
        // the text is appended.
        editText.setText(String.format("%s%s", editText.getText(), text));
        editText.setSelection(editText.getText().length());
        editText.requestFocus();
        rootLinearLayout.showSoftkey(editText);
    }

    /**
     * Inserts the spanned text at the cursor end and opens the keyboard, leaving the surrounding
     * text and its spans in place; null or empty input is ignored.
     */
    public void setInputText(SpannableString ss) {
        if (TextUtils.isEmpty(ss)) {
            return;
        }
        // The space put in at the cursor is exactly the character that gets replaced, so the span
        // is placed at the cursor without touching existing text.
        int start = editText.getSelectionEnd();
        editText.getEditableText().insert(start, " ");
        editText.getEditableText().replace(start, start + 1, ss);
        editText.requestFocus();
        rootLinearLayout.showSoftkey(editText);
    }

    public void bind(Activity activity, InputAwareLayout floatWindow) {
    }

    /**
     * Receives the text and sticker messages built here, with the conversation they belong to.
     */
    public interface OnSendMessage {
        void onSend(Conversation conversation, MessageContent content);
    }

    /**
     * Told when an emoji, attachment or keyboard area opens or closes.
     */
    public interface OnConversationInputPanelStateChangeListener {
        void onInputPanelExpanded();

        void onInputPanelCollapsed();
    }

    @Override
    public void onEmojiSelected(String key) {
        Editable mEditable = editText.getText();
        // "/DEL" is the delete key: the counter drops by one, floored at 0, and a backspace goes
        // to the text box.
        if (key.equals("/DEL")) {
            this.messageEmojiCount -= 1;
            this.messageEmojiCount = this.messageEmojiCount < 0 ? 0 : this.messageEmojiCount;
            editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        } else {
            if (this.messageEmojiCount >= MAX_EMOJI_PER_MESSAGE) {
                Toast.makeText(activity, "最多允许输入50个表情符号", Toast.LENGTH_SHORT).show();
                return;
            }
            this.messageEmojiCount += 1;
            // key is a code point in a form Integer.decode accepts, such as "0x1F600", which gives
            // 128512; Character.toChars returns two UTF-16 chars for code points above 0xFFFF and
            // one otherwise, and the loop joins them.
            char[] chars = Character.toChars(Integer.decode(key));
            String emoji = Character.toString(chars[0]);
            for (int i = 1, len = chars.length; i < len; i++) {
                emoji += Character.toString(chars[i]);
            }
            // The emoji replaces the current selection; a negative start is clamped to 0.
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();
            start = start < 0 ? 0 : start;
            mEditable.replace(start, start < 0 ? 0 : end, emoji);
            int editEnd = editText.getSelectionEnd();
            // The cursor position is read before MoonUtils rewrites emoticons over the whole text,
            // then restored, so it stays just after the inserted emoji.
            MoonUtils.replaceEmoticons(LQREmotionKit.getContext(), mEditable, 0, mEditable.toString().length());
            editText.setSelection(editEnd);
        }
    }

    @Override
    public void onStickerSelected(String categoryName, String stickerName, String stickerBitmapPath) {
        sharedPreferences.getString(stickerBitmapPath, null);
    }

    /**
     * Loads the stored draft; null conversation info or an empty draft leaves both the text box
     * and draftString untouched.
     */
    private void setDraft() {
        ConversationInfo conversationInfo = ChatManager.Instance().getConversation(conversation);
        if (conversationInfo == null || TextUtils.isEmpty(conversationInfo.draft)) {
            return;
        }
        draftString = conversationInfo.draft;
        editText.setText(draftString);
        editText.requestFocus();
    }

    /**
     * Saves the draft when the screen pauses. With a loaded draft "hi": empty text clears the
     * stored draft, "hi" writes nothing, "hi there" is saved. draftString is not updated after
     * saving, so later pauses still compare with the loaded value.
     */
    public void onActivityPause() {
        Editable editable = editText.getText();
        String trim = editable.toString().trim();
        if (TextUtils.isEmpty(trim)) {
            if (!TextUtils.isEmpty(draftString))
                ChatManager.Instance().setConversationDraft(conversation, null);
            return;
        }
        // TextUtils.equals compares the characters of the untrimmed text, while the emptiness test
        // above uses the trimmed text.
        if (TextUtils.equals(draftString, editable)) {
            return;
        }
        ChatManager.Instance().setConversationDraft(conversation, editable.toString());
    }
}

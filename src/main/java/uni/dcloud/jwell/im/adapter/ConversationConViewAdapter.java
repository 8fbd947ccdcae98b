/*
 * Binds a conversation's MultipleItem rows: the item type picks a sent, received or notification
 * container, and each bind inflates a fresh content view for the message kind (card, text,
 * sticker, or custom image, audio, file or video content) into the container's contentViewStub.
 * Taps and long presses become EventBus posts, XPopup menus, preview screens or
 * ConversationFragment calls. Downloads and audio playback set isDownloading, progress and
 * isPlaying on the item's UiMessage and ask the fragment to update it, so the next bind redraws
 * from those flags. The fragment and read list must be set before rows use them, and one download
 * canceller and one playing-message reference serve all rows.
 */
package uni.dcloud.jwell.im.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.wildfirechat.message.CardMessageContent;
import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.PanCustomizeMessageContent;
import cn.wildfirechat.message.StickerMessageContent;
import cn.wildfirechat.message.TextMessageContent;
import cn.wildfirechat.message.core.MessageDirection;
import cn.wildfirechat.message.core.MessageStatus;
import cn.wildfirechat.message.notification.AddGroupMemberNotificationContent;
import cn.wildfirechat.message.notification.QuitGroupNotificationContent;
import cn.wildfirechat.message.notification.RecallMessageContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.GetGroupInfoCallback;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.constant.TimeConstants;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.lxj.xpopup.XPopup;
import com.yanzhenjie.kalle.Canceller;
import com.yanzhenjie.kalle.Headers;
import com.yanzhenjie.kalle.Kalle;
import com.yanzhenjie.kalle.download.Callback;
import com.yanzhenjie.kalle.download.Download;
import com.yanzhenjie.kalle.simple.SimpleCallback;
import com.yanzhenjie.kalle.simple.SimpleResponse;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.simple.eventbus.EventBus;

import uni.dcloud.jwell.im.Config;
import uni.dcloud.jwell.im.ConvertMessageUtils;
import uni.dcloud.jwell.im.MyMessage;
import uni.dcloud.jwell.im.R;
import uni.dcloud.jwell.im.audio.AudioPlayManager;
import uni.dcloud.jwell.im.audio.IAudioPlayListener;
import uni.dcloud.jwell.im.conversation.ConversationFragment;
import uni.dcloud.jwell.im.customView.BubbleImageView;
import uni.dcloud.jwell.im.customView.CircleImageView;
import uni.dcloud.jwell.im.customView.CircularProgressBar;
import uni.dcloud.jwell.im.dialog.ChatShadowPopupView;
import uni.dcloud.jwell.im.dialog.ChatShadowPopupViewReceive;
import uni.dcloud.jwell.im.dialog.TipsReadDialog;
import uni.dcloud.jwell.im.model.MultipleItem;
import uni.dcloud.jwell.im.model.UiMessage;
import uni.dcloud.jwell.im.model.UrlAndAt;
import uni.dcloud.jwell.im.tools.ColorTools;
import uni.dcloud.jwell.im.tools.FileUtils;
import uni.dcloud.jwell.im.tools.GetInfo;
import uni.dcloud.jwell.im.tools.GlideEngine;
import uni.dcloud.jwell.im.tools.JsonConverter;
import uni.dcloud.jwell.im.tools.LinkClickListener;
import uni.dcloud.jwell.im.tools.LinkTextViewMovementMethod;
import uni.dcloud.jwell.im.tools.LoadGif;
import uni.dcloud.jwell.im.tools.MyTools;
import uni.dcloud.jwell.im.tools.TimeStringUtils;
import uni.dcloud.jwell.im.tools.UIUtils;

/**
 * Three row types are registered: 0 for messages this user sent, 1 for received ones and 2 for
 * notifications. The base adapter calls convert on every bind with the item whose getItemType
 * picked the container layout, and mContext comes from that base class.
 */
public class ConversationConViewAdapter extends BaseMultiItemQuickAdapter<MultipleItem, BaseViewHolder> {
    /**
     * Read once from preferences when the adapter is constructed. It picks the dark container
     * layouts in the constructor and the dark content layouts during binding, so a later change of
     * the preference only shows in adapters created after it.
     */
    private boolean isBlack = SPUtils.getInstance().getBoolean("is_black");
    /**
     * Read timestamps set through setRead. Sent single-chat rows compare only the first entry with
     * the message's serverTime, while sent group rows count every entry at or after it. Sent rows
     * call size() and iterate this list without a null check, so setRead must run before such rows
     * are bound.
     */
    private List<Long> reads;
    /**
     * Holds the same list reference that is passed to the base class, so setMessageTime and
     * getMessagePosition can index it directly; positions handed to them must refer to this list.
     */
    private List<MultipleItem> data;
    /**
     * Supplies the activity for previews, starts file viewers, re-edits recalled text and receives
     * updateMessage calls from download and playback callbacks; setFragment must be called before
     * any of those paths run.
     */
    private ConversationFragment conversationFragment;
    /**
     * The audio message most recently started by playAudioMessage. A second tap on the same
     * message stops playback and clears it, and the playback listener also clears it when play
     * stops or completes.
     */
    private Message toPlayAudioMessage;
    /**
     * Handle of the download most recently started by loadFile. Every cancel icon and onDestroy
     * act on this single field, and each new download overwrites it, so a cancel reaches only the
     * latest transfer.
     */
    private Canceller canceller;

    //获取当前条目最新的一条消息对象
    private Message lastMessage;

    /**
     * Only sent group rows read this: the row whose messageId matches may show the one-time read
     * tip bubble. The comparison happens inside a delayed task, so the value held when that task
     * runs counts, not the value at bind time.
     */
    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * The reference is stored as given and read again on every later bind, so read labels change
     * only when rows are bound again.
     */
    public void setRead(List<Long> reads) {
        this.reads = reads;
    }

    /**
     * Needed before binding rows whose clicks open previews, file viewers or re-edit, and before
     * any download or playback callback fires, since those paths dereference the fragment without
     * a check.
     */
    public void setFragment(ConversationFragment conversationFragment) {
        this.conversationFragment = conversationFragment;
    }

    /**
     * Returns the backing list field itself, so changes made through it change what the adapter
     * indexes.
     */
    public List<MultipleItem> getMultipleItem() {
        return data;
    }

    /**
     * Registers a container layout for item types 0, 1 and 2 in light or dark variants depending
     * on isBlack; the choice is fixed for the adapter's lifetime because isBlack is not read
     * again.
     */
    public ConversationConViewAdapter(List<MultipleItem> data) {
        super(data);
        this.data = data;
        if (isBlack) {
            addItemType(0, R.layout.conversation_item_message_con_container_send_black);//消息统一父布局 发送
            addItemType(1, R.layout.conversation_item_message_con_container_receive_black);//消息统一父布局 接收
            addItemType(2, R.layout.conversation_item_notification_con_containr_black);//消息统一父布局 通知
        } else {
            addItemType(0, R.layout.conversation_item_message_con_container_send);//消息统一父布局 发送
            addItemType(1, R.layout.conversation_item_message_con_container_receive);//消息统一父布局 接收
            addItemType(2, R.layout.conversation_item_notification_con_containr);//消息统一父布局 通知
        }
    }

    /**
     * Dispatches on item type. Sent and received rows set the time label, load the avatar, wire
     * avatar and long-press handlers, then clear contentViewStub and inflate one content view
     * chosen by the content class and, for custom content, by messageContentType. Notification
     * rows show either a recall line or the message digest. Content views are rebuilt on every
     * bind, so only the recycled container views carry state from one item to the next.
     */
    @Override
    protected void convert(BaseViewHolder holder, final MultipleItem item) {
        switch (item.getItemType()) {
            case 0: {//发送消息
                // Sent row: the time label appears only if this message is more than five minutes
                // after the previous list item, the spinner shows only while status is Sending and
                // the warning icon only on Send_Failure.
                final Message message = item.getMyMessage().message;
                //设置时间
                setMessageTime(holder.getView(R.id.timeTextView), message, holder.getAdapterPosition());
                //设置发送转圈
                holder.setGone(R.id.progressBarSend, item.getMyMessage().message.status == MessageStatus.Sending);
                //设置发送失败
                holder.setGone(R.id.imageSendPrompt, item.getMyMessage().message.status == MessageStatus.Send_Failure);
                //发送失败 重新发送
                holder.setOnClickListener(R.id.imageSendPrompt, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //先删除这条数据
                        ChatManager.Instance().deleteMessage(item.getMyMessage().message);
                        // The failed copy is deleted from local storage first, and the same
                        // Message object is then posted under the ReSend tag for a subscriber to
                        // send again.
                        EventBus.getDefault().post(item.getMyMessage().message, "ReSend");
                    }
                });

                //------------------------- 用户 ---------------------------
                final Conversation conversation = message.conversation;
                // Read status differs by chat type: single chats compare the peer's latest read
                // time, while group chats count members whose read time reaches the message's
                // serverTime.
                if (conversation.type == Conversation.ConversationType.Single) { //单聊
                    // When the conversation target is the current user, the chat is with oneself
                    // and the read label is hidden instead.
                    if (!conversation.target.equals(ChatManager.Instance().getUserId())) {
                        // With no read timestamp at all the message counts as unread. Example:
                        // reads = [1000] with serverTime 900 gives the grey 已读 label, while
                        // serverTime 1200 gives the red 未读 label.
                        if (reads.size() > 0) {
                            //reads.get 0 最后阅读的时间 如果最后阅读的时间长 >= 当前消息时间， 则表示已读
                            if (reads.get(0) >= message.serverTime) {
                                holder.setTextColor(R.id.textRead, ColorTools.getColor(mContext, R.color.color_B5B7BA));
                                holder.setText(R.id.textRead, "已读");
                            } else {
                                holder.setTextColor(R.id.textRead, ColorTools.getColor(mContext, R.color.color_FF5959));
                                holder.setText(R.id.textRead, "未读");
                            }
                        } else {
                            holder.setTextColor(R.id.textRead, ColorTools.getColor(mContext, R.color.color_FF5959));
                            holder.setText(R.id.textRead, "未读");
                        }
                    } else {
                        holder.setGone(R.id.textRead, false);
                    }
                } else { //群聊
                    final TextView textRead = holder.getView(R.id.textRead);
                    // The tip bubble is considered only once lastMessage is set; the check runs in
                    // a task posted 1000 ms later on ChatManager's work handler, and reads
                    // lastMessage and the preference at that moment.
                    if (lastMessage != null) {
                        ChatManager.Instance().getWorkHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                //true 可以弹出 未阅读气泡
                                if (message.messageId == lastMessage.messageId && conversation.line != 40 && SPUtils.getInstance().getBoolean("is_show_read", true)) {
                                    // The preference is cleared before anything is shown, so the
                                    // bubble appears at most once while is_show_read stays false,
                                    // even when the visibility check below fails and nothing is
                                    // shown.
                                    SPUtils.getInstance().put("is_show_read", false);
                                    // The bubble anchors to the read label, so it is shown only if
                                    // MyTools.isVisibleLocal reports that label as visible.
                                    if (MyTools.isVisibleLocal(textRead)) {
                                        new XPopup.Builder(mContext)
                                                .watchView(holder.itemView)
                                                .atView(textRead)
                                                .hasShadowBg(true)
                                                .asCustom(new TipsReadDialog(mContext))
                                                .show();
                                    }
                                }
                            }
                        }, 1000);
                    }

                    //查看已读详情
                    textRead.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (conversation.line == 40) {
                                return;
                            }
                            EventBus.getDefault().post(message, "click_read");
                        }
                    });

                    // Group info is fetched asynchronously and the label is filled in the
                    // callback; the member count minus one, the sender, is the starting number of
                    // members who have not read.
                    ChatManager.Instance().getGroupInfo(conversation.target, false, new GetGroupInfoCallback() {
                        @Override
                        public void onSuccess(GroupInfo groupInfo) {
                            //不显示自己
                            int noRead = groupInfo.memberCount - 1;
                            // Each read time at or after the message's serverTime removes one from
                            // the unread count. Example: memberCount 5 starts at 4; with reads
                            // [900, 1500, 2000] and serverTime 1000, two entries qualify, leaving
                            // 2 and the label 2人未读. A result of zero or less shows the all-read
                            // text.
                            for (Long read : reads) {
                                //消息服务器时间，如果小于读的时间，那么减1
                                if (read >= message.serverTime) {
                                    noRead = noRead - 1;
                                }
                            }
                            if (noRead > 0) {
                                holder.setTextColor(R.id.textRead, ColorTools.getColor(mContext, R.color.color_FF5959));
                                if (conversation.line == 40) {
                                    holder.setText(R.id.textRead, "未读");
                                } else {
                                    holder.setText(R.id.textRead, noRead + "人未读");
                                }
                            } else {
                                holder.setTextColor(R.id.textRead, ColorTools.getColor(mContext, R.color.color_B5B7BA));
                                if (conversation.line == 40) {
                                    holder.setText(R.id.textRead, "已读");
                                } else {
                                    holder.setText(R.id.textRead, "全部已读");
                                }
                            }
                        }

                        @Override
                        public void onFail(int errorCode) {
                            // If group info cannot be loaded, the label falls back to red 未读.
                            holder.setTextColor(R.id.textRead, ColorTools.getColor(mContext, R.color.color_FF5959));
                            holder.setText(R.id.textRead, "未读");
                        }
                    });
                }
                //------------------------- 用户 ---------------------------
                //设置头像
                final ImageView imageHeader = holder.getView(R.id.imageHeader);
                if (conversation.line == 40) {
                    if (conversation.target.contains("-" + ChatManager.Instance().getUserId() + "-")) {
                        GetInfo.getCoordinationUserInfo(conversation.target, new GetInfo.InterUserInfo() {
                            @Override
                            public void onSuccess(UserInfo userInfo) {
                                Drawable einvite;
                                // A user whose gender field is 5 falls back to the fixed mr_tx_xt
                                // drawable, while others fall back to a drawable with the display
                                // name drawn in its centre. Glide uses this fallback only when
                                // loading the portrait fails.
                                if (userInfo.gender == 5) {
                                    einvite = ContextCompat.getDrawable(mContext, R.mipmap.mr_tx_xt);
                                } else {
                                    einvite = MyTools.drawTextToCenter(mContext, userInfo.displayName);
                                }
                                Glide.with(mContext).asBitmap().load(userInfo.portrait).error(einvite).into(imageHeader);
                            }

                            @Override
                            public void onFail() {

                            }
                        });
                    } else {
                        GetInfo.getGroupInfo(conversation.target, new GetInfo.InterGroupInfo() {
                            @Override
                            public void onSuccess(GroupInfo groupInfo) {
                                // Group avatars use drawStartTextToCenter with the group name as
                                // the failure fallback.
                                Glide.with(mContext).asBitmap().load(groupInfo.portrait).error(MyTools.drawStartTextToCenter(mContext, groupInfo.name)).into(imageHeader);
                            }

                            @Override
                            public void onFail() {

                            }
                        });
                    }
                } else {
                    // Other conversations show the sender's avatar with the display name drawn as
                    // fallback; every avatar callback here does nothing on failure, leaving the
                    // ImageView as it was.
                    GetInfo.getUserInfo(message.sender, new GetInfo.InterUserInfo() {
                        @Override
                        public void onSuccess(UserInfo userInfo) {
                            Glide.with(mContext).asBitmap().load(userInfo.portrait).error(MyTools.drawTextToCenter(mContext, userInfo.displayName)).into(imageHeader);
                        }

                        @Override
                        public void onFail() {

                        }
                    });
                }
                //头像点击事件
                imageHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (conversation.line == 40) {
                            return;
                        }
                        EventBus.getDefault().post(ChatManager.Instance().getUserId(), "clickPortrait");
                    }
                });
                //------------------------- 消息 ---------------------------
                final RelativeLayout viewStub = holder.getView(R.id.contentViewStub);
                // The converted MyMessage exposes the content fields read by every content branch
                // below, such as targetId, width, duration and messageContentType.
                final MyMessage myMessage = ConvertMessageUtils.convert(message);
                // One builder per bind is shared by every long-press handler in this row;
                // watchView ties it to the row view for positioning the popup.
                final XPopup.Builder builder = new XPopup.Builder(mContext).watchView(holder.itemView);
                viewStub.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        longClickDialog(item, builder, viewStub);
                        // This handler returns false, leaving the long press unconsumed, whereas
                        // the handlers on the inflated content views return true.
                        return false;
                    }
                });

                // Every content branch first removes the previous children, since contentViewStub
                // belongs to the recycled container and would otherwise stack content from earlier
                // items.
                if (message.content instanceof CardMessageContent) {
                    //移除所有消息
                    viewStub.removeAllViews();
                    View viewCard;
                    if (isBlack) {
                        viewCard = View.inflate(mContext, R.layout.conversation_item_card_black, null);
                    } else {
                        viewCard = View.inflate(mContext, R.layout.conversation_item_card, null);
                    }
                    viewStub.addView(viewCard);
                    //赋值
                    TextView textName = viewCard.findViewById(R.id.textName);
                    CircleImageView cardImageHeader = viewCard.findViewById(R.id.imageHeader);
                    // With a targetId, the card prefers the locally known user's name and portrait
                    // when that user has a portrait, and otherwise uses the name and portrait
                    // carried inside the card message; without a targetId, only the card's own
                    // fields are used.
                    if (!TextUtils.isEmpty(myMessage.content.targetId)) {
                        UserInfo userInfo = ChatManager.Instance().getUserInfo(myMessage.content.targetId, true);
                        if (!TextUtils.isEmpty(userInfo.portrait)) {
                            textName.setText(userInfo.displayName);
                            Glide.with(mContext).asBitmap().centerCrop().error(MyTools.drawTextToCenter(mContext, userInfo.displayName)).load(userInfo.portrait).into(cardImageHeader);
                        } else {
                            textName.setText(myMessage.content.name);
                            Glide.with(mContext).asBitmap().centerCrop().error(MyTools.drawTextToCenter(mContext, myMessage.content.name)).load(myMessage.content.portrait).into(cardImageHeader);
                        }
                    } else {
                        textName.setText(myMessage.content.name);
                        Glide.with(mContext).asBitmap().centerCrop().error(MyTools.drawTextToCenter(mContext, myMessage.content.name)).load(myMessage.content.portrait).into(cardImageHeader); //显示图片，缓存到内存
                    }
                    viewCard.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            longClickDialog(item, builder, viewStub);
                            return true;
                        }
                    });
                    viewCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the card posts the card's targetId, not the sender's id,
                            // under clickPortrait.
                            EventBus.getDefault().post(myMessage.content.targetId, "clickPortrait");
                        }
                    });
                } else if (message.content instanceof TextMessageContent) {//文本消息
                    viewStub.removeAllViews();
                    View viewText;
                    if (isBlack) {
                        viewText = View.inflate(mContext, R.layout.conversation_item_text_send_black, null);
                    } else {
                        viewText = View.inflate(mContext, R.layout.conversation_item_text_send, null);
                    }
                    viewStub.addView(viewText);
                    //赋值
                    TextView textContent = viewText.findViewById(R.id.textMsg);
                    // Link taps post the link under didSelectUrl and report the tap as handled; an
                    // empty link returns false and posts nothing.
                    textContent.setMovementMethod(new LinkTextViewMovementMethod(new LinkClickListener() {
                        @Override
                        public boolean onLinkClick(String link) {
                            if (!TextUtils.isEmpty(link)) {
                                EventBus.getDefault().post(link, "didSelectUrl");
                                return true;
                            }
                            return false;
                        }
                    }));
                    //检查是否是@消息
                    setAtText(textContent, myMessage);
                    textContent.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            longClickDialog(item, builder, viewStub);
                            return true;
                        }
                    });
                } else if (message.content instanceof StickerMessageContent) {//表情
                    //移除所有消息
                    viewStub.removeAllViews();
                    // Sent stickers are loaded through LoadGif.loadListGif, while received
                    // stickers use Glide's GIF loader directly.
                    View addView = View.inflate(mContext, R.layout.conversation_item_sticker_send, null);
                    viewStub.addView(addView);
                    //赋值
                    ImageView stickerImageView = addView.findViewById(R.id.stickerImageView);
                    // A missing size defaults to 150 and a larger one is clamped to 150 before dp
                    // conversion. Example: width 200 and height 0 both become 150, giving 150 by
                    // 150 dp; width 100 stays 100.
                    int width = myMessage.content.width != 0 ? myMessage.content.width : 150;
                    int height = myMessage.content.height != 0 ? myMessage.content.height : 150;
                    stickerImageView.getLayoutParams().width = UIUtils.dip2Px(width > 150 ? 150 : width);
                    stickerImageView.getLayoutParams().height = UIUtils.dip2Px(height > 150 ? 150 : height);
                    LoadGif.loadListGif(mContext, myMessage.content.remoteMediaUrl, stickerImageView);
                }
                //自定义消息
                else if (message.content instanceof PanCustomizeMessageContent) {
                    // Custom content is told apart by messageContentType: 1002 image, 1003 audio,
                    // 1004 file and 1006 video; the last three also pick the save folder in
                    // mediaMessageContentFile.
                    if (myMessage.content.messageContentType == 1002) {//图片消息
                        //移除所有消息
                        viewStub.removeAllViews();
                        //赋值
                        View imageView = View.inflate(mContext, R.layout.conversation_item_image_send, null);
                        viewStub.addView(imageView);
                        BubbleImageView bubbleImageView = imageView.findViewById(R.id.imageView);
                        final ImageView imageGif = imageView.findViewById(R.id.imageGif);
                        imageGif.setVisibility(View.GONE);
                        // The size comes from the full dimensions, then the thumbnail dimensions,
                        // then a clamped default. With known sizes the width is fixed at 150 dp
                        // and the height keeps the aspect ratio, capped at three widths. Example
                        // at 3 px per dp, a 450 px width: 800 by 1200 gives 450*1200/800 = 675 px,
                        // while 100 by 2000 gives 9000, capped to 1350.
                        if (myMessage.content.width != 0 && myMessage.content.height != 0) {
                            bubbleImageView.getLayoutParams().width = UIUtils.dip2Px(150);
                            int height = UIUtils.dip2Px(150) * myMessage.content.height / myMessage.content.width;
                            bubbleImageView.getLayoutParams().height = Math.min(height, UIUtils.dip2Px(150) * 3);
                        } else {
                            if (myMessage.content.thumbnailWidth != 0 && myMessage.content.thumbnailHeight != 0) {
                                bubbleImageView.getLayoutParams().width = UIUtils.dip2Px(150);
                                int height = UIUtils.dip2Px(150) * myMessage.content.thumbnailHeight / myMessage.content.thumbnailWidth;
                                bubbleImageView.getLayoutParams().height = Math.min(height, UIUtils.dip2Px(150) * 3);
                            } else {
                                // Reached only when neither the full nor the thumbnail dimension
                                // pair is complete; any zero side becomes 150, and each side is
                                // capped at 150 dp.
                                int width = myMessage.content.width != 0 ? myMessage.content.width : 150;
                                int height = myMessage.content.height != 0 ? myMessage.content.height : 150;
                                bubbleImageView.getLayoutParams().width = UIUtils.dip2Px(Math.min(width, 150));
                                bubbleImageView.getLayoutParams().height = UIUtils.dip2Px(Math.min(height, 150));
                            }
                        }
                        // Messages flagged as cloud messages that carry an embedded Base64 image
                        // are shown straight from the decoded bytes, with no network load.
                        if ("1".equals(myMessage.content.isCloudMessage) && !TextUtils.isEmpty(myMessage.content.imgaeString)) {
                            byte[] decodedString = Base64.decode(myMessage.content.imgaeString, Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            bubbleImageView.setImageBitmap(decodedByte);
                        } else {
                            Drawable bitmap;
                            // Otherwise the Base64 thumbnail, when present, serves as Glide's
                            // placeholder while remoteUrl loads, and the loading icon is used when
                            // there is no thumbnail.
                            if (!TextUtils.isEmpty(myMessage.content.thumbnail)) {
                                byte[] b = Base64.decode(myMessage.content.thumbnail, Base64.DEFAULT);
                                Bitmap bit = BitmapFactory.decodeByteArray(b, 0, b.length);
                                bitmap = new BitmapDrawable(mContext.getResources(), bit);
                            } else {
                                bitmap = ContextCompat.getDrawable(mContext, R.mipmap.icon_loading);
                            }

                            // A remoteUrl containing .gif is shown in the separate imageGif view
                            // with the bubble hidden; because the content view is inflated fresh
                            // on every bind, these visibility changes never carry over to other
                            // items.
                            if (myMessage.content.remoteUrl.contains(".gif")) {
                                imageGif.setVisibility(View.VISIBLE);
                                bubbleImageView.setVisibility(View.GONE);
                                Glide.with(mContext).asGif()
                                        .placeholder(bitmap)
                                        .load(myMessage.content.remoteUrl)
                                        .into(imageGif);
                            } else {
                                Glide.with(mContext).asBitmap().centerCrop().placeholder(bitmap).load(myMessage.content.remoteUrl).into(bubbleImageView); //显示图片，缓存到内存
                            }
                        }
                        //长按监听
                        imageView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                longClickDialog(item, builder, viewStub);
                                return true;
                            }
                        });
                        //图片点击查看大图
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The preview prefers the local file when its path is set and the
                                // file exists, and otherwise hands the remote URL to the
                                // previewer, opened at index 0 of a one-item list with download
                                // disabled.
                                String localPath = myMessage.content.localPath;
                                List<LocalMedia> result = new ArrayList<>();
                                LocalMedia media = new LocalMedia();
                                if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
                                    media.setPath(localPath);
                                } else {
                                    media.setPath(myMessage.content.remoteUrl);
                                }
                                result.add(media);
                                PictureSelector.create(conversationFragment.getActivity())
                                        .themeStyle(R.style.picture_default_style)
                                        .imageEngine(GlideEngine.createGlideEngine())
                                        .isNotPreviewDownload(true)
                                        .openExternalPreview(0, result);
                                // After the preview opens, a non-empty fileId is reported to the
                                // server through relationFile.
                                if (!TextUtils.isEmpty(myMessage.content.fileId)) {
                                    relationFile(myMessage.content.fileId);
                                }
                            }
                        });
                    } else if (myMessage.content.messageContentType == 1003) {//音频消息
                        //移除所有消息
                        viewStub.removeAllViews();
                        View audioSend = View.inflate(mContext, R.layout.conversation_item_audio_send, null);
                        viewStub.addView(audioSend);
                        //赋值
                        final LinearLayout llContent = audioSend.findViewById(R.id.audioContentLayout);
                        final TextView time = audioSend.findViewById(R.id.durationTextView);
                        final ImageView imageAudio = audioSend.findViewById(R.id.audioImageView);
                        //按语音时长设置语音条宽度
                        int sW = TextUtils.isEmpty(myMessage.content.duration) ? 0 : UIUtils.getDisplayWidth(mContext) / 4 / 60 * Integer.parseInt(myMessage.content.duration);
                        // sW comes from the display width: a quarter of it, divided by 60 with
                        // integer division, times the duration in seconds. Example: 1080 px wide
                        // with duration 30 gives 1080/4 = 270, 270/60 = 4, 4*30 = 120, so the
                        // width is dip2Px(65) + dip2Px(120). A non-empty duration must parse as an
                        // int, or binding throws NumberFormatException.
                        ViewGroup.LayoutParams layoutParams = llContent.getLayoutParams();
                        layoutParams.width = UIUtils.dip2Px(65) + UIUtils.dip2Px(sW);
                        llContent.setLayoutParams(layoutParams);
                        // The label caps at 60'' while the bar width above keeps growing for
                        // longer clips; on that same screen a duration of 90 shows 60'' with sW
                        // 360.
                        if (!TextUtils.isEmpty(myMessage.content.duration)) {
                            if (Integer.parseInt(myMessage.content.duration) > 60) {
                                time.setText("60''");
                            } else {
                                time.setText(myMessage.content.duration + "''");
                            }
                        } else {
                            time.setText(myMessage.content.duration + "''");
                        }
                        // A playing message starts the frame animation already set as the
                        // ImageView background; the cast requires that background to be an
                        // AnimationDrawable. A stopped message resets the background to the
                        // animation list, right-facing for sent and left-facing for received
                        // messages.
                        if (item.getMyMessage().isPlaying) {
                            AnimationDrawable drawable = (AnimationDrawable) imageAudio.getBackground();
                            if (!drawable.isRunning()) {
                                drawable.start();
                            }
                        } else {
                            imageAudio.setBackground(null);
                            if (item.getMyMessage().message.direction == MessageDirection.Send) {
                                imageAudio.setBackgroundResource(R.drawable.audio_animation_right_list);
                            } else {
                                imageAudio.setBackgroundResource(R.drawable.audio_animation_left_list);
                            }
                        }
                        // loadFile's onFinish sets progress to 100, so this branch plays a clip
                        // automatically on the first bind after its download completes; posting to
                        // the view's queue runs the call after the current bind returns.
                        if (item.getMyMessage().progress == 100) {
                            item.getMyMessage().progress = 0;   // 重置进度，防止复用item的时候重复播放
                            final ConversationConViewAdapter viewHolder = this;
                            imageAudio.post(() -> viewHolder.playAudioMessage(item));
                        }

                        //长按监听
                        llContent.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                AudioPlayManager.getInstance().stopPlay(); // 停止语音播放
                                longClickDialog(item, builder, viewStub);
                                return true;
                            }
                        });
                        //点击播放语音
                        llContent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // On tap, a missing file starts a download unless one is already
                                // running for this message, and an existing file toggles playback;
                                // if no target file can be derived, nothing happens.
                                final File mediaFile = mediaMessageContentFile(item.getMyMessage());
                                if (mediaFile != null) {
                                    if (!mediaFile.exists()) {
                                        if (!item.getMyMessage().isDownloading) {
                                            loadFile(item, mediaFile);
                                        }
                                    } else {
                                        playAudioMessage(item);
                                    }
                                }
                            }
                        });
                    } else if (myMessage.content.messageContentType == 1004) {//文件消息
                        // File rows show the name, the size formatted with two decimals and an
                        // icon picked from the name; the download overlay and its progress come
                        // from the UiMessage flags that loadFile updates.
                        viewStub.removeAllViews();
                        final View audioSend;
                        if (isBlack) {
                            audioSend = View.inflate(mContext, R.layout.conversation_item_file_send_black, null);
                        } else {
                            audioSend = View.inflate(mContext, R.layout.conversation_item_file_send, null);
                        }
                        viewStub.addView(audioSend);
                        //赋值
                        ImageView imageView = audioSend.findViewById(R.id.imageView);
                        TextView textTitle = audioSend.findViewById(R.id.textTitle);
                        TextView textLong = audioSend.findViewById(R.id.textLong);
                        textTitle.setText(myMessage.content.name);
                        final ImageView imageDelete = audioSend.findViewById(R.id.imageDelete);
                        final View rl_load = audioSend.findViewById(R.id.viewLoad);
                        final ProgressBar progressBar = audioSend.findViewById(R.id.progress_bar);
                        textLong.setText(FileUtils.byte2FitMemorySize(myMessage.content.size, 2));
                        //设置图片
                        setFileImage(imageView, myMessage.content.name);
                        rl_load.setVisibility(item.getMyMessage().isDownloading ? View.VISIBLE : View.GONE);
                        progressBar.setProgress(item.getMyMessage().progress);
                        //取消下载
                        imageDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The cancel icon acts on the shared canceller, which belongs to
                                // the most recently started download, and does nothing once that
                                // download is already cancelled.
                                if (canceller != null) {
                                    if (!canceller.isCancelled()) {
                                        canceller.cancel();
                                    }
                                }
                            }
                        });
                        //长按
                        audioSend.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                longClickDialog(item, builder, viewStub);
                                return true;
                            }
                        });
                        audioSend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Taps during a download are ignored. An existing file opens in an
                                // external viewer, and a missing file starts a download instead.
                                if (item.getMyMessage().isDownloading) {
                                    return;
                                }
                                final File mediaFile = mediaMessageContentFile(item.getMyMessage());
                                if (mediaFile != null) {
                                    if (mediaFile.exists()) {
                                        // FileUtils builds a view intent for the file, and
                                        // resolveActivity checks that some installed app can
                                        // handle it; when none can, a toast is shown and the
                                        // method returns before relationFile.
                                        Intent viewIntent = FileUtils.getViewIntent(mContext, mediaFile);
                                        if (viewIntent.resolveActivity(mContext.getPackageManager()) == null) {
                                            Toast.makeText(mContext, "找不到能打开此文件的应用", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        conversationFragment.startActivity(viewIntent);
                                    } else {
                                        loadFile(item, mediaFile);
                                    }
                                    // relationFile runs both after a file is opened and after a
                                    // download is started.
                                    if (!TextUtils.isEmpty(myMessage.content.fileId)) {
                                        relationFile(myMessage.content.fileId);
                                    }
                                }
                            }
                        });
                    } else if (myMessage.content.messageContentType == 1006) {//小视频
                        viewStub.removeAllViews();
                        View audioSend = View.inflate(mContext, R.layout.conversation_item_video_send, null);
                        viewStub.addView(audioSend);
                        //赋值
                        BubbleImageView imageView = audioSend.findViewById(R.id.imageView);
                        ImageView imagePlay = audioSend.findViewById(R.id.playImageView);
                        ImageView imageDelete = audioSend.findViewById(R.id.deleteImageView);
                        CircularProgressBar progressBar = audioSend.findViewById(R.id.cpbLoading);
                        TextView textTime = audioSend.findViewById(R.id.textTime);
                        imageView.showShadow(true);

                        // The duration in seconds is formatted as mm:ss in GMT, so no local offset
                        // is added. Example: 75 becomes 75000 ms and shows 01:15. Minutes roll
                        // over at the hour, so 3700 s shows 01:40.
                        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
                        format.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                        if (!TextUtils.isEmpty(myMessage.content.duration)) {
                            textTime.setText(format.format(Long.parseLong(myMessage.content.duration) * 1000));
                        } else {
                            textTime.setText("00:00");
                        }

                        // While downloading, the circular progress and the cancel icon replace the
                        // play icon; otherwise progress is reset to zero and hidden.
                        if (item.getMyMessage().isDownloading) {
                            progressBar.setVisibility(View.VISIBLE);
                            imageDelete.setVisibility(View.VISIBLE);
                            imagePlay.setVisibility(View.GONE);
                            progressBar.setProgress(item.getMyMessage().progress);
                        } else {
                            imageDelete.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            imagePlay.setVisibility(View.VISIBLE);
                            progressBar.setProgress(0);
                        }

                        // The thumbnail source is chosen in this order: the embedded Base64 image
                        // for cloud messages, then raw thumbnailBytes, then a remote image load
                        // with a clamped default size. A decoded bitmap sets a 120 dp width and an
                        // aspect-kept height capped at three widths.
                        if ("1".equals(myMessage.content.isCloudMessage) && !TextUtils.isEmpty(myMessage.content.imgaeString)) {
                            byte[] decodedString = Base64.decode(myMessage.content.imgaeString, Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            if (decodedByte != null) {
                                imageView.getLayoutParams().width = UIUtils.dip2Px(120);
                                // Example at 3 px per dp, a 360 px width: a 240 by 480 bitmap
                                // gives 360*480/240 = 720 px, within the 1080 cap.
                                int height = UIUtils.dip2Px(120) * decodedByte.getHeight() / decodedByte.getWidth();
                                imageView.getLayoutParams().height = Math.min(height, UIUtils.dip2Px(120) * 3);
                            } else {
                                imageView.getLayoutParams().width = UIUtils.dip2Px(120);
                                // If the Base64 bytes do not decode, the stored content width and
                                // height give the ratio instead, and a null bitmap is set.
                                int height = UIUtils.dip2Px(120) * myMessage.content.height / myMessage.content.width;
                                imageView.getLayoutParams().height = Math.min(height, UIUtils.dip2Px(120) * 3);
                            }
                            imageView.setImageBitmap(decodedByte);
                        } else if (myMessage.content.thumbnailBytes != null && myMessage.content.thumbnailBytes.length > 0) {
                            Bitmap thumbnailsBitmap = BitmapFactory.decodeByteArray(myMessage.content.thumbnailBytes, 0, myMessage.content.thumbnailBytes.length);
                            imageView.getLayoutParams().width = UIUtils.dip2Px(120);
                            int height = UIUtils.dip2Px(120) * thumbnailsBitmap.getHeight() / thumbnailsBitmap.getWidth();
                            imageView.getLayoutParams().height = Math.min(height, UIUtils.dip2Px(120) * 3);
                            imageView.setImageBitmap(thumbnailsBitmap);
                        } else {
                            // Without any thumbnail, the size comes from the thumbnail dimensions,
                            // with zero meaning 120 and each side capped at 120 dp, and Glide
                            // loads remoteUrl with the loading icon as placeholder.
                            int width = myMessage.content.thumbnailWidth != 0 ? myMessage.content.thumbnailWidth : 120;
                            int height = myMessage.content.thumbnailHeight != 0 ? myMessage.content.thumbnailHeight : 120;
                            imageView.getLayoutParams().width = UIUtils.dip2Px(Math.min(width, 120));
                            imageView.getLayoutParams().height = UIUtils.dip2Px(Math.min(height, 120));
                            Glide.with(mContext).asBitmap().centerCrop().placeholder(R.mipmap.icon_loading).load(myMessage.content.remoteUrl).into(imageView); //显示图片，缓存到内存
                        }

                        //取消下载
                        imageDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (canceller != null) {
                                    if (!canceller.isCancelled()) {
                                        canceller.cancel();
                                    }
                                }
                            }
                        });

                        //长按监听
                        audioSend.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                longClickDialog(item, builder, viewStub);
                                return true;
                            }
                        });
                        //播放
                        audioSend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A local file that exists plays directly, without the download
                                // check; otherwise taps during a download are ignored, a
                                // downloaded file plays from the save folder, and a missing one is
                                // downloaded.
                                String localPath = myMessage.content.localPath;
                                File mediaFile;
                                if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
                                    PictureSelector.create(conversationFragment.getActivity())
                                            .externalPictureVideo(localPath);
                                } else {
                                    if (item.getMyMessage().isDownloading) {
                                        return;
                                    }
                                    mediaFile = mediaMessageContentFile(item.getMyMessage());
                                    if (mediaFile != null) {
                                        if (mediaFile.exists()) {
                                            PictureSelector.create(conversationFragment.getActivity())
                                                    .externalPictureVideo(mediaFile.getPath());
                                        } else {
                                            loadFile(item, mediaFile);
                                        }
                                    }
                                }

                                // fileId is reported on every tap that gets past the download
                                // check, including taps that only start a download.
                                if (!TextUtils.isEmpty(myMessage.content.fileId)) {
                                    relationFile(myMessage.content.fileId);
                                }
                            }
                        });
                    }
                }
                break;
            }

            // Received row: time label, sender name and avatar, avatar tap and long press, then
            // the same content dispatch as sent rows, with receive layouts and extra handling of
            // the unplayed marker.
            case 1: {//接收消息
                final Message message = item.getMyMessage().message;
                setMessageTime(holder.getView(R.id.timeTextView), message, holder.getAdapterPosition());
                //------------------------- 用户 ---------------------------
                final ImageView imageHeaderReceive = holder.getView(R.id.imageHeader);
                if (message.conversation.line == 40) {
                    if (message.conversation.target.contains("-" + ChatManager.Instance().getUserId() + "-")) {
                        GetInfo.getGroupInfo(message.conversation.target, new GetInfo.InterGroupInfo() {
                            @Override
                            public void onSuccess(GroupInfo groupInfo) {
                                holder.setText(R.id.textName, groupInfo.name);
                                Glide.with(mContext).asBitmap().load(groupInfo.portrait).error(MyTools.drawStartTextToCenter(mContext, groupInfo.name)).into(imageHeaderReceive);
                            }

                            @Override
                            public void onFail() {

                            }
                        });
                    } else {
                        GetInfo.getCoordinationUserInfo(message.conversation.target, new GetInfo.InterUserInfo() {
                            @Override
                            public void onSuccess(UserInfo userInfo) {
                                Drawable einvite;
                                if (userInfo.gender == 5) {
                                    einvite = ContextCompat.getDrawable(mContext, R.mipmap.mr_tx_xt);
                                } else {
                                    einvite = MyTools.drawTextToCenter(mContext, userInfo.displayName);
                                }
                                Glide.with(mContext).asBitmap().load(userInfo.portrait).error(einvite).into(imageHeaderReceive);
                                holder.setText(R.id.textName, userInfo.displayName);
                            }

                            @Override
                            public void onFail() {

                            }
                        });
                    }
                } else {
                    // Other conversations show the sender's display name and portrait.
                    GetInfo.getUserInfo(message.sender, new GetInfo.InterUserInfo() {
                        @Override
                        public void onSuccess(UserInfo userInfo) {
                            holder.setText(R.id.textName, userInfo.displayName);
                            Glide.with(mContext).asBitmap().load(userInfo.portrait).error(MyTools.drawTextToCenter(mContext, userInfo.displayName)).into(imageHeaderReceive);
                        }

                        @Override
                        public void onFail() {

                        }
                    });
                }

                //头像点击事件
                imageHeaderReceive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (message.conversation.line == 40) {
                            return;
                        }
                        // The sender's info is fetched before posting, so the event carries the
                        // uid from UserInfo; nothing is posted if the lookup fails.
                        GetInfo.getUserInfo(message.sender, new GetInfo.InterUserInfo() {
                            @Override
                            public void onSuccess(UserInfo userInfo) {
                                EventBus.getDefault().post(userInfo.uid, "clickPortrait");
                            }

                            @Override
                            public void onFail() {

                            }
                        });
                    }
                });
                // A long press on a group sender's avatar posts a JSON object with name, userId
                // and atAll false under LongClickPortrait; in single chats the lookup runs but
                // nothing is posted, and the press is still consumed.
                imageHeaderReceive.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (message.conversation.line == 40) {
                            return true;
                        }
                        GetInfo.getUserInfo(message.sender, new GetInfo.InterUserInfo() {
                            @Override
                            public void onSuccess(UserInfo userInfo) {
                                if (message.conversation.type == Conversation.ConversationType.Group) {//群聊
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("name", userInfo.displayName);
                                        jsonObject.put("userId", userInfo.uid);
                                        jsonObject.put("atAll", false);
                                        //@群里面的某人
                                        EventBus.getDefault().post(jsonObject, "LongClickPortrait");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFail() {

                            }
                        });
                        return true;

                    }
                });
                final RelativeLayout viewStubReceive = holder.getView(R.id.contentViewStub);
                final XPopup.Builder builderReceive = new XPopup.Builder(mContext).watchView(holder.itemView);
                // Unlike on the sent side, this container long press returns true and consumes the
                // press.
                viewStubReceive.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        longClickDialog(item, builderReceive, viewStubReceive);
                        return true;
                    }
                });
                final MyMessage myMessageReceive = ConvertMessageUtils.convert(message);
                if (message.content instanceof CardMessageContent) {
                    LogUtils.getConfig().setBorderSwitch(false);
                    LogUtils.json(item);
                    //移除所有消息
                    viewStubReceive.removeAllViews();
                    View viewCard;
                    if (isBlack) {
                        viewCard = View.inflate(mContext, R.layout.conversation_item_card_black, null);
                    } else {
                        viewCard = View.inflate(mContext, R.layout.conversation_item_card, null);
                    }
                    viewStubReceive.addView(viewCard);
                    //赋值
                    TextView textName = viewCard.findViewById(R.id.textName);
                    CircleImageView cardImageHeader = viewCard.findViewById(R.id.imageHeader);
                    // Received cards look the user up with the second argument false and check for
                    // a null result or an empty name before preferring the local name and
                    // portrait.
                    UserInfo userInfo = ChatManager.Instance().getUserInfo(myMessageReceive.content.targetId, false);
                    if (userInfo != null && !TextUtils.isEmpty(userInfo.displayName)) {
                        if (!TextUtils.isEmpty(userInfo.portrait)) {
                            textName.setText(userInfo.displayName);
                            Glide.with(mContext).asBitmap().centerCrop().error(MyTools.drawTextToCenter(mContext, userInfo.displayName)).load(userInfo.portrait).into(cardImageHeader);
                        } else {
                            textName.setText(myMessageReceive.content.name);
                            Glide.with(mContext).asBitmap().centerCrop().error(MyTools.drawTextToCenter(mContext, myMessageReceive.content.name)).load(myMessageReceive.content.portrait).into(cardImageHeader);
                        }
                    } else {
                        textName.setText(myMessageReceive.content.name);
                        Glide.with(mContext).asBitmap().centerCrop().error(MyTools.drawTextToCenter(mContext, myMessageReceive.content.name)).load(myMessageReceive.content.portrait).into(cardImageHeader); //显示图片，缓存到内存
                    }
                    viewCard.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            longClickDialog(item, builderReceive, viewStubReceive);
                            return true;
                        }
                    });
                    viewCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventBus.getDefault().post(myMessageReceive.content.targetId, "clickPortrait");
                        }
                    });

                } else if (message.content instanceof TextMessageContent) {//文本消息
                    viewStubReceive.removeAllViews();
                    View viewText;
                    if (isBlack) {
                        viewText = View.inflate(mContext, R.layout.conversation_item_text_receive_black, null);
                    } else {
                        viewText = View.inflate(mContext, R.layout.conversation_item_text_receive, null);
                    }
                    viewStubReceive.addView(viewText);
                    //赋值
                    TextView textContent = viewText.findViewById(R.id.textContent);
                    textContent.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            longClickDialog(item, builderReceive, viewStubReceive);
                            return true;
                        }
                    });

                    textContent.setMovementMethod(new LinkTextViewMovementMethod(new LinkClickListener() {
                        @Override
                        public boolean onLinkClick(String link) {
                            if (!TextUtils.isEmpty(link)) {
                                EventBus.getDefault().post(link, "didSelectUrl");
                                return true;
                            }
                            return false;
                        }
                    }));
                    // Mentions in received text become clickable spans in the same way as in sent
                    // text.
                    setAtText(textContent, myMessageReceive);
                } else if (message.content instanceof StickerMessageContent) {//表情
                    //移除所有消息
                    viewStubReceive.removeAllViews();
                    View addView = View.inflate(mContext, R.layout.conversation_item_sticker_receive, null);
                    viewStubReceive.addView(addView);
                    //赋值
                    ImageView stickerImageView = addView.findViewById(R.id.stickerImageView);
                    int width = myMessageReceive.content.width != 0 ? myMessageReceive.content.width : 150;
                    int height = myMessageReceive.content.height != 0 ? myMessageReceive.content.height : 150;
                    stickerImageView.getLayoutParams().width = UIUtils.dip2Px(width > 150 ? 150 : width);
                    stickerImageView.getLayoutParams().height = UIUtils.dip2Px(height > 150 ? 150 : height);
                    // Received stickers load remoteMediaUrl as a GIF through Glide, sized by the
                    // same 150 dp clamp as sent ones.
                    Glide.with(mContext).asGif().load(myMessageReceive.content.remoteMediaUrl).into(stickerImageView);
                }
                //自定义消息
                else if (message.content instanceof PanCustomizeMessageContent) {
                    // Image sizing and loading match the sent image branch; here the view is
                    // inflated before the old children are removed, which gives the same result
                    // because it is added afterwards.
                    if (myMessageReceive.content.messageContentType == 1002) {//图片消息
                        View imageView = View.inflate(mContext, R.layout.conversation_item_image_receive, null);
                        //移除所有消息
                        viewStubReceive.removeAllViews();
                        viewStubReceive.addView(imageView);
                        //赋值
                        BubbleImageView bubbleImageView = imageView.findViewById(R.id.imageView);
                        final ImageView imageGif = imageView.findViewById(R.id.imageGif);
                        imageGif.setVisibility(View.GONE);
                        if (myMessageReceive.content.width != 0 && myMessageReceive.content.height != 0) {
                            bubbleImageView.getLayoutParams().width = UIUtils.dip2Px(150);
                            int height = UIUtils.dip2Px(150) * myMessageReceive.content.height / myMessageReceive.content.width;
                            bubbleImageView.getLayoutParams().height = Math.min(height, UIUtils.dip2Px(150) * 3);
                        } else {
                            if (myMessageReceive.content.thumbnailWidth != 0 && myMessageReceive.content.thumbnailHeight != 0) {
                                bubbleImageView.getLayoutParams().width = UIUtils.dip2Px(150);
                                int height = UIUtils.dip2Px(150) * myMessageReceive.content.thumbnailHeight / myMessageReceive.content.thumbnailWidth;
                                bubbleImageView.getLayoutParams().height = Math.min(height, UIUtils.dip2Px(150) * 3);
                            } else {
                                int width = myMessageReceive.content.width != 0 ? myMessageReceive.content.width : 150;
                                int height = myMessageReceive.content.height != 0 ? myMessageReceive.content.height : 150;
                                bubbleImageView.getLayoutParams().width = UIUtils.dip2Px(Math.min(width, 150));
                                bubbleImageView.getLayoutParams().height = UIUtils.dip2Px(Math.min(height, 150));
                            }
                        }

                        if ("1".equals(myMessageReceive.content.isCloudMessage) && !TextUtils.isEmpty(myMessageReceive.content.imgaeString)) {
                            byte[] decodedString = Base64.decode(myMessageReceive.content.imgaeString, Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            bubbleImageView.setImageBitmap(decodedByte);
                        } else {
                            Drawable bitmap;
                            if (!TextUtils.isEmpty(myMessageReceive.content.thumbnail)) {
                                byte[] b = Base64.decode(myMessageReceive.content.thumbnail, Base64.DEFAULT);
                                Bitmap bit = BitmapFactory.decodeByteArray(b, 0, b.length);
                                bitmap = new BitmapDrawable(mContext.getResources(), bit);
                            } else {
                                bitmap = ContextCompat.getDrawable(mContext, R.mipmap.icon_loading);
                            }

                            if (myMessageReceive.content.remoteUrl.contains(".gif")) {
                                imageGif.setVisibility(View.VISIBLE);
                                bubbleImageView.setVisibility(View.GONE);
                                Glide.with(mContext).asGif().placeholder(bitmap).load(myMessageReceive.content.remoteUrl).into(imageGif);
                            } else {
                                Glide.with(mContext).asBitmap().centerCrop().placeholder(bitmap).load(myMessageReceive.content.remoteUrl).into(bubbleImageView); //显示图片，缓存到内存
                            }
                        }
                        //长按监听
                        imageView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                longClickDialog(item, builderReceive, viewStubReceive);
                                return true;
                            }
                        });
                        //图片点击查看大图
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The preview picks the local file if it exists, otherwise the
                                // remote URL, and reports a non-empty fileId afterwards, as on the
                                // sent side.
                                String localPath = myMessageReceive.content.localPath;
                                List<LocalMedia> result = new ArrayList<>();
                                LocalMedia media = new LocalMedia();
                                if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
                                    media.setPath(localPath);
                                } else {
                                    media.setPath(myMessageReceive.content.remoteUrl);
                                }
                                result.add(media);
                                PictureSelector.create(conversationFragment.getActivity())
                                        .themeStyle(R.style.picture_default_style)
                                        .isNotPreviewDownload(true)
                                        .imageEngine(GlideEngine.createGlideEngine())
                                        .openExternalPreview(0, result);
                                if (!TextUtils.isEmpty(myMessageReceive.content.fileId)) {
                                    relationFile(myMessageReceive.content.fileId);
                                }
                            }
                        });
                    } else if (myMessageReceive.content.messageContentType == 1003) {//音频消息
                        //移除所有消息
                        viewStubReceive.removeAllViews();
                        // Received audio adds a playStatusIndicator and dark animation resources;
                        // width and label follow the same duration rules as sent audio.
                        final View audioSend;
                        if (isBlack) {
                            audioSend = View.inflate(mContext, R.layout.conversation_item_audio_receive_black, null);
                        } else {
                            audioSend = View.inflate(mContext, R.layout.conversation_item_audio_receive, null);
                        }
                        viewStubReceive.addView(audioSend);
                        //赋值
                        final LinearLayout llContent = audioSend.findViewById(R.id.audioContentLayout);
                        final TextView time = audioSend.findViewById(R.id.durationTextView);
                        final ImageView imageAudio = audioSend.findViewById(R.id.audioImageView);
                        final View imagePlaySignForset = audioSend.findViewById(R.id.playStatusIndicator);
                        //按语音时长设置语音条宽度
                        int sW = TextUtils.isEmpty(myMessageReceive.content.duration) ? 0 : UIUtils.getDisplayWidth(mContext) / 4 / 60 * Integer.parseInt(myMessageReceive.content.duration);
                        ViewGroup.LayoutParams layoutParams = llContent.getLayoutParams();
                        layoutParams.width = UIUtils.dip2Px(65) + UIUtils.dip2Px(sW);
                        llContent.setLayoutParams(layoutParams);
                        //接收的语音未播放时显示红点
                        if (item.getMyMessage().message.direction == MessageDirection.Receive) {
                            // The indicator stays visible until the status becomes Played, which
                            // playAudioMessage sets both on the Message and through
                            // ChatManager.setMediaMessagePlayed.
                            if (item.getMyMessage().message.status != MessageStatus.Played) {
                                imagePlaySignForset.setVisibility(View.VISIBLE);
                            } else {
                                imagePlaySignForset.setVisibility(View.GONE);
                            }
                        }

                        if (!TextUtils.isEmpty(myMessageReceive.content.duration)) {
                            if (Integer.parseInt(myMessageReceive.content.duration) > 60) {
                                time.setText("60''");
                            } else {
                                time.setText(myMessageReceive.content.duration + "''");
                            }
                        } else {
                            time.setText(myMessageReceive.content.duration + "''");
                        }
                        if (item.getMyMessage().isPlaying) {
                            AnimationDrawable drawable = (AnimationDrawable) imageAudio.getBackground();
                            if (!drawable.isRunning()) {
                                drawable.start();
                            }
                        } else {
                            imageAudio.setBackground(null);
                            if (item.getMyMessage().message.direction == MessageDirection.Send) {
                                imageAudio.setBackgroundResource(R.drawable.audio_animation_right_list);
                            } else {
                                // Dark mode has its own left-facing animation; the right-facing
                                // one has no dark variant.
                                if (isBlack) {
                                    imageAudio.setBackgroundResource(R.drawable.audio_animation_left_list_black);
                                } else {
                                    imageAudio.setBackgroundResource(R.drawable.audio_animation_left_list);
                                }
                            }
                        }
                        // Starts playback automatically after a completed download, as in sent
                        // rows.
                        if (item.getMyMessage().progress == 100) {
                            item.getMyMessage().progress = 0;   // 重置进度，防止复用item的时候重复播放
                            final ConversationConViewAdapter viewHolder = this;
                            imageAudio.post(() -> viewHolder.playAudioMessage(item));
                        }
                        //长按监听
                        llContent.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                AudioPlayManager.getInstance().stopPlay(); // 停止语音播放
                                longClickDialog(item, builderReceive, viewStubReceive);
                                return true;
                            }
                        });
                        //点击播放语音
                        llContent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final File mediaFile = mediaMessageContentFile(item.getMyMessage());
                                if (mediaFile != null) {
                                    if (!mediaFile.exists()) {
                                        if (!item.getMyMessage().isDownloading) {
                                            loadFile(item, mediaFile);
                                        }
                                    } else {
                                        playAudioMessage(item);
                                    }
                                }
                            }
                        });

                    } else if (myMessageReceive.content.messageContentType == 1004) {//文件消息
                        //移除所有消息
                        viewStubReceive.removeAllViews();
                        // Received files reuse the send file layouts along with the same open,
                        // download and cancel behaviour.
                        View audioSend;
                        if (isBlack) {
                            audioSend = View.inflate(mContext, R.layout.conversation_item_file_send_black, null);
                        } else {
                            audioSend = View.inflate(mContext, R.layout.conversation_item_file_send, null);
                        }
                        viewStubReceive.addView(audioSend);
                        //赋值
                        ImageView imageView = audioSend.findViewById(R.id.imageView);
                        TextView textTitle = audioSend.findViewById(R.id.textTitle);
                        TextView textLong = audioSend.findViewById(R.id.textLong);
                        ImageView imageDelete = audioSend.findViewById(R.id.imageDelete);
                        View rl_load = audioSend.findViewById(R.id.viewLoad);
                        ProgressBar progressBar = audioSend.findViewById(R.id.progress_bar);
                        textTitle.setText(myMessageReceive.content.name);
                        textLong.setText(FileUtils.byte2FitMemorySize(myMessageReceive.content.size, 2));
                        //设置图片
                        setFileImage(imageView, myMessageReceive.content.name);
                        rl_load.setVisibility(item.getMyMessage().isDownloading ? View.VISIBLE : View.GONE);
                        progressBar.setProgress(item.getMyMessage().progress);
                        //取消下载
                        imageDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (canceller != null) {
                                    if (!canceller.isCancelled()) {
                                        canceller.cancel();
                                    }
                                }
                            }
                        });
                        //长按监听
                        audioSend.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                longClickDialog(item, builderReceive, viewStubReceive);
                                return true;
                            }
                        });
                        audioSend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (item.getMyMessage().isDownloading) {
                                    return;
                                }
                                final File mediaFile = mediaMessageContentFile(item.getMyMessage());
                                if (mediaFile != null) {
                                    if (mediaFile.exists()) {
                                        Intent viewIntent = FileUtils.getViewIntent(mContext, mediaFile);
                                        if (viewIntent.resolveActivity(mContext.getPackageManager()) == null) {
                                            Toast.makeText(mContext, "找不到能打开此文件的应用", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        conversationFragment.startActivity(viewIntent);
                                    } else {
                                        loadFile(item, mediaFile);
                                    }
                                    if (!TextUtils.isEmpty(myMessageReceive.content.fileId)) {
                                        relationFile(myMessageReceive.content.fileId);
                                    }
                                }
                            }
                        });

                    } else if (myMessageReceive.content.messageContentType == 1006) {//小视频
                        //移除所有消息
                        viewStubReceive.removeAllViews();

                        // Received video matches the sent video branch: duration formatting,
                        // download overlay, thumbnail sizing and tap handling are the same.
                        View audioSend = View.inflate(mContext, R.layout.conversation_item_video_receive, null);
                        viewStubReceive.addView(audioSend);
                        //赋值
                        BubbleImageView imageView = audioSend.findViewById(R.id.imageView);
                        ImageView imagePlay = audioSend.findViewById(R.id.playImageView);
                        ImageView imageDelete = audioSend.findViewById(R.id.deleteImageView);
                        CircularProgressBar progressBar = audioSend.findViewById(R.id.cpbLoading);
                        TextView textTime = audioSend.findViewById(R.id.textTime);
                        imageView.showShadow(true);
                        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
                        format.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                        if (!TextUtils.isEmpty(myMessageReceive.content.duration)) {
                            LogUtils.getConfig().setBorderSwitch(false);
                            textTime.setText(format.format(Long.parseLong(myMessageReceive.content.duration) * 1000));
                        } else {
                            textTime.setText("00:00");
                        }

                        if (item.getMyMessage().isDownloading) {
                            progressBar.setVisibility(View.VISIBLE);
                            imageDelete.setVisibility(View.VISIBLE);
                            imagePlay.setVisibility(View.GONE);
                            progressBar.setProgress(item.getMyMessage().progress);
                        } else {
                            imageDelete.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            imagePlay.setVisibility(View.VISIBLE);
                            progressBar.setProgress(0);
                        }

                        if ("1".equals(myMessageReceive.content.isCloudMessage) && !TextUtils.isEmpty(myMessageReceive.content.imgaeString)) {
                            byte[] decodedString = Base64.decode(myMessageReceive.content.imgaeString, Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            if (decodedByte != null) {
                                imageView.getLayoutParams().width = UIUtils.dip2Px(120);
                                int height = UIUtils.dip2Px(120) * decodedByte.getHeight() / decodedByte.getWidth();
                                imageView.getLayoutParams().height = Math.min(height, UIUtils.dip2Px(120) * 3);
                            } else {
                                imageView.getLayoutParams().width = UIUtils.dip2Px(120);
                                int height = UIUtils.dip2Px(120) * myMessageReceive.content.height / myMessageReceive.content.width;
                                imageView.getLayoutParams().height = Math.min(height, UIUtils.dip2Px(120) * 3);
                            }
                            imageView.setImageBitmap(decodedByte);
                        } else if (myMessageReceive.content.thumbnailBytes != null && myMessageReceive.content.thumbnailBytes.length > 0) {
                            Bitmap thumbnailsBitmap = BitmapFactory.decodeByteArray(myMessageReceive.content.thumbnailBytes, 0, myMessageReceive.content.thumbnailBytes.length);
                            imageView.getLayoutParams().width = UIUtils.dip2Px(120);
                            int height = UIUtils.dip2Px(120) * thumbnailsBitmap.getHeight() / thumbnailsBitmap.getWidth();
                            imageView.getLayoutParams().height = Math.min(height, UIUtils.dip2Px(120) * 3);
                            imageView.setImageBitmap(thumbnailsBitmap);
                        } else {
                            int width = myMessageReceive.content.thumbnailWidth != 0 ? myMessageReceive.content.thumbnailWidth : 120;
                            int height = myMessageReceive.content.thumbnailHeight != 0 ? myMessageReceive.content.thumbnailHeight : 120;
                            imageView.getLayoutParams().width = UIUtils.dip2Px(Math.min(width, 120));
                            imageView.getLayoutParams().height = UIUtils.dip2Px(Math.min(height, 120));
                            Glide.with(mContext).asBitmap().centerCrop().placeholder(R.mipmap.icon_loading).load(myMessageReceive.content.remoteUrl).into(imageView); //显示图片，缓存到内存
                        }
                        //取消下载
                        imageDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (canceller != null) {
                                    if (!canceller.isCancelled()) {
                                        canceller.cancel();
                                    }
                                }
                            }
                        });
                        //长按监听
                        audioSend.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                longClickDialog(item, builderReceive, viewStubReceive);
                                return true;
                            }
                        });
                        audioSend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                File mediaFile;
                                final String localPath = myMessageReceive.content.localPath;
                                if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
                                    PictureSelector.create(conversationFragment.getActivity())
                                            .externalPictureVideo(localPath);
                                } else {
                                    if (item.getMyMessage().isDownloading) {
                                        return;
                                    }
                                    mediaFile = mediaMessageContentFile(item.getMyMessage());
                                    if (mediaFile != null) {
                                        if (mediaFile.exists()) {
                                            PictureSelector.create(conversationFragment.getActivity())
                                                    .externalPictureVideo(mediaFile.getPath());
                                        } else {
                                            loadFile(item, mediaFile);
                                        }
                                    }
                                }
                                if (!TextUtils.isEmpty(myMessageReceive.content.fileId)) {
                                    relationFile(myMessageReceive.content.fileId);
                                }
                            }
                        });

                    }
                }
                break;
            }
            case 2: {
                final Message notificationMessage = item.getMyMessage().message;

                if (notificationMessage.conversation.line == 40) {
                    // These notices hide the time label and clear the content, then return, so
                    // setMessageTime below cannot show the time again.
                    if (notificationMessage.content instanceof QuitGroupNotificationContent || notificationMessage.content instanceof AddGroupMemberNotificationContent) {
                        holder.setGone(R.id.timeTextView, false);
                        ((LinearLayout) holder.getView(R.id.contentViewStub)).removeAllViews();
                        return;
                    }
                }

                setMessageTime(holder.getView(R.id.timeTextView), notificationMessage, holder.getAdapterPosition());

                LinearLayout contentLayout = holder.getView(R.id.contentViewStub);
                final MyMessage myMessage = ConvertMessageUtils.convert(notificationMessage);
                // Recall notice: the text depends on who recalled, and the re-edit link appears
                // only for one's own recalls.
                if (notificationMessage.content instanceof RecallMessageContent) {//撤回消息
                    contentLayout.removeAllViews();
                    View viewText;
                    if (isBlack) {
                        viewText = View.inflate(mContext, R.layout.conversation_item_recall_notification_black, null);
                    } else {
                        viewText = View.inflate(mContext, R.layout.conversation_item_recall_notification, null);
                    }
                    contentLayout.addView(viewText);
                    //赋值
                    final TextView textContent = viewText.findViewById(R.id.notificationTextView);
                    TextView textRe = viewText.findViewById(R.id.reeditTextView);
                    // When the operator is the current user, re-edit is offered only if the
                    // original content type is 1 and the original message was sent no more than
                    // five minutes before bind time. Example: sent 3 minutes ago gives 3 and the
                    // link shows; 6 minutes gives 6 and it is hidden. The check runs only on bind,
                    // so the link stays until the row is bound again.
                    if (myMessage.content.operatorId.equals(ChatManager.Instance().getUserId())) {
                        textContent.setText("你撤回了一条消息");
                        if (myMessage.content.originalContentType == 1) {
                            if (Math.abs(TimeUtils.getTimeSpanByNow(myMessage.content.originalMessageTimestamp, TimeConstants.MIN)) > 5) {
                                textRe.setVisibility(View.GONE);
                            } else {
                                textRe.setVisibility(View.VISIBLE);
                            }
                        } else {
                            textRe.setVisibility(View.GONE);
                        }
                    } else {
                        textRe.setVisibility(View.GONE);
                        if (notificationMessage.conversation.line == 40) {
                            GetInfo.getGroupInfo(notificationMessage.conversation.target, new GetInfo.InterGroupInfo() {
                                @Override
                                public void onSuccess(GroupInfo groupInfo) {
                                    textContent.setText(groupInfo.name + " 撤回了一条消息");
                                }

                                @Override
                                public void onFail() {

                                }
                            });
                        } else {
                            textContent.setText(ChatManager.Instance().getUserInfo(myMessage.content.operatorId, true).displayName + " 撤回了一条消息");
                        }
                    }
                    // Re-edit passes originalSearchableContent to the fragment; the hint toast
                    // shows once, guarded by the FIRST_Re_edit preference.
                    textRe.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            conversationFragment.reEdit(myMessage.content.originalSearchableContent);
                            if (SPUtils.getInstance().getBoolean("FIRST_Re_edit", true)) {
                                ToastUtils.showShort("可以重新编辑发送5分钟内的消息");
                                SPUtils.getInstance().put("FIRST_Re_edit", false);
                            }
                        }
                    });
                    //------------------------- 通知 ---------------------------
                } else {
                    contentLayout.removeAllViews();
                    View viewText;
                    if (isBlack) {
                        viewText = View.inflate(mContext, R.layout.conversation_item_notification_black, null);
                    } else {
                        viewText = View.inflate(mContext, R.layout.conversation_item_notification, null);
                    }
                    contentLayout.addView(viewText);
                    //赋值
                    TextView textContent = viewText.findViewById(R.id.notificationTextView);
                    // Any other notification shows the digest text of the converted message.
                    textContent.setText(myMessage.digest);
                }

                break;
            }
        }
    }

    /**
     * Chooses the popup by row type: sent rows use ChatShadowPopupView shifted left by send_w,
     * received rows use ChatShadowPopupViewReceive shifted right by the same amount, and both
     * anchor at the content container with no dimmed background. Notification rows never call
     * this.
     */
    private void longClickDialog(MultipleItem item, XPopup.Builder builder, View viewStub) {
        //除去边距，和人名和头像
        if (item.getItemType() == 0) {
            ChatShadowPopupView chatShadowPopupView = new ChatShadowPopupView(mContext, item);
            builder.atView(viewStub)
                    .hasShadowBg(false)
                    .offsetX(-mContext.getResources().getDimensionPixelOffset(R.dimen.send_w))
                    .asCustom(chatShadowPopupView)
                    .show();
        } else {
            ChatShadowPopupViewReceive chatShadowPopupViewReceive = new ChatShadowPopupViewReceive(mContext, item);
            builder.atView(viewStub)
                    .hasShadowBg(false)
                    .offsetX(mContext.getResources().getDimensionPixelOffset(R.dimen.send_w))
                    .asCustom(chatShadowPopupViewReceive)
                    .show();
        }
    }

    /**
     * Shows the time label for the first position, and otherwise only when this message's
     * serverTime exceeds the previous list item's by more than five minutes. Example: previous
     * 600000 ms and current 960001 ms is 360001 ms later, so the label is shown; current 840000 is
     * only 240000 later, so it is hidden.
     */
    protected void setMessageTime(TextView textView, Message fMessage, int pos) {

        // Without the data list no label is touched, so a recycled label keeps its previous state.
        if (data == null) {
            return;
        }
        long fServerTime = fMessage.serverTime;

        if (pos > 0) {
            long sServerTime = data.get(pos - 1).getMyMessage().message.serverTime;
            //与上一条消息间隔超过5分钟才显示时间
            if ((fServerTime - sServerTime) > 5 * 60000) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(TimeStringUtils.getMsgTime(fServerTime));
            } else {
                textView.setVisibility(View.GONE);
            }
        } else {
            // A position of zero or below has no predecessor to compare with, so the time is
            // shown.
            textView.setVisibility(View.VISIBLE);
            textView.setText(TimeStringUtils.getMsgTime(fServerTime));
        }
    }

    /**
     * Scans linearly for the first item with the given messageId, returning -1 when there is no
     * list or no match.
     */
    public int getMessagePosition(long messageId) {
        if (data == null) {
            return -1;
        }
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getMyMessage().message.messageId == messageId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 播放语音消息
     */
    private void playAudioMessage(MultipleItem message) {
        // Only custom content can play; anything else returns at once.
        UiMessage uiMessage = message.getMyMessage();
        if (uiMessage == null || !(uiMessage.message.content instanceof PanCustomizeMessageContent)) {

            return;
        }

        // Tapping the message that is already playing stops it and clears the reference instead of
        // restarting it.
        if (toPlayAudioMessage != null && toPlayAudioMessage.equals(uiMessage.message)) {
            // 停止播放
            AudioPlayManager.getInstance().stopPlay();
            toPlayAudioMessage = null;
            return;
        }

        toPlayAudioMessage = uiMessage.message;

        // 标记为已播放
        if (uiMessage.message.direction == MessageDirection.Receive
                && uiMessage.message.status != MessageStatus.Played) {
            // Received clips are marked Played on the in-memory Message and through ChatManager
            // before playing, which hides the unplayed marker on the next bind.
            uiMessage.message.status = MessageStatus.Played;
            ChatManager.Instance().setMediaMessagePlayed(uiMessage.message.messageId);
        }
        final File mediaFile = mediaMessageContentFile(uiMessage);
        if (mediaFile == null) return;

        // Playback needs the file on disk; a missing file is only logged here, because downloads
        // are started from the tap handlers.
        if (mediaFile.exists()) {
            playAudio(message, mediaFile);
        } else {
            Log.e("ConversationViewHolder", "audio not exist");
        }

    }

    /**
     * Works out where a media file lives: a non-empty localPath wins as it is; otherwise file,
     * audio and video content map to a name built from messageUid in their configured save folder.
     * Other types and non-custom content give null.
     */
    public File mediaMessageContentFile(UiMessage uiMessage) {
        MyMessage myMessage = ConvertMessageUtils.convert(uiMessage.message);
        if (!(uiMessage.message.content instanceof PanCustomizeMessageContent)) {
            return null;
        }
        PanCustomizeMessageContent content = (PanCustomizeMessageContent) uiMessage.message.content;
        // A stored localPath is returned even if that file no longer exists; callers check
        // exists() themselves.
        if (!TextUtils.isEmpty(content.localPath)) {
            return new File(content.localPath);
        }

        String saveDir;
        String fileName;

        switch (myMessage.content.messageContentType) {
            case 1004:
                // Example: messageUid 42 with name report.pdf gives 42-report.pdf in
                // FILE_SAVE_DIR; audio gives 42.mp3 and video 42.mp4 in their own folders.
                fileName = uiMessage.message.messageUid + "-" + myMessage.content.name;
                saveDir = Config.FILE_SAVE_DIR;
                break;
            case 1003:
                fileName = uiMessage.message.messageUid + ".mp3";
                saveDir = Config.AUDIO_SAVE_DIR;
                break;
            case 1006:
                fileName = uiMessage.message.messageUid + ".mp4";
                saveDir = Config.VIDEO_SAVE_DIR;
                break;
            default:
                saveDir = null;
                fileName = null;
        }

        // Unsupported types leave both values null and end here with null.
        if (TextUtils.isEmpty(saveDir) || TextUtils.isEmpty(fileName)) {
            return null;
        }

        File destDir = new File(saveDir);
        File destFile = new File(destDir, fileName);
        // The file name includes the message's own name field, so the resolved path must stay
        // inside the save folder; a name such as ../x resolves outside it and yields null.
        if (!isInsideDir(destDir, destFile)) {
            return null;
        }
        return destFile;
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links, and requires the
     * file path to start with the folder path plus a separator. Example: folder /a/files accepts
     * /a/files/x but rejects /a/files2/x, which a bare prefix test would accept. If either path
     * cannot be resolved, the result is false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Starts playback through AudioPlayManager; each callback acts only when the reported URI
     * matches this file, updating isPlaying and asking the fragment to rebind the row.
     */
    private void playAudio(MultipleItem multipleItem, File file) {
        final UiMessage message = multipleItem.getMyMessage();
        final Uri uri = Uri.fromFile(file);
        AudioPlayManager.getInstance().startPlay(mContext, uri, new IAudioPlayListener() {
            @Override
            public void onStart(Uri playingUri) {
                if (uri.equals(playingUri)) {
                    message.isPlaying = true;
                    // updateMessage with the item type lets the fragment rebind this row, where
                    // isPlaying starts the frame animation.
                    conversationFragment.updateMessage(message, multipleItem.getItemType());
                }
            }

            @Override
            public void onStop(Uri playingUri) {
                if (uri.equals(playingUri)) {
                    message.isPlaying = false;
                    // Stop and completion both clear toPlayAudioMessage, so the next tap on any
                    // message starts playback afresh.
                    toPlayAudioMessage = null;
                    conversationFragment.updateMessage(message, multipleItem.getItemType());
                }
            }

            @Override
            public void onComplete(Uri playingUri) {
                if (uri.equals(playingUri)) {
                    message.isPlaying = false;
                    toPlayAudioMessage = null;
                    conversationFragment.updateMessage(message, multipleItem.getItemType());
                }
            }
        });
    }

    /**
     * Downloads remoteUrl into the target's folder under the target name plus .tmp and renames it
     * when finished, so the target file exists only after a complete download; the tap handlers
     * rely on that existence check to choose between playing or opening and downloading. Every
     * callback updates the UiMessage flags and asks the fragment to rebind the item.
     */
    private void loadFile(MultipleItem multipleItem, File mediaFile) {
        final UiMessage message = multipleItem.getMyMessage();
        MyMessage myMessage = ConvertMessageUtils.convert(message.message);
        // The returned canceller replaces any earlier handle, so only this newest download can
        // then be cancelled from the UI or from onDestroy.
        canceller = Kalle.Download.get(myMessage.content.remoteUrl)
                .directory(mediaFile.getParent()).fileName(mediaFile.getName() + ".tmp")
                .onProgress(new Download.ProgressBar() {
                    @Override
                    public void onProgress(int progress, long byteCount, long speed) {
                        // Each progress report stores the percentage and marks the message as
                        // downloading, then rebinds the row so the progress bars move.
                        message.isDownloading = true;
                        message.progress = progress;
                        conversationFragment.updateMessage(message, multipleItem.getItemType());
                    }
                })
                .perform(new Callback() {
                    @Override
                    public void onStart() {
                        // onStart shows the overlay at 0 percent before any bytes arrive.
                        message.isDownloading = true;
                        message.progress = 0;
                        conversationFragment.updateMessage(message, multipleItem.getItemType());
                    }

                    @Override
                    public void onFinish(String path) {
                        // Renaming the .tmp file to the final name is what makes the file visible
                        // to the exists() checks in the tap handlers.
                        new File(path).renameTo(mediaFile);
                        message.isDownloading = false;
                        // A progress of 100 is the signal the audio branches of convert use to
                        // start playback once, after which they reset it to 0.
                        message.progress = 100;
                        conversationFragment.updateMessage(message, multipleItem.getItemType());
                    }

                    @Override
                    public void onException(Exception e) {
                        // Failure and cancellation reset progress to 0 and clear isDownloading, so
                        // the next tap starts a new download.
                        message.isDownloading = false;
                        message.progress = 0;
                        conversationFragment.updateMessage(message, multipleItem.getItemType());
                    }

                    @Override
                    public void onCancel() {
                        message.isDownloading = false;
                        message.progress = 0;
                        conversationFragment.updateMessage(message, multipleItem.getItemType());
                    }

                    @Override
                    public void onEnd() {
                        // onEnd clears isDownloading again without touching progress, so a 100 set
                        // by onFinish survives.
                        message.isDownloading = false;
                        conversationFragment.updateMessage(message, multipleItem.getItemType());
                    }
                });
    }

    /**
     * Picks the icon by substring, testing in the order written, so the first match wins. Example:
     * report.docx matches .doc, sheet.xlsx matches .xls, and archive.pdf.zip matches .pdf before
     * .zip is reached. A null name throws.
     */
    private void setFileImage(ImageView imageView, String name) {
        if (name.contains(".doc") || name.contains(".docx")) {
            imageView.setImageResource(R.mipmap.icon_file_doc);
        } else if (name.contains(".pdf")) {
            imageView.setImageResource(R.mipmap.icon_file_pdf);
        } else if (name.contains(".ppt") || name.contains(".pptx")) {
            imageView.setImageResource(R.mipmap.icon_file_ppt);
        } else if (name.contains(".xls") || name.contains(".xlsx")) {
            imageView.setImageResource(R.mipmap.icon_file_xls);
        } else if (name.contains(".zip") || name.contains(".rar")) {
            imageView.setImageResource(R.mipmap.icon_file_zip);
        } else if (name.contains(".jpg") || name.contains(".jpeg") || name.contains(".png")) {
            imageView.setImageResource(R.mipmap.icon_file_img);
        } else if (name.contains(".txt")) {
            imageView.setImageResource(R.mipmap.icon_file_txt);
        } else if (name.contains(".xml")) {
            imageView.setImageResource(R.mipmap.icon_file_xml);
        } else if (name.contains(".json")) {
            imageView.setImageResource(R.mipmap.icon_file_json);
        } else {
            // Names matching none of the listed extensions get the generic file icon.
            imageView.setImageResource(R.mipmap.icon_file_qita);
        }
    }


    /**
     * 设置文本消息，@的人名可点击
     */
    private void setAtText(TextView textContent, MyMessage myMessage) {
        //有@消息
        String text = myMessage.content.content;
        // Without customContent the plain text is shown; with it, mention entries are parsed from
        // customContent and the visible text is rebuilt piece by piece, each @name becoming a blue
        // clickable span.
        if (!TextUtils.isEmpty(myMessage.content.customContent)) {
            SpanUtils spanUtils = SpanUtils.with(textContent);
            //@内容用中括号存储
            List<String> atList = MyTools.extractMessageByRegular(myMessage.content.customContent);
            // Each entry, with single quotes removed, is split on commas and needs more than three
            // parts: part 2 carries userId= and part 3 userName=. Example:
            // a,b,userId=u1,userName=Tom yields uid u1 and name @Tom; entries with three or fewer
            // parts are skipped.
            for (int i = 0; i < atList.size(); i++) {
                String s = atList.get(i).replace("'", "");
                String[] xx = s.split(",");
                if (xx.length > 3) {
                    // Indexing [1] requires both keys to be present; a part without its key splits
                    // into one element, and the lookup throws.
                    final String uid = xx[2].split("userId=")[1];
                    String name = "@" + xx[3].split("userName=")[1];
                    // A name not found in the remaining text is skipped. Otherwise the text is
                    // split on the literal name, the piece before it is appended as plain text and
                    // the name as a span. Example: "hi @Tom bye" appends "hi " and then @Tom, and
                    // the remaining text becomes " bye".
                    if (text.contains(name)) {
                        String[] split = text.split(Pattern.quote(name));
                        if (split.length > 0) {
                            spanUtils.append(split[0])
                                    .append(name)
                                    .setClickSpan(
                                            ColorTools.getColor(mContext, R.color.color_569DF5),
                                            false,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View widget) {
                                                    // Taps post the uid under clickPortrait, except for
                                                    // the @all mention, which posts nothing.
                                                    if (!"@all".equals(uid)) {
                                                        EventBus.getDefault().post(uid, "clickPortrait");
                                                    }
                                                }
                                            });

                            // The consumed prefix and name are cut from the front of the text, so
                            // the next entry searches only what follows; the trailing piece is
                            // appended only after the last entry.
                            text = text.replaceFirst(Pattern.quote(split[0] + name), "");
                            if (i == atList.size() - 1) {
                                if (split.length > 1) {
                                    spanUtils.append(split[1]);
                                }
                            }
                        } else {
                            // When the text consists only of the name, split returns an empty
                            // array, so only the name span is added. Example: "@Tom" split on
                            // "@Tom" has length 0.
                            spanUtils.append(name).setClickSpan(ColorTools.getColor(mContext, R.color.color_569DF5), false, new View.OnClickListener() {
                                @Override
                                public void onClick(View widget) {
                                    if (!"@all".equals(uid)) {
                                        EventBus.getDefault().post(uid, "clickPortrait");
                                    }
                                }
                            });
                        }

                    }
                }
            }
            // create() builds the spanned text and applies it to textContent, the view passed to
            // SpanUtils.with.
            spanUtils.create();
        } else {
            textContent.setText(myMessage.content.content);
        }
        // If nothing was appended, for instance because no entry matched, the plain content is set
        // so the bubble falls back to the raw text.
        if (TextUtils.isEmpty(textContent.getText())) {
            textContent.setText(myMessage.content.content);
        }
    }

    /**
     * 使用正则处理数据后，在进行分割
     */
    private void setAt(String content, String customContent, TextView textContent) {
        List<String> atList = MyTools.extractMessageByRegular(customContent);
        SpanUtils spanUtils = SpanUtils.with(textContent);

        if (atList.size() > 0) {
            LogUtils.e(atList);
            for (int i = 0; i < atList.size(); i++) {
                if (atList.get(i).contains("userId=") && atList.get(i).contains("userName=")) {
                    String s = atList.get(i).replace("'", "");
                    String[] xx = s.split(",");
                    if (xx.length > 3) {
                        final String uid = xx[2].split("userId=")[1];
                        String name = "@" + xx[3].split("userName=")[1];
                        if (content.contains(name)) {
                            String[] split = content.split(name);
                            if (split.length > 0) {
                                spanUtils.append(split[0])
                                        .append(name)
                                        .setClickSpan(
                                                ColorTools.getColor(mContext, R.color.color_569DF5),
                                                false,
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View widget) {
                                                        if (!"@all".equals(uid)) {
                                                            EventBus.getDefault().post(uid, "clickPortrait");
                                                        }
                                                    }
                                                });

                                content = content.replace(split[0] + name, "");
                                if (i == atList.size() - 1) {
                                    if (split.length > 1) {
                                        spanUtils.append(split[1]);
                                    }
                                }
                            } else {
                                spanUtils.append(name).setClickSpan(ColorTools.getColor(mContext, R.color.color_569DF5), false, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View widget) {
                                        if (!"@all".equals(uid)) {
                                            EventBus.getDefault().post(uid, "clickPortrait");
                                        }
                                    }
                                });
                            }
                        }
                    }
                } else if (atList.get(i).contains("mUrl=")) {
                    final String link = atList.get(i).split("mUrl=")[1];
                    if (content.contains(link)) {
                        String[] split = content.split(link);
                        spanUtils.append(split[0])
                                .append(link)
                                .setClickSpan(
                                        ColorTools.getColor(mContext, R.color.color_569DF5),
                                        false,
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View widget) {
                                                LogUtils.e(link);
                                                EventBus.getDefault().post(link, "didSelectUrl");
                                            }
                                        });
                        content = content.replace(split[0] + link, "");
                        if (i == atList.size() - 1) {
                            if (split.length > 1) {
                                spanUtils.append(split[1]);
                            }
                        }
                    }
                } else if (content.contains(atList.get(i))) {
                    String link = atList.get(i);
                    String[] split = content.split(link);
                    spanUtils.append(split[0] + "[" + link + "]");
                    if (i == atList.size() - 1) {
                        if (split.length > 1) {
                            spanUtils.append(split[1]);
                        }
                    }
                }
            }
        } else {
            spanUtils.append(content);
        }
        spanUtils.create();
    }

    /**
     * 分割超链接
     */
    private void setTextWithLinks(MyMessage myMessage, TextView textContent) {
        String content = myMessage.content.content;
        String customContent = "";
        if (!TextUtils.isEmpty(myMessage.content.customContent)) {
            customContent = myMessage.content.customContent;
        } else {
            customContent = content;
        }
        String[] strings = MyTools.judgeString(customContent);
        StringBuilder builder = new StringBuilder();
        List<String> list = new ArrayList<>();
        for (String string : strings) {
            if (!TextUtils.isEmpty(string)) {
                list.add(string);
            }
        }
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (customContent.contains(list.get(i))) {
                    String[] split = customContent.split(list.get(i));
                    if (split.length > 0) {
                        String s = split[0] + "[" + "mUrl=" + list.get(i) + "]";
                        builder.append(s);
                        customContent = customContent.replace(split[0] + list.get(i), "");
                        if (i == list.size() - 1 && split.length > 1) {
                            builder.append(split[1]);
                        }
                    } else {
                        builder.append(list.get(i));
                    }
                }
            }
        } else {
            builder.append(customContent);
        }
        LogUtils.e(builder);
        setAt(myMessage.content.content, builder.toString(), textContent);
    }

    private void setUrlAndAt(MyMessage myMessage, TextView textContent) {
        String customContent = myMessage.content.customContent;
        String content = myMessage.content.content;
        List<UrlAndAt> urlAndAtList = new ArrayList<>();
        if (!TextUtils.isEmpty(content)) {
            for (String s : MyTools.judgeString(content)) {
                if (!TextUtils.isEmpty(s)) {
                    UrlAndAt urlAndAt = new UrlAndAt();
                    urlAndAt.setContent(s);
                    urlAndAt.setUrl(true);
                    urlAndAt.setStart(s.indexOf(content));
                    urlAndAtList.add(urlAndAt);
                }
            }
        }
        List<String> atList = MyTools.extractMessageByRegular(customContent);
        for (int i = 0; i < atList.size(); i++) {
            String s = atList.get(i).replace("'", "");
            String[] xx = s.split(",");
            if (xx.length > 3) {
                String uid = xx[2].split("userId=")[1];
                String name = "@" + xx[3].split("userName=")[1];
                UrlAndAt urlAndAt = new UrlAndAt();
                urlAndAt.setUrl(false);
                urlAndAt.setContent(name);
                urlAndAt.setUid(uid);
                urlAndAtList.add(urlAndAt);
            }
        }

        if (urlAndAtList.size() > 0) {
            for (UrlAndAt urlAndAt : urlAndAtList) {
                SpannableStringBuilder builder = new SpannableStringBuilder(urlAndAt.getContent());
                setClickableSpan(builder, urlAndAt, content);
                textContent.setText(builder);
            }
            textContent.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            textContent.setText(content);
        }

    }

    private void setClickableSpan(SpannableStringBuilder builder, UrlAndAt urlAndAt, String content) {
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);      // 去掉下划线
                ds.bgColor = 0;  // 设置背景颜色为透明
                ds.setColor(mContext.getResources().getColor(R.color.color_569DF5));        // 设置文字颜色
            }

            @Override
            public void onClick(View widget) {
                ToastUtils.showShort("点击");
            }
        };
        int start, end;
        if (urlAndAt.isUrl()) {
            start = urlAndAt.getContent().indexOf(content);
            end = start + urlAndAt.getContent().length();
        } else {
            start = urlAndAt.getContent().indexOf(content);
            end = start + urlAndAt.getContent().length();
        }
        builder.setSpan(clickable, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Reports a viewed or downloaded fileId to the file service with a POST whose authorization,
     * uid and client headers come from saved preferences; the call runs asynchronously, and only a
     * failed response is surfaced, as a toast of its failure message.
     */
    private void relationFile(String fileId) {
        Headers headers = new Headers();
        headers.add("authorization", SPUtils.getInstance().getString("token"));
        headers.add("uid", SPUtils.getInstance().getString("uid"));
        headers.add("client", "app");
        Kalle.post(Config.url("http://files.example/dropbox/file/relation"))
                .converter(new JsonConverter())
                .setHeaders(headers)
                .param("id", fileId)
                .perform(new SimpleCallback<String>() {
                    @Override
                    public void onResponse(SimpleResponse<String, String> response) {
                        if (!response.isSucceed()) {
                            ToastUtils.showShort(response.failed());
                        }
                    }
                });
    }

    /**
     * Cancels the most recent download if it is still running; earlier downloads whose handles
     * were overwritten are not reached.
     */
    public void onDestroy() {
        if (canceller != null) {
            if (!canceller.isCancelled()) {
                canceller.cancel();
            }
        }
    }
}

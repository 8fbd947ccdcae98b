/*
 * Renders a chat message list with one of three container layouts per item type: 0 for sent
 * messages, 1 for received messages and 2 for centred notifications. For each row, convert reads
 * the wrapped Message and sets the timestamp by comparing it with the previous entry in the shared
 * data list. It then fills a content ViewStub with a layout chosen by the content class and, for
 * PanCustomizeMessageContent, by its messageContentType code. Sender details come from
 * ChatManager.getUserInfo and images load through Glide. The constructor's list is kept so
 * setMessageTime and getMessagePosition can index it by position.
 */
package uni.dcloud.jwell.im.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.PanCustomizeMessageContent;
import cn.wildfirechat.message.StickerMessageContent;
import cn.wildfirechat.message.TextMessageContent;
import cn.wildfirechat.message.core.MessageStatus;
import cn.wildfirechat.message.notification.GroupAllowMemberNotificationContent;
import cn.wildfirechat.message.notification.GroupMuteMemberNotificationContent;
import cn.wildfirechat.message.notification.RecallMessageContent;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;

import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lxj.xpopup.XPopup;

import java.util.List;

import uni.dcloud.jwell.im.ConvertMessageUtils;
import uni.dcloud.jwell.im.MyMessage;
import uni.dcloud.jwell.im.R;
import uni.dcloud.jwell.im.customView.BubbleImageView;
import uni.dcloud.jwell.im.model.MultipleItem;
import uni.dcloud.jwell.im.model.UiMessage;
import uni.dcloud.jwell.im.tools.ColorTools;
import uni.dcloud.jwell.im.tools.FileUtils;
import uni.dcloud.jwell.im.tools.LoadGif;
import uni.dcloud.jwell.im.tools.TimeStringUtils;
import uni.dcloud.jwell.im.tools.UIUtils;

public class ConversationViewAdapter extends BaseMultiItemQuickAdapter<MultipleItem, BaseViewHolder> {

    /**
     * The list given to the constructor, indexed by adapter position in setMessageTime and
     * getMessagePosition; both return early when it is null.
     */
    private List<MultipleItem> data;

    public ConversationViewAdapter(List<MultipleItem> data) {
        super(data);
        this.data = data;
        // These type numbers must match what MultipleItem.getItemType returns, and they are the
        // case labels in convert's switch.
        addItemType(0, R.layout.conversation_item_message_container_send);
        addItemType(1, R.layout.conversation_item_message_container_receive);
        addItemType(2, R.layout.conversation_item_notification_containr);
    }

    @Override
    protected void convert(final BaseViewHolder holder, MultipleItem item) {
        // Each bind inflates the row's ViewStub, and a ViewStub replaces itself in its parent once
        // inflated, so a reused holder would have no stub left to inflate; keeping holders out of
        // the recycle pool avoids that.
        holder.setIsRecyclable(false);

        switch (item.getItemType()) {
            //发送
            case 0:
                Message msg = item.getMyMessage().message;
                // The adapter position picks the neighbouring item in data, which decides whether
                // the time label is shown.
                setMessageTime(holder.getView(R.id.timeTextView), msg, holder.getAdapterPosition());
                //转菊花
                holder.setGone(R.id.progressBarSend, msg.status == MessageStatus.Sending);
                // BaseViewHolder.setGone shows the view when the flag is true and removes it
                // otherwise. So the failure prompt appears only for Send_Failure and textRead only
                // for Unread or Readed; any other status hides both.
                holder.setGone(R.id.imageSendPrompt, msg.status == MessageStatus.Send_Failure);
                holder.setGone(R.id.textRead, msg.status == MessageStatus.Unread || msg.status == MessageStatus.Readed);
                // Unread and Readed share textRead; only its colour and text differ.
                if (msg.status == MessageStatus.Unread) {
                    holder.setTextColor(R.id.textRead, ColorTools.getColor(mContext, R.color.color_FF5959));
                    holder.setText(R.id.textRead, "未读");
                } else if (msg.status == MessageStatus.Readed) {
                    holder.setTextColor(R.id.textRead, ColorTools.getColor(mContext, R.color.color_B5B7BA));
                    holder.setText(R.id.textRead, "已读");
                }

                //头像设置
                UserInfo userInfo = ChatManager.Instance().getUserInfo(msg.sender, false);
                ImageView imageHeader = holder.getView(R.id.imageHeader);
                // When loading the portrait fails, header_oval_blue is drawn instead.
                Glide.with(mContext).asBitmap().load(userInfo.portrait)
                        .error(R.drawable.header_oval_blue)
                        .into(imageHeader);
                ViewStub contentStub = holder.getView(R.id.contentViewStub);
                // The converted MyMessage supplies the per-type fields read below (text, media
                // URLs, duration, size, thumbnail), while the branch tests use the raw msg.content
                // class.
                final MyMessage myMessage = ConvertMessageUtils.convert(msg);
                if (msg.content instanceof TextMessageContent) {//文本
                    // setLayoutResource must come before inflate; the inflated view takes the
                    // stub's place in the container.
                    contentStub.setLayoutResource(R.layout.conversation_item_text_send);
                    View inflate = contentStub.inflate();
                    TextView textView = inflate.findViewById(R.id.textMsg);
                    textView.setText(myMessage.content.content);
                    new XPopup.Builder(mContext).watchView(holder.itemView);
                    // Returning true marks the long press as handled, so releasing the finger does
                    // not also fire a click on the text.
                    textView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return true;
                        }
                    });
                    //表情
                } else if (msg.content instanceof StickerMessageContent) {
                    contentStub.setLayoutResource(R.layout.conversation_item_sticker_send);
                    View inflate = contentStub.inflate();
                    ImageView stickerImageView = inflate.findViewById(R.id.stickerImageView);

                    // Sent stickers load through LoadGif, while received stickers further down use
                    // Glide's asGif directly.
                    LoadGif.loadListGif(mContext, myMessage.content.remoteMediaUrl, stickerImageView);
                    //发送自定义消息
                } else if (msg.content instanceof PanCustomizeMessageContent) {
                    // Per the inline comments, the codes are 1002 image, 1003 voice, 1004 file,
                    // 1005 location and 1006 video; any other code leaves the stub uninflated, so
                    // the bubble area stays empty.
                    if (myMessage.content.messageContentType == 1002) {//图片
                        contentStub.setLayoutResource(R.layout.conversation_item_image_send);
                        View inflate = contentStub.inflate();
                        BubbleImageView imageView = inflate.findViewById(R.id.imageView);
                        // asBitmap with centerCrop fills the bubble-shaped BubbleImageView,
                        // cropping the overflow instead of letting the image stretch.
                        Glide.with(mContext).asBitmap().centerCrop()
                                .load(myMessage.content.remoteUrl)
                                .into(imageView);
                    } else if (myMessage.content.messageContentType == 1003) {//语音消息
                        contentStub.setLayoutResource(R.layout.conversation_item_audio_send);
                        View inflate = contentStub.inflate();
                        RelativeLayout audioContentLayout = inflate.findViewById(R.id.audioContentLayout);
                        TextView durationTextView = inflate.findViewById(R.id.durationTextView);
                        ImageView audioImageView = inflate.findViewById(R.id.audioImageView);
                        // The arithmetic is integer. On a 1080 px wide screen, 1080 / 3 / 60 = 6
                        // per second, so a 10 s clip gives 60, which is added as px to a 65 dp
                        // base; clips past 60 s count as 60. Both divisions truncate before the
                        // multiply. duration must parse as a decimal integer, or parseInt throws
                        // NumberFormatException.
                        int width = UIUtils.getDisplayWidth(mContext) / 3 / 60 * Math.min(60, Integer.parseInt(myMessage.content.duration));
                        ViewGroup.LayoutParams layoutParams = audioContentLayout.getLayoutParams();
                        // The final width is a fixed 65 dp converted to pixels plus the per-second
                        // pixel amount computed above, so even a zero-second clip keeps a minimum
                        // bubble.
                        layoutParams.width = UIUtils.dip2Px(65) + width;
                        audioContentLayout.setLayoutParams(layoutParams);
                        // The duration string is shown as given, followed by two apostrophes as a
                        // seconds mark.
                        durationTextView.setText(myMessage.content.duration + "''");
                        audioContentLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                    } else if (myMessage.content.messageContentType == 1004) {//文件
                        contentStub.setLayoutResource(R.layout.conversation_item_file_send);
                        View inflate = contentStub.inflate();
                        ImageView imageView = inflate.findViewById(R.id.imageView);
                        TextView textTitle = inflate.findViewById(R.id.textTitle);
                        TextView textLong = inflate.findViewById(R.id.textLong);
                        textTitle.setText(myMessage.content.name);
                        textLong.setText(FileUtils.getReadableFileSize(myMessage.content.size));
                        // TextUtils.isEmpty rejects both null and "" before contains is called,
                        // which would otherwise throw on a null typeName.
                        if (!TextUtils.isEmpty(myMessage.content.typeName)) {
                            if (myMessage.content.typeName.contains("txt")) {
                            } else if (myMessage.content.typeName.contains("doc")) {
                            }
                        }
                    } else if (myMessage.content.messageContentType == 1005) {//位置
                    } else if (myMessage.content.messageContentType == 1006) {//视频
                        // Video rows show only the thumbnail image in the bubble, not the video
                        // itself.
                        contentStub.setLayoutResource(R.layout.conversation_item_video_send);
                        View view = contentStub.inflate();
                        BubbleImageView imageView = view.findViewById(R.id.imageView);
                        Glide.with(mContext).asBitmap().centerCrop()
                                .load(myMessage.content.thumbnail)
                                .into(imageView);
                    }
                }
                break;

            //接收
            case 1:
                // Received rows use the same time-label rule as sent rows but show the sender's
                // name and no send-status indicators.
                Message message = item.getMyMessage().message;
                setMessageTime(holder.getView(R.id.timeTextView), message, holder.getAdapterPosition());
                UserInfo userInfoReceive = ChatManager.Instance().getUserInfo(message.sender, false);
                holder.setText(R.id.textName, userInfoReceive.name);
                ImageView imageHeaderReceive = holder.getView(R.id.imageHeader);
                Glide.with(mContext).asBitmap().load(userInfoReceive.portrait).into(imageHeaderReceive);
                ViewStub contentStubReceive = holder.getView(R.id.contentViewStub);
                final MyMessage myMessageReceive = ConvertMessageUtils.convert(message);
                if (message.content instanceof TextMessageContent) {//文本
                    contentStubReceive.setLayoutResource(R.layout.conversation_item_text_receive);
                    View inflate = contentStubReceive.inflate();
                    // The receive text layout names its text view textContent, where the send
                    // layout uses textMsg.
                    TextView textView = inflate.findViewById(R.id.textContent);
                    textView.setText(myMessageReceive.content.content);
                    //表情
                } else if (message.content instanceof StickerMessageContent) {
                    contentStubReceive.setLayoutResource(R.layout.conversation_item_sticker_receive);
                    View inflate = contentStubReceive.inflate();
                    ImageView stickerImageView = inflate.findViewById(R.id.stickerImageView);
                    Glide.with(mContext).asGif().load(myMessageReceive.content.remoteMediaUrl).into(stickerImageView);
                    //接收自定义消息
                } else if (message.content instanceof PanCustomizeMessageContent) {
                    if (myMessageReceive.content.messageContentType == 1002) {//图片
                        contentStubReceive.setLayoutResource(R.layout.conversation_item_image_receive);
                        View view = contentStubReceive.inflate();
                        BubbleImageView imageView = view.findViewById(R.id.imageView);
                        Glide.with(mContext).asBitmap().centerCrop()
                                .load(myMessageReceive.content.remoteUrl)
                                .into(imageView);
                    } else if (myMessageReceive.content.messageContentType == 1003) {//语音消息
                        contentStubReceive.setLayoutResource(R.layout.conversation_item_audio_receive);
                        View inflate = contentStubReceive.inflate();
                        RelativeLayout audioContentLayout = inflate.findViewById(R.id.audioContentLayout);
                        TextView durationTextView = inflate.findViewById(R.id.durationTextView);
                        ImageView audioImageView = inflate.findViewById(R.id.audioImageView);
                        // Same integer formula as the sent voice bubble: on a 720 px wide screen,
                        // 720 / 3 / 60 = 4 px per second, so a 5 s clip adds 20 px and a 90 s clip
                        // is capped at 240 px.
                        int width = UIUtils.getDisplayWidth(mContext) / 3 / 60 * Math.min(60, Integer.parseInt(myMessageReceive.content.duration));
                        ViewGroup.LayoutParams layoutParams = audioContentLayout.getLayoutParams();
                        layoutParams.width = UIUtils.dip2Px(65) + width;
                        audioContentLayout.setLayoutParams(layoutParams);
                        durationTextView.setText(myMessageReceive.content.duration + "''");
                        audioContentLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                    } else if (myMessageReceive.content.messageContentType == 1004) {//文件
                        contentStubReceive.setLayoutResource(R.layout.conversation_item_file_send);
                        View inflate = contentStubReceive.inflate();
                        ImageView imageView = inflate.findViewById(R.id.imageView);
                        TextView textTitle = inflate.findViewById(R.id.textTitle);
                        TextView textLong = inflate.findViewById(R.id.textLong);
                        textTitle.setText(myMessageReceive.content.name);
                        textLong.setText(FileUtils.getReadableFileSize(myMessageReceive.content.size));
                        if (!TextUtils.isEmpty(myMessageReceive.content.typeName)) {
                            if (myMessageReceive.content.typeName.contains("txt")) {
                            } else if (myMessageReceive.content.typeName.contains("doc")) {
                            }
                        }
                    } else if (myMessageReceive.content.messageContentType == 1005) {//位置
                    } else if (myMessageReceive.content.messageContentType == 1006) {//视频
                        contentStubReceive.setLayoutResource(R.layout.conversation_item_video_receive);
                        View view = contentStubReceive.inflate();
                        BubbleImageView imageView = view.findViewById(R.id.imageView);
                        Glide.with(mContext).asBitmap().centerCrop()
                                .load(myMessageReceive.content.thumbnail)//缩略图发送过来
                                .into(imageView);
                    }
                }
                break;

            //中间通知栏
            case 2:
                // Notification rows have no avatar or sender; only the time label and a centred
                // text are bound.
                Message notificationMessage = item.getMyMessage().message;
                setMessageTime(holder.getView(R.id.timeTextView), notificationMessage, holder.getAdapterPosition());
                ViewStub contentStubNotification = holder.getView(R.id.contentViewStub);
                final MyMessage myMessageNotification = ConvertMessageUtils.convert(notificationMessage);
                // Recall notices get their own layout with the digest text plus a re-edit view;
                // tapping that view only shows a short toast.
                if (notificationMessage.content instanceof RecallMessageContent) {
                    contentStubNotification.setLayoutResource(R.layout.conversation_item_recall_notification);
                    View inflate = contentStubNotification.inflate();
                    TextView textView = inflate.findViewById(R.id.notificationTextView);
                    textView.setText(myMessageNotification.digest);
                    TextView reeditTextView = inflate.findViewById(R.id.reeditTextView);
                    reeditTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToastUtils.showShort("测回");
                        }
                    });
                } else {
                    contentStubNotification.setLayoutResource(R.layout.conversation_item_notification);
                    View inflate = contentStubNotification.inflate();
                    TextView textView = inflate.findViewById(R.id.notificationTextView);
                    // Group mute and allow-member notifications skip setting the digest; every
                    // other notification shows myMessageNotification.digest.
                    if (notificationMessage.content instanceof GroupMuteMemberNotificationContent || notificationMessage.content instanceof GroupAllowMemberNotificationContent) {
                    } else {
                        //不是禁言消息
                        textView.setText(myMessageNotification.digest);
                    }
                }
                break;
            default:
                break;

        }

    }

    /**
     * 设置时间
     *
     * @param holder
     * @param message
     * @param position
     */
    protected void setMessageTime(TextView holder, Message message, int position) {
        //根据消息的时间显示DateView
        if (data == null) return;
        // serverTime is in milliseconds, so the 300 * 1000 threshold below is five minutes.
        long currentTime = message.serverTime;
        // The first row, or a position of 0 or less, always shows its time because there is no
        // earlier message to compare with.
        if (position > 0) {
            UiMessage preMessage = data.get(position - 1).getMyMessage();
            // Example: a previous serverTime of 10:00:00 and a current one of 10:06:00 differ by
            // 360000 ms, which exceeds 300000, so the label shows. An exact five-minute gap, or a
            // message older than its predecessor, hides it.
            if (currentTime - preMessage.message.serverTime > 300 * 1000) {
                //两条消息时间离得如果稍长，显示DateView
                holder.setVisibility(View.VISIBLE);
                holder.setText(TimeStringUtils.getMsgFormatTime(currentTime));
            } else {
                holder.setVisibility(View.GONE);
            }
        } else {
            holder.setVisibility(View.VISIBLE);
            holder.setText(TimeStringUtils.getMsgFormatTime(currentTime));
        }
    }

    /**
     * Scans data from the start and returns the index of the first item whose messageId matches.
     * It returns -1 when data is null or nothing matches.
     */
    public int getMessagePosition(long messageId) {
        if (data == null) return -1;
        for (int i = 0; i < data.size(); i++) {
            MultipleItem item = data.get(i);
            UiMessage message = item.getMyMessage();
            if (message.message.messageId == messageId) {
                return i;
            }
        }
        return -1;
    }
}

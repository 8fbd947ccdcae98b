package cn.wildfirechat.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.PersistFlag;

/**
 * Type 1004 identifies this content when payloads are decoded. These messages are stored and
 * counted. The order (JSON text) travels as one string in payload.content.
 */
@ContentTag(type = 1004, flag = PersistFlag.Persist_And_Count)
public class CustomMessageContentDingDan extends MessageContent {

    private String content;

    public CustomMessageContentDingDan() {
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        payload.content = content;
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        content = payload.content;
        mentionedType = payload.mentionedType;
        mentionedTargets = payload.mentionedTargets;
        pushContent = payload.pushContent;
        extra = payload.extra;
    }

    @Override
    public String digest(Message message) {
        return "[订单]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.content);
    }

    protected CustomMessageContentDingDan(Parcel in) {
        super(in);
        this.content = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CustomMessageContentDingDan> CREATOR = new Parcelable.Creator<CustomMessageContentDingDan>() {
        @Override
        public CustomMessageContentDingDan createFromParcel(Parcel source) {
            return new CustomMessageContentDingDan(source);
        }

        @Override
        public CustomMessageContentDingDan[] newArray(int size) {
            return new CustomMessageContentDingDan[size];
        }
    };
}

// Stand-in for the IM client SDK: base of every message content; the type number comes from @ContentTag at run time.
package cn.wildfirechat.message;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessagePayload;

public abstract class MessageContent implements Parcelable {
    // 1 = the mentionedTargets, 2 = everyone
    public int mentionedType;
    public List<String> mentionedTargets;
    public String extra;
    public String pushContent;

    public MessageContent() {
    }

    // Reads the base fields in the order writeToParcel writes them; subclasses read theirs after.
    protected MessageContent(Parcel in) {
        mentionedType = in.readInt();
        mentionedTargets = in.createStringArrayList();
        extra = in.readString();
        pushContent = in.readString();
    }

    public MessagePayload encode() {
        MessagePayload payload = new MessagePayload();
        payload.contentType = getMessageContentType();
        payload.mentionedType = mentionedType;
        payload.mentionedTargets = mentionedTargets;
        payload.extra = extra;
        payload.pushContent = pushContent;
        return payload;
    }

    public abstract void decode(MessagePayload payload);

    public abstract String digest(Message message);

    public int getMessageContentType() {
        ContentTag tag = getClass().getAnnotation(ContentTag.class);
        return tag == null ? 0 : tag.type();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mentionedType);
        dest.writeStringList(mentionedTargets);
        dest.writeString(extra);
        dest.writeString(pushContent);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

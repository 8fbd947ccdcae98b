/*
 * Media message content that carries a text string and a thumbnail byte array alongside the media
 * fields inherited from MediaMessageContent. encode copies the local path, remote URL, content,
 * mention data, push content and extra into the payload, and puts the thumbnail bytes in
 * binaryContent. decode reverses that and also takes mediaType. Across a Parcel, only content and
 * thumbnailBytes are added after the superclass data.
 */
package cn.wildfirechat.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.PersistFlag;

@ContentTag(type = 1001, flag = PersistFlag.Persist_And_Count)
public class PanCustomizeMessageContent extends MediaMessageContent {

    public String thumbnail;

    public byte[] thumbnailBytes;



    private String content;
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
    public PanCustomizeMessageContent(String content) {
        this.content = content;
    }

    public PanCustomizeMessageContent() {
    }

    @Override
    public MessagePayload encode() {
        Log.e("qwer","encode");
        MessagePayload payload = super.encode();
        payload.localMediaPath = localPath;
        payload.remoteMediaUrl = remoteUrl;
        payload.content=content;
        payload.mentionedType = mentionedType;
        payload.mentionedTargets = mentionedTargets;
        payload.binaryContent=thumbnailBytes;
        payload.pushContent = pushContent;
        payload.extra = extra;
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        content = payload.content;
        mentionedType = payload.mentionedType;
        mentionedTargets = payload.mentionedTargets;
        localPath = payload.localMediaPath;
        remoteUrl = payload.remoteMediaUrl;
        mediaType = payload.mediaType;
        thumbnailBytes = payload.binaryContent;
        pushContent = payload.pushContent;
        extra = payload.extra;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.content);
        // writeByteArray accepts null, and createByteArray in the Parcel constructor then returns
        // null, so a missing thumbnail survives the round trip.
        dest.writeByteArray(this.thumbnailBytes);
    }

    /**
     * Must read content and then the byte array, mirroring writeToParcel, after the superclass has
     * consumed its own fields.
     */
    protected PanCustomizeMessageContent(Parcel in) {
        super(in);
        this.content = in.readString();
        this.thumbnailBytes=in.createByteArray();
    }
    @Override
    public int describeContents() {
        return 0;
    }
    public static final Parcelable.Creator<PanCustomizeMessageContent> CREATOR = new Parcelable.Creator<PanCustomizeMessageContent>() {
        @Override
        public PanCustomizeMessageContent createFromParcel(Parcel source) {
            return new PanCustomizeMessageContent(source);
        }
        @Override
        public PanCustomizeMessageContent[] newArray(int size) {
            return new PanCustomizeMessageContent[size];
        }
    };

    @Override
    public String digest(Message message) {
        // An empty digest means this content contributes no summary text.
        return "";
    }
}

// Stand-in for the IM client SDK: a content that points at a media file (local path and remote url).
package cn.wildfirechat.message;

import android.os.Parcel;

import cn.wildfirechat.message.core.MessagePayload;

public abstract class MediaMessageContent extends MessageContent {
    public String localPath;
    public String remoteUrl;
    /**
     * An int here; the SDK declares mediaType as its MessageContentMediaType enum.
     */
    public int mediaType;

    public MediaMessageContent() {
    }

    protected MediaMessageContent(Parcel in) {
        super(in);
        localPath = in.readString();
        remoteUrl = in.readString();
        mediaType = in.readInt();
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        payload.localMediaPath = localPath;
        payload.remoteMediaUrl = remoteUrl;
        payload.mediaType = mediaType;
        return payload;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(localPath);
        dest.writeString(remoteUrl);
        dest.writeInt(mediaType);
    }
}

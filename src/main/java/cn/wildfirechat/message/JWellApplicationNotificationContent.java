/*
 * Message content for an application notification whose data lives in one JSON string. encode
 * sends only that string and contentType. decode keeps both and parses appUid, appLogo, appName,
 * messageContent and messageContentType out of the JSON, so setting those public fields alone does
 * not change what encode produces. The Parcel path carries the raw string and the parsed fields,
 * so a parceled copy needs no re-parsing.
 */
package cn.wildfirechat.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.PersistFlag;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tag type 1003 sets this content apart from PanCustomizeMessageContent, which uses 1001.
 */
@ContentTag(type = 1003, flag = PersistFlag.Persist_And_Count)
public class JWellApplicationNotificationContent extends MessageContent{

    // 内容 json string
    private String content;

    /**
     * Passed through unchanged from payload to payload; no method here interprets it.
     */
    private int contentType;

    // 企信application用户id
    public int appUid;

    // 企信application用户头像url
    public String appLogo;

    // 企信application用户名称
    public String appName;

    // 企信application推送的消息内容
    public String messageContent;

    public int messageContentType;

    public JWellApplicationNotificationContent() {
    }

    public JWellApplicationNotificationContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;}

    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        payload.contentType = contentType;
        payload.content = content;
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        contentType = payload.contentType;
        content = payload.content;
        // If content is malformed JSON, the exception is caught and printed. The parsed fields
        // then keep their previous values, although content has already been replaced.
        try {
            if (payload.content != null){
                JSONObject jsonObject = new JSONObject(payload.content);
                // optInt and optString fall back to 0 and an empty string when a key is missing,
                // so absent keys never throw.
                appUid = jsonObject.optInt("appUid");
                appLogo = jsonObject.optString("appLogo");
                appName = jsonObject.optString("appName");
                messageContent = jsonObject.optString("messageContent");
                messageContentType = jsonObject.optInt("messageContentType");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String digest(Message message) {
        // For appName "HR" and messageContent "Meeting at 3", this gives "[HR]:Meeting at 3".
        return "[" + appName + "]:" +messageContent ;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.content);
        dest.writeInt(this.contentType);
        dest.writeInt(this.appUid);
        dest.writeInt(this.messageContentType);
        dest.writeString(this.appLogo);
        dest.writeString(this.appName);
        dest.writeString(this.messageContent);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, after super. Reordering either
     * side shifts every later value.
     */
    protected JWellApplicationNotificationContent(Parcel in) {
        super(in);
        this.content = in.readString();
        this.contentType = in.readInt();
        this.appUid =  in.readInt();
        this.messageContentType =  in.readInt();
        this.appLogo = in.readString();
        this.appName = in.readString();
        this.messageContent = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<JWellApplicationNotificationContent> CREATOR = new Parcelable.Creator<JWellApplicationNotificationContent>() {
        @Override
        public JWellApplicationNotificationContent createFromParcel(Parcel source) {
            return new JWellApplicationNotificationContent(source);
        }

        @Override
        public JWellApplicationNotificationContent[] newArray(int size) {
            return new JWellApplicationNotificationContent[size];
        }
    };
}

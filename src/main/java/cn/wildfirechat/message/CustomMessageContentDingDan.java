package cn.wildfirechat.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.PersistFlag;

/**
 * Type 1004 identifies this content when payloads are decoded. These messages are stored and
 * counted. The order (JSON text) travels as one string in payload.content, as in CustomNotification.
 */
@ContentTag(type = 1004, flag = PersistFlag.Persist_And_Count)
public class CustomMessageContentDingDan extends CustomNotification {

    public CustomMessageContentDingDan() {
    }

    @Override
    public String digest(Message message) {
        return "[订单]";
    }

    protected CustomMessageContentDingDan(Parcel in) {
        super(in);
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

package cn.wildfirechat.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.PersistFlag;

/**
 * Type 1005 identifies this content when payloads are decoded. These messages are stored and
 * counted. The product (JSON text) travels as one string in payload.content, as in CustomNotification.
 */
@ContentTag(type = 1005, flag = PersistFlag.Persist_And_Count)
public class CustomMessageContentShangPin extends CustomNotification {

    public CustomMessageContentShangPin() {
    }

    @Override
    public String digest(Message message) {
        return "[商品]";
    }

    protected CustomMessageContentShangPin(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<CustomMessageContentShangPin> CREATOR = new Parcelable.Creator<CustomMessageContentShangPin>() {
        @Override
        public CustomMessageContentShangPin createFromParcel(Parcel source) {
            return new CustomMessageContentShangPin(source);
        }

        @Override
        public CustomMessageContentShangPin[] newArray(int size) {
            return new CustomMessageContentShangPin[size];
        }
    };
}

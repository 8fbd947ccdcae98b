// Stand-in for the IM client SDK: a conversation (type, target, line). No getType/getTarget/getLine, so that fastjson
// writes the fields that the project's MyConversation re-declares.
package cn.wildfirechat.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Lacks the SDK's equals and hashCode, so two objects with the same type, target and line still
 * compare unequal.
 */
public class Conversation implements Parcelable {
    public ConversationType type;
    public String target;
    public int line;

    public enum ConversationType {
        Single(0),
        Group(1);

        private final int value;

        ConversationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any value but 1 gives Single; the SDK has more conversation types.
         */
        public static ConversationType type(int value) {
            return value == 1 ? Group : Single;
        }
    }

    public Conversation(ConversationType type, String target) {
        this(type, target, 0);
    }

    public Conversation(ConversationType type, String target, int line) {
        this.type = type;
        this.target = target;
        this.line = line;
    }

    protected Conversation(Parcel in) {
        this.type = ConversationType.type(in.readInt());
        this.target = in.readString();
        this.line = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type == null ? 0 : type.getValue());
        dest.writeString(target);
        dest.writeInt(line);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Conversation> CREATOR = new Parcelable.Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel source) {
            return new Conversation(source);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };
}

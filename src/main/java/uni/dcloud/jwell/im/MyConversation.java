/*
 * Conversation subclass that repeats the conversation type as a plain int, along with target and
 * line, in its own public fields, which hide the inherited fields of the same names. Each
 * constructor lets the superclass initialize first and then copies the values across.
 */
package uni.dcloud.jwell.im;

import android.os.Parcel;

import cn.wildfirechat.model.Conversation;

public class MyConversation extends Conversation {
    public int type;
    public String target;
    public int line;

    public MyConversation(ConversationType conversationType, String target, int line) {
        super(conversationType, target, line);
        this.type = conversationType.getValue();
        this.target = target;
        this.line = line;
    }

    /**
     * This form leaves line at 0.
     */
    public MyConversation(ConversationType conversationType, String target) {
        super(conversationType, target);
        this.type = conversationType.getValue();
        this.target = target;

    }

    protected MyConversation(Parcel in) {
        super(in);
        this.type = super.type.getValue();
        this.target = super.target;
        this.line = super.line;

    }
}

// Stand-in for the IM client SDK: one message. Plain public fields and no bean getters, so that fastjson writes the
// fields that the project's MyMessage re-declares.
package cn.wildfirechat.message;

import cn.wildfirechat.message.core.MessageDirection;
import cn.wildfirechat.message.core.MessageStatus;
import cn.wildfirechat.model.Conversation;

public class Message {
    public long messageId;
    public Conversation conversation;
    public String sender;
    public String[] toUsers;
    public MessageContent content;
    public MessageDirection direction;
    public MessageStatus status;
    public long messageUid;
    public long serverTime;
    public String digest;

    public Message() {
    }

    public String digest() {
        return content == null ? "" : content.digest(this);
    }
}

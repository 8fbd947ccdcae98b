// Stand-in for the IM client SDK: the "typing" signal (type 91), neither stored nor counted.
package cn.wildfirechat.message;

import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.PersistFlag;

@ContentTag(type = 91, flag = PersistFlag.Transparent)
public class TypingMessageContent extends MessageContent {
    /**
     * No getter here, unlike the SDK's getTypingType, so the decoded type cannot be read.
     */
    private int typingType;

    public TypingMessageContent() {
    }

    public TypingMessageContent(int typingType) {
        this.typingType = typingType;
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        payload.content = String.valueOf(typingType);
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        try {
            typingType = Integer.parseInt(payload.content);
        } catch (NumberFormatException e) {
            typingType = 0;
        }
    }

    @Override
    public String digest(Message message) {
        return "";
    }
}

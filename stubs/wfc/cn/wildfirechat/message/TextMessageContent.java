// Stand-in for the IM client SDK: a text message (type 1); customContent travels beside the text.
package cn.wildfirechat.message;

import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.PersistFlag;

/**
 * Lacks the SDK's Parcel constructor and CREATOR, so it cannot be read back from a Parcel.
 */
@ContentTag(type = 1, flag = PersistFlag.Persist_And_Count)
public class TextMessageContent extends MessageContent {
    private String content;
    public String customContent;

    public TextMessageContent() {
    }

    public TextMessageContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        payload.searchableContent = content;
        payload.content = customContent;
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        content = payload.searchableContent;
        customContent = payload.content;
    }

    @Override
    public String digest(Message message) {
        return content;
    }
}

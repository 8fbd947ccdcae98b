// Stand-in for the IM client SDK: a sticker (type 7): its emoji text and image url.
package cn.wildfirechat.message;

import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.PersistFlag;

/**
 * A plain MessageContent here, without width or height; the SDK's sticker extends
 * MediaMessageContent.
 */
@ContentTag(type = 7, flag = PersistFlag.Persist_And_Count)
public class StickerMessageContent extends MessageContent {
    public String content;
    public String remoteMediaUrl;

    public StickerMessageContent() {
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        payload.content = content;
        payload.remoteMediaUrl = remoteMediaUrl;
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        content = payload.content;
        remoteMediaUrl = payload.remoteMediaUrl;
    }

    @Override
    public String digest(Message message) {
        return "[动画表情]";
    }
}

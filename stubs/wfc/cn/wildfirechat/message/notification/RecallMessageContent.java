// Stand-in for the IM client SDK: what a recalled message becomes (type 80); keeps who recalled it and the original.
package cn.wildfirechat.message.notification;

import com.alibaba.fastjson.JSONObject;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.PersistFlag;
import cn.wildfirechat.remote.ChatManager;

@ContentTag(type = 80, flag = PersistFlag.Persist)
public class RecallMessageContent extends NotificationMessageContent {
    private long messageUid;
    private String operatorId;
    private String originalSender;
    private int originalContentType;
    private String originalSearchableContent;
    private String originalContent;
    private String originalExtra;
    private long originalMessageTimestamp;

    public RecallMessageContent() {
    }

    public long getMessageUid() {
        return messageUid;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public String getOriginalSender() {
        return originalSender;
    }

    public int getOriginalContentType() {
        return originalContentType;
    }

    public String getOriginalSearchableContent() {
        return originalSearchableContent;
    }

    public String getOriginalContent() {
        return originalContent;
    }

    public String getOriginalExtra() {
        return originalExtra;
    }

    public long getOriginalMessageTimestamp() {
        return originalMessageTimestamp;
    }

    @Override
    public MessagePayload encode() {
        // Here every field travels in one JSON object in payload.content. The SDK's recall content
        // keeps operatorId in content and the recalled uid in binaryContent.
        MessagePayload payload = super.encode();
        JSONObject o = new JSONObject();
        o.put("messageUid", messageUid);
        o.put("operatorId", operatorId);
        o.put("originalSender", originalSender);
        o.put("originalContentType", originalContentType);
        o.put("originalSearchableContent", originalSearchableContent);
        o.put("originalContent", originalContent);
        o.put("originalExtra", originalExtra);
        o.put("originalMessageTimestamp", originalMessageTimestamp);
        payload.content = o.toJSONString();
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        JSONObject o = payload.content == null ? new JSONObject() : JSONObject.parseObject(payload.content);
        messageUid = o.getLongValue("messageUid");
        operatorId = o.getString("operatorId");
        originalSender = o.getString("originalSender");
        originalContentType = o.getIntValue("originalContentType");
        originalSearchableContent = o.getString("originalSearchableContent");
        originalContent = o.getString("originalContent");
        originalExtra = o.getString("originalExtra");
        originalMessageTimestamp = o.getLongValue("originalMessageTimestamp");
    }

    @Override
    public String formatNotification(Message message) {
        if (operatorId != null && operatorId.equals(ChatManager.Instance().getUserId())) {
            return "你撤回了一条消息";
        }
        return ChatManager.Instance().getUserDisplayName(operatorId) + " 撤回了一条消息";
    }
}

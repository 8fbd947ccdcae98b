// Stand-in for the IM client SDK: a contact card (type 10).
package cn.wildfirechat.message;

import com.alibaba.fastjson.JSONObject;

import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.PersistFlag;

@ContentTag(type = 10, flag = PersistFlag.Persist_And_Count)
public class CardMessageContent extends MessageContent {
    private int type;
    private String target;
    private String displayName;
    private String portrait;

    public CardMessageContent() {
    }

    public CardMessageContent(int type, String target, String name, String portrait) {
        this.type = type;
        this.target = target;
        this.displayName = name;
        this.portrait = portrait;
    }

    public String getTarget() {
        return target;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPortrait() {
        return portrait;
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        payload.searchableContent = displayName;
        JSONObject o = new JSONObject();
        o.put("type", type);
        o.put("target", target);
        o.put("name", displayName);
        o.put("portrait", portrait);
        payload.content = o.toJSONString();
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        JSONObject o = payload.content == null ? new JSONObject() : JSONObject.parseObject(payload.content);
        type = o.getIntValue("type");
        target = o.getString("target");
        displayName = o.getString("name");
        portrait = o.getString("portrait");
    }

    @Override
    public String digest(Message message) {
        return "[个人名片]" + displayName;
    }
}

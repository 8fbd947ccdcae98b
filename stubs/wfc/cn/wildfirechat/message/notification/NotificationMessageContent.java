// Stand-in for the IM client SDK: base of the notification contents. The public fields that a subclass declares travel
// as one JSON object in payload.content; fromSelf is set by the SDK when the current user sent it.
package cn.wildfirechat.message.notification;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.remote.ChatManager;

public abstract class NotificationMessageContent extends MessageContent {
    public boolean fromSelf;

    public abstract String formatNotification(Message message);

    @Override
    public String digest(Message message) {
        return formatNotification(message);
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        JSONObject o = new JSONObject();
        try {
            for (Field f : ownFields()) {
                // The JSON keys here are the Java field names, such as groupId. The SDK's
                // notification contents each write their own short keys, so the two formats do not
                // match.
                o.put(f.getName(), f.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        payload.content = o.toJSONString();
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        JSONObject o = payload.content == null ? new JSONObject() : JSONObject.parseObject(payload.content);
        try {
            for (Field f : ownFields()) {
                if (o.containsKey(f.getName()) && o.get(f.getName()) != null) {
                    f.set(this, o.getObject(f.getName(), f.getGenericType()));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private java.util.List<Field> ownFields() {
        java.util.List<Field> fields = new java.util.ArrayList<>();
        for (Field f : getClass().getFields()) {
            Class<?> c = f.getDeclaringClass();
            if (!Modifier.isStatic(f.getModifiers()) && c != NotificationMessageContent.class && c != MessageContent.class) {
                fields.add(f);
            }
        }
        return fields;
    }

    // "你" for the current user, else the member's name in the group.
    protected static String nameOf(String groupId, String uid) {
        if (uid != null && uid.equals(ChatManager.Instance().getUserId())) {
            return "你";
        }
        return ChatManager.Instance().getGroupMemberDisplayName(groupId, uid);
    }

    protected static String namesOf(String groupId, List<String> uids) {
        StringBuilder sb = new StringBuilder();
        if (uids != null) {
            for (String uid : uids) {
                if (sb.length() > 0) {
                    sb.append("、");
                }
                sb.append(nameOf(groupId, uid));
            }
        }
        return sb.toString();
    }
}

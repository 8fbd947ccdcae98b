// Stand-in for the IM client SDK: the whole group was muted or unmuted (type 112).
package cn.wildfirechat.message.notification;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.PersistFlag;

@ContentTag(type = 112, flag = PersistFlag.Persist)
public class GroupMuteNotificationContent extends NotificationMessageContent {
    public String groupId;
    public String operator;
    // 0 = mute off, 1 = all muted
    public int type;

    public GroupMuteNotificationContent() {
    }

    @Override
    public String formatNotification(Message message) {
        return nameOf(groupId, operator) + (type == 0 ? " 关闭了全员禁言" : " 开启了全员禁言");
    }
}

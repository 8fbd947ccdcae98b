// Stand-in for the IM client SDK: group members were muted or unmuted (type 113).
package cn.wildfirechat.message.notification;

import java.util.List;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.PersistFlag;

@ContentTag(type = 113, flag = PersistFlag.Persist)
public class GroupMuteMemberNotificationContent extends NotificationMessageContent {
    public String groupId;
    public String operator;
    // 1 = muted, 0 = mute lifted
    public int type;
    public List<String> memberIds;

    public GroupMuteMemberNotificationContent() {
    }

    @Override
    public String formatNotification(Message message) {
        return nameOf(groupId, operator) + (type == 0 ? " 解除了 " : " 禁言了 ") + namesOf(groupId, memberIds) + (type == 0 ? " 的禁言" : "");
    }
}

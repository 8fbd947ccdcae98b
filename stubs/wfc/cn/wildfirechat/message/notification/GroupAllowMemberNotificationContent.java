// Stand-in for the IM client SDK: group members were allowed to speak during a group mute, or no longer (type 114).
package cn.wildfirechat.message.notification;

import java.util.List;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.PersistFlag;

@ContentTag(type = 114, flag = PersistFlag.Persist)
public class GroupAllowMemberNotificationContent extends NotificationMessageContent {
    public String groupId;
    public String operator;
    // 1 = may speak while the group is muted, 0 = that right removed
    public int type;
    public List<String> memberIds;

    public GroupAllowMemberNotificationContent() {
    }

    @Override
    public String formatNotification(Message message) {
        return nameOf(groupId, operator) + (type == 0 ? " 取消了 " + namesOf(groupId, memberIds) + " 的发言权限" : " 允许 " + namesOf(groupId, memberIds) + " 在全员禁言时发言");
    }
}

// Stand-in for the IM client SDK: members were removed from a group (type 106).
package cn.wildfirechat.message.notification;

import java.util.List;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.PersistFlag;

@ContentTag(type = 106, flag = PersistFlag.Persist)
public class KickoffGroupMemberNotificationContent extends NotificationMessageContent {
    public String groupId;
    public String operator;
    public List<String> kickedMembers;

    public KickoffGroupMemberNotificationContent() {
    }

    @Override
    public String formatNotification(Message message) {
        return nameOf(groupId, operator) + " 把 " + namesOf(groupId, kickedMembers) + " 移出了群组";
    }
}

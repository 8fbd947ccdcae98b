// Stand-in for the IM client SDK: members were added to a group (type 105).
package cn.wildfirechat.message.notification;

import java.util.List;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.PersistFlag;

@ContentTag(type = 105, flag = PersistFlag.Persist)
public class AddGroupMemberNotificationContent extends NotificationMessageContent {
    public String groupId;
    public String invitor;
    public List<String> invitees;

    public AddGroupMemberNotificationContent() {
    }

    @Override
    public String formatNotification(Message message) {
        return nameOf(groupId, invitor) + " 邀请 " + namesOf(groupId, invitees) + " 加入了群组";
    }
}

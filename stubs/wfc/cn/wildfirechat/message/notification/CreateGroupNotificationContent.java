// Stand-in for the IM client SDK: a group was created (type 104).
package cn.wildfirechat.message.notification;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.PersistFlag;

@ContentTag(type = 104, flag = PersistFlag.Persist)
public class CreateGroupNotificationContent extends NotificationMessageContent {
    public String groupId;
    public String groupName;
    public String creator;

    public CreateGroupNotificationContent() {
    }

    @Override
    public String formatNotification(Message message) {
        return nameOf(groupId, creator) + " 创建了群组 " + groupName;
    }
}

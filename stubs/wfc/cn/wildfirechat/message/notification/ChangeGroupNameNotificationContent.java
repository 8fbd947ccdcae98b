// Stand-in for the IM client SDK: a group was renamed (type 110).
package cn.wildfirechat.message.notification;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.PersistFlag;

@ContentTag(type = 110, flag = PersistFlag.Persist)
public class ChangeGroupNameNotificationContent extends NotificationMessageContent {
    public String groupId;
    public String operator;
    public String name;

    public ChangeGroupNameNotificationContent() {
    }

    @Override
    public String formatNotification(Message message) {
        return nameOf(groupId, operator) + " 修改群名称为 " + name;
    }
}

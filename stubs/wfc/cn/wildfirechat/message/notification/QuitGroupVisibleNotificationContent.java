// Stand-in for the IM client SDK: a member left a group, shown to all (type 116).
package cn.wildfirechat.message.notification;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.PersistFlag;

@ContentTag(type = 116, flag = PersistFlag.Persist)
public class QuitGroupVisibleNotificationContent extends NotificationMessageContent {
    public String groupId;
    public String operator;

    public QuitGroupVisibleNotificationContent() {
    }

    @Override
    public String formatNotification(Message message) {
        return nameOf(groupId, operator) + " 退出了群组";
    }
}

// Stand-in for the IM client SDK: a group's portrait changed (type 111).
package cn.wildfirechat.message.notification;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.core.ContentTag;
import cn.wildfirechat.message.core.PersistFlag;

@ContentTag(type = 111, flag = PersistFlag.Persist)
public class ChangeGroupPortraitNotificationContent extends NotificationMessageContent {
    public String groupId;
    public String operator;

    public ChangeGroupPortraitNotificationContent() {
    }

    @Override
    public String formatNotification(Message message) {
        return nameOf(groupId, operator) + " 更新了群头像";
    }
}

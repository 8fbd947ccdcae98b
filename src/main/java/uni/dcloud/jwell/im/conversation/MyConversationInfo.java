package uni.dcloud.jwell.im.conversation;

import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.UnreadCount;

import uni.dcloud.jwell.im.MyMessage;

/**
 * Row model of the coordination, business and search lists: an SDK ConversationInfo copied by hand, with the
 * last message already converted and the group info looked up.
 */
public class MyConversationInfo {
    public Conversation conversation;
    public MyMessage lastMessage;
    public long timestamp;
    public String draft;
    public UnreadCount unreadCount;
    public boolean isTop;
    public boolean isSilent;
    public GroupInfo groupInfo;

    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    public MyMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(MyMessage lastMessage) {
        this.lastMessage = lastMessage;
    }
}

// Stand-in for the IM client SDK: one entry of the conversation list (a fresh object on every lookup).
package cn.wildfirechat.model;

import cn.wildfirechat.message.Message;

public class ConversationInfo {
    public Conversation conversation;
    public Message lastMessage;
    public UserInfo userInfo;
    public GroupInfo groupInfo;
    public String draft;
    public long timestamp;
    public UnreadCount unreadCount = new UnreadCount();
    public boolean isTop;
    public boolean isSilent;
}

// Stand-in for the IM client SDK: a conversation found by searchConversation.
package cn.wildfirechat.model;

public class ConversationSearchResult {
    public Conversation conversation;
    public UserInfo userInfo;
    public GroupInfo groupInfo;
}

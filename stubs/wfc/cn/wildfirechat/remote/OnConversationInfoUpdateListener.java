// Stand-in for the IM client SDK: a conversation's draft, top, silent or unread state changed.
package cn.wildfirechat.remote;

import cn.wildfirechat.model.ConversationInfo;

public interface OnConversationInfoUpdateListener {
    void onConversationDraftUpdate(ConversationInfo conversationInfo, String draft);

    void onConversationTopUpdate(ConversationInfo conversationInfo, boolean top);

    void onConversationSilentUpdate(ConversationInfo conversationInfo, boolean silent);

    void onConversationUnreadStatusClear(ConversationInfo conversationInfo);
}

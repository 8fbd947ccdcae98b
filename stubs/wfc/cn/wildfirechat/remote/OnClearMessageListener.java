// Stand-in for the IM client SDK: all messages of a conversation were cleared.
package cn.wildfirechat.remote;

import cn.wildfirechat.model.Conversation;

public interface OnClearMessageListener {
    void onClearMessage(Conversation conversation);
}

// Stand-in for the IM client SDK: a message was recalled; its content is now a RecallMessageContent.
package cn.wildfirechat.remote;

import cn.wildfirechat.message.Message;

public interface OnRecallMessageListener {
    void onRecallMessage(Message message);
}

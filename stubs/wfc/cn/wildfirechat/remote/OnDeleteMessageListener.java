// Stand-in for the IM client SDK: a message was deleted locally.
package cn.wildfirechat.remote;

import cn.wildfirechat.message.Message;

public interface OnDeleteMessageListener {
    void onDeleteMessage(Message message);
}

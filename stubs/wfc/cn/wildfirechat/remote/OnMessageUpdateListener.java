// Stand-in for the IM client SDK: a stored message's content was changed.
package cn.wildfirechat.remote;

import cn.wildfirechat.message.Message;

public interface OnMessageUpdateListener {
    void onMessageUpdate(Message message);
}

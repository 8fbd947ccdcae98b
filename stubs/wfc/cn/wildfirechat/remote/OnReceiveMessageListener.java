// Stand-in for the IM client SDK: messages received from the IM server.
package cn.wildfirechat.remote;

import java.util.List;

import cn.wildfirechat.message.Message;

public interface OnReceiveMessageListener {
    void onReceiveMessage(List<Message> messages, boolean hasMore);
}

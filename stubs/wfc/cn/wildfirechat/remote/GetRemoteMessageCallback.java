// Stand-in for the IM client SDK: a page of messages from the IM server, oldest first, called on the main thread.
package cn.wildfirechat.remote;

import java.util.List;

import cn.wildfirechat.message.Message;

public interface GetRemoteMessageCallback {
    void onSuccess(List<Message> messages);

    void onFail(int errorCode);
}

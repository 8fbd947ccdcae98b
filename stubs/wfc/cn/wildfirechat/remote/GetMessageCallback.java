// Stand-in for the IM client SDK: a page of stored messages, oldest first, called on the main thread.
package cn.wildfirechat.remote;

import java.util.List;

import cn.wildfirechat.message.Message;

public interface GetMessageCallback {
    void onSuccess(List<Message> messages, boolean hasMore);

    void onFail(int errorCode);
}

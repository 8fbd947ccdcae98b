// Stand-in for the IM client SDK: progress of every message sent.
package cn.wildfirechat.remote;

import cn.wildfirechat.message.Message;

public interface OnSendMessageListener {
    void onSendSuccess(Message message);

    void onSendFail(Message message, int errorCode);

    void onSendPrepare(Message message, long savedTime);
}

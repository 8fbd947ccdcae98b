// Stand-in for the IM client SDK: progress of one sendMessage: onPrepare, then onSuccess or onFail, on the main thread.
package cn.wildfirechat.remote;

public interface SendMessageCallback {
    void onSuccess(long messageUid, long timestamp);

    void onFail(int errorCode);

    void onPrepare(long messageId, long savedTime);
}

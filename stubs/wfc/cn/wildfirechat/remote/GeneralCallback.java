// Stand-in for the IM client SDK: result of an operation, called on the main thread.
package cn.wildfirechat.remote;

public interface GeneralCallback {
    void onSuccess();

    void onFail(int errorCode);
}

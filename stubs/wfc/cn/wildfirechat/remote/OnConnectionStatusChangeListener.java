// Stand-in for the IM client SDK: the connection status changed (values of ChatManager.getConnectionStatus).
package cn.wildfirechat.remote;

public interface OnConnectionStatusChangeListener {
    void onConnectionStatusChange(int status);
}

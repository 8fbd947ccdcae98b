// Stand-in for the IM client SDK: a user setting (conversation top or silent) changed.
package cn.wildfirechat.remote;

public interface OnSettingUpdateListener {
    void onSettingUpdate();
}

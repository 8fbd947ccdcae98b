// Stand-in for the IM client SDK: friend list or friend requests changed.
package cn.wildfirechat.remote;

import java.util.List;

public interface OnFriendUpdateListener {
    void onFriendListUpdate(List<String> updateFriendList);

    void onFriendRequestUpdate(List<String> newRequests);
}

// Stand-in for the IM client SDK: answer of a group lookup, called on the main thread.
package cn.wildfirechat.remote;

import cn.wildfirechat.model.GroupInfo;

public interface GetGroupInfoCallback {
    void onSuccess(GroupInfo groupInfo);

    void onFail(int errorCode);
}

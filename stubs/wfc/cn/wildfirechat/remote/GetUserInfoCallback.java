// Stand-in for the IM client SDK: answer of a user lookup, called on the main thread.
package cn.wildfirechat.remote;

import cn.wildfirechat.model.UserInfo;

public interface GetUserInfoCallback {
    void onSuccess(UserInfo userInfo);

    void onFail(int errorCode);
}

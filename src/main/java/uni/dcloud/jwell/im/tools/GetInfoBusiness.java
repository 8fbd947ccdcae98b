/*
 * Looks up group and user info through the Wildfire chat SDK's ChatManager, using the same
 * local-first shape as GetInfo but with its own switch, the SPUtils boolean
 * "refresh_business_coordination", and its own callback interfaces. When the switch is on,
 * getGroupInfo and getUserInfo skip the local lookup and call the asynchronous SDK method with
 * false as the second argument, while getCoordinationUserInfo passes true. When the switch is off,
 * each method tries the synchronous lookup first. It falls back to the asynchronous call only on a
 * null or Null placeholder result. The callback may therefore run before the method returns or
 * later from the SDK.
 */
package uni.dcloud.jwell.im.tools;

import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.NullGroupInfo;
import cn.wildfirechat.model.NullUserInfo;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.GetGroupInfoCallback;
import cn.wildfirechat.remote.GetUserInfoCallback;

import com.blankj.utilcode.util.SPUtils;

public class GetInfoBusiness {

    public static void getGroupInfo(String groupId, InterGroupInfo interGroupInfo){
        if(isRefresh()) {
            // This call passes false, so the switch's only effect here is to bypass the
            // synchronous local lookup.
            ChatManager.Instance().getGroupInfo(groupId, false, new GetGroupInfoCallback() {
                @Override
                public void onSuccess(GroupInfo groupInfo) {
                    interGroupInfo.onSuccess(groupInfo);
                }

                @Override
                public void onFail(int errorCode) {
                    interGroupInfo.onFail();
                }
            });
        }else{
            GroupInfo info = ChatManager.Instance().getGroupInfo(groupId,false);
            if(info instanceof NullGroupInfo || info == null){
                ChatManager.Instance().getGroupInfo(groupId, false, new GetGroupInfoCallback() {
                    @Override
                    public void onSuccess(GroupInfo groupInfo) {
                        interGroupInfo.onSuccess(groupInfo);
                    }

                    @Override
                    public void onFail(int errorCode) {
                        interGroupInfo.onFail();
                    }
                });
            }else {
                interGroupInfo.onSuccess(info);
            }
        }
    }


    /**
     * Switch on goes straight to the asynchronous call with false. Switch off uses the local
     * lookup with an asynchronous fallback.
     */
    public static void getUserInfo(String userId, InterUserInfo interUserInfo){
        if(isRefresh()) {
            ChatManager.Instance().getUserInfo(userId, false, new GetUserInfoCallback() {
                @Override
                public void onSuccess(UserInfo userInfo) {
                    interUserInfo.onSuccess(userInfo);
                }

                @Override
                public void onFail(int errorCode) {
                    interUserInfo.onFail();
                }
            });
        }else{
            UserInfo userInfo = ChatManager.Instance().getUserInfo(userId, false);
            if(userInfo instanceof NullUserInfo || userInfo == null){
                ChatManager.Instance().getUserInfo(userId, false, new GetUserInfoCallback() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        interUserInfo.onSuccess(userInfo);
                    }

                    @Override
                    public void onFail(int errorCode) {
                        interUserInfo.onFail();
                    }
                });
            }else {
                interUserInfo.onSuccess(userInfo);
            }

        }
    }

    public static void getCoordinationUserInfo(String id, InterUserInfo interUserInfo){
        if(id.contains("services-")){
            // Takes the piece after the first hyphen: "services-u42" yields "u42", and anything
            // after a second hyphen is dropped.
            String userId = id.split("-")[1];
            if(isRefresh()) {
                ChatManager.Instance().getUserInfo(userId, true, new GetUserInfoCallback() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        interUserInfo.onSuccess(userInfo);
                    }

                    @Override
                    public void onFail(int errorCode) {
                        interUserInfo.onFail();
                    }
                });
            }else{
                UserInfo userInfo = ChatManager.Instance().getUserInfo(userId, false);
                if(userInfo instanceof NullUserInfo || userInfo == null){
                    // This fallback passes true, whereas the fallbacks in getGroupInfo and
                    // getUserInfo pass false.
                    ChatManager.Instance().getUserInfo(userId, true, new GetUserInfoCallback() {
                        @Override
                        public void onSuccess(UserInfo userInfo) {
                            interUserInfo.onSuccess(userInfo);
                        }

                        @Override
                        public void onFail(int errorCode) {
                            interUserInfo.onFail();
                        }
                    });
                }else {
                    interUserInfo.onSuccess(userInfo);
                }

            }

        }else{
            // Ids without "services-" fail immediately; a null id throws NullPointerException at
            // the contains check.
            interUserInfo.onFail();
        }
    }

    /**
     * Read on every call, so a changed preference applies to the next lookup.
     */
    private static boolean isRefresh(){
        if(SPUtils.getInstance().getBoolean("refresh_business_coordination")){
            return true;
        }
        return false;
    }


    /**
     * A separate type from GetInfo.InterGroupInfo, so a listener written for one class cannot be
     * passed to the other.
     */
    public interface InterGroupInfo{
        void onSuccess(GroupInfo groupInfo);

        void onFail();
    }

    public interface InterUserInfo{
        void onSuccess(UserInfo userInfo);

        void onFail();
    }
}

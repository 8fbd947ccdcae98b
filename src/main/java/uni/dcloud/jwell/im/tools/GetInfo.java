/*
 * Fetches group info, user info and group member lists from the Wildfire chat SDK's ChatManager
 * and hands each result to a small callback interface that reports either success with the object
 * or a bare failure. The group and user lookups first call isRefresh, which reads the SPUtils
 * boolean "refresh_coordination"; when it is set, the SDK's asynchronous call runs with true as
 * its second argument. Otherwise the synchronous local lookup is tried and a found value is
 * delivered at once. When that lookup yields null or a Null placeholder object, the code falls
 * back to the asynchronous call with false. Callers must therefore accept a callback that runs
 * either on their own thread before the method returns or later from the SDK.
 */
package uni.dcloud.jwell.im.tools;

import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.GroupMember;
import cn.wildfirechat.model.NullGroupInfo;
import cn.wildfirechat.model.NullUserInfo;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.GetGroupInfoCallback;
import cn.wildfirechat.remote.GetGroupMembersCallback;
import cn.wildfirechat.remote.GetUserInfoCallback;

import com.blankj.utilcode.util.SPUtils;

import java.util.List;

public class GetInfo {

    /**
     * Example: with the switch off and the group already known locally, onSuccess runs before this
     * method returns. With the switch off and the group unknown, the SDK's callback decides the
     * outcome.
     */
    public static void getGroupInfo(String groupId, InterGroupInfo interGroupInfo){
        if(isRefresh()) {
            ChatManager.Instance().getGroupInfo(groupId, true, new GetGroupInfoCallback() {
                @Override
                public void onSuccess(GroupInfo groupInfo) {
                    interGroupInfo.onSuccess(groupInfo);
                }

                @Override
                public void onFail(int errorCode) {
                    // The SDK error code is dropped here, so callers only learn that the lookup
                    // failed.
                    interGroupInfo.onFail();
                }
            });
        }else{
            GroupInfo info = ChatManager.Instance().getGroupInfo(groupId,false);
            // Both a null return and a NullGroupInfo instance count as a miss and trigger the
            // asynchronous lookup. instanceof is false for null, so the order of the two checks
            // does not matter.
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
     * Same flow as getGroupInfo.
     */
    public static void getUserInfo(String userId, InterUserInfo interUserInfo){
        // Same shape as getGroupInfo, with NullUserInfo as the miss marker.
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
        // A null id throws NullPointerException here. Ids without "services-" fail at once,
        // without any SDK call.
        if(id.contains("services-")){
            // Only the second hyphen-separated piece is used: "services-u42" gives "u42", and
            // "services-u42-x" also gives "u42".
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

        }else{
            interUserInfo.onFail();
        }
    }

    /**
     * This lookup ignores the stored switch. The group argument alone picks between the
     * asynchronous call with true and the local-first path.
     */
    public static void getGroupMembers(boolean group,String _groupId, InterGroupMembers back) {
        if(group){
            ChatManager.Instance().getGroupMembers(_groupId, true, new GetGroupMembersCallback() {
                @Override
                public void onSuccess(List<GroupMember> groupMembers) {
                    back.onSuccess(groupMembers);
                }

                @Override
                public void onFail(int errorCode) {back.onFail();}
            });
        }else{
            List<GroupMember> groups = ChatManager.Instance().getGroupMembers(_groupId,false);
            // Only null counts as a miss here; an empty list is a hit and is delivered as is.
            if (groups == null) {
                ChatManager.Instance().getGroupMembers(_groupId, false, new GetGroupMembersCallback() {
                    @Override
                    public void onSuccess(List<GroupMember> groupMembers) {
                        back.onSuccess(groupMembers);
                    }

                    @Override
                    public void onFail(int errorCode) {back.onFail();}
                });
            } else {
                back.onSuccess(groups);
            }

        }
    }

    /**
     * The preference is read on every call, so changing it affects the next lookup.
     */
    private static boolean isRefresh(){
        if(SPUtils.getInstance().getBoolean("refresh_coordination")){
            return true;
        }
        return false;
    }


    /**
     * Result sink for group lookups. onFail carries no detail because every path discards the SDK
     * error code.
     */
    public interface InterGroupInfo{
        void onSuccess(GroupInfo groupInfo);

        void onFail();
    }

    public interface InterUserInfo{
        void onSuccess(UserInfo userInfo);

        void onFail();
    }

    /**
     * Member-list counterpart of InterGroupInfo; success may receive the list from the local
     * lookup directly.
     */
    public interface InterGroupMembers{
        void onSuccess(List<GroupMember> groupMembers);

        void onFail();
    }
}

// Stand-in for the IM client SDK: answer of a group member lookup, called on the main thread.
package cn.wildfirechat.remote;

import java.util.List;

import cn.wildfirechat.model.GroupMember;

public interface GetGroupMembersCallback {
    void onSuccess(List<GroupMember> groupMembers);

    void onFail(int errorCode);
}

// Stand-in for the IM client SDK: which group property modifyGroupInfo changes; value() is sent to the IM server.
package cn.wildfirechat.model;

public enum ModifyGroupInfoType {
    Modify_Group_Name(0),
    Modify_Group_Portrait(1),
    Modify_Group_Extra(2),
    Modify_Group_Mute(3);

    private final int value;

    ModifyGroupInfoType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}

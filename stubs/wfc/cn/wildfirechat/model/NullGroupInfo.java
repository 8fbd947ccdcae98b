// Stand-in for the IM client SDK: placeholder for a group not known yet; its id doubles as the name.
package cn.wildfirechat.model;

public class NullGroupInfo extends GroupInfo {
    public NullGroupInfo(String groupId) {
        this.target = groupId;
        this.name = groupId;
    }
}

// Stand-in for the IM client SDK: placeholder for a user not known yet; its uid doubles as the name.
package cn.wildfirechat.model;

public class NullUserInfo extends UserInfo {
    public NullUserInfo(String uid) {
        this.uid = uid;
        this.name = uid;
        this.displayName = uid;
    }
}

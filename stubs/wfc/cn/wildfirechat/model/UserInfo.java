// Stand-in for the IM client SDK: a user as the IM server describes it (gender 5 marks a coordination/system account).
package cn.wildfirechat.model;

public class UserInfo {
    public String uid;
    public String name;
    public String displayName;
    public String portrait;
    public String mobile;
    public String email;
    public String address;
    public String company;
    public String social;
    public String extra;
    public int gender;
    public int type;
}

// Stand-in for the IM client SDK: a group as the IM server describes it (mute: 0 off, 1 all muted).
package cn.wildfirechat.model;

public class GroupInfo {
    public String target;
    public String name;
    public String portrait;
    public String owner;
    public int type;
    public int memberCount;
    public String extra;
    public int mute;
    public int joinType;
    public int privateChat;
    public int searchable;
    public long updateDt;
}

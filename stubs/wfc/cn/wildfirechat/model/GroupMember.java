// Stand-in for the IM client SDK: a member of a group and its role.
package cn.wildfirechat.model;

public class GroupMember {
    public String groupId;
    public String memberId;
    public String alias;
    public GroupMemberType type;
    public long updateDt;
    public long createDt;

    // 4 = no longer a member, 5 = may speak while the group is muted
    public enum GroupMemberType {
        Normal(0),
        Manager(1),
        Owner(2),
        Muted(3),
        Removed(4),
        Allowed(5);

        private final int value;

        GroupMemberType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        public static GroupMemberType type(int value) {
            for (GroupMemberType t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            return Normal;
        }
    }
}

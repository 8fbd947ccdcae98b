/*
 * Plain holder of one group member's fields with getters and setters; nothing is validated or
 * converted here.
 */
package uni.dcloud.jwell.im;

/**
 * Flat copy of a group member for JS ("memberArray"): the member type is its int value.
 */
public class MyGroupMember {

    private String groupId;
    private String memberId;
    private String alias;
    /**
     * The member type as a plain int; whoever fills the copy decides the mapping.
     */
    private int type;
    /**
     * Both times are longs that default to 0 until set; their unit is whatever the copy source
     * gives.
     */
    private long updateDt;
    private long createDt;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getUpdateDt() {
        return updateDt;
    }

    public void setUpdateDt(long updateDt) {
        this.updateDt = updateDt;
    }

    public long getCreateDt() {
        return createDt;
    }

    public void setCreateDt(long createDt) {
        this.createDt = createDt;
    }
}

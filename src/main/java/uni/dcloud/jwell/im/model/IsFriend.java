/*
 * Two boolean flags with plain accessors and no logic of their own.
 */
package uni.dcloud.jwell.im.model;

/**
 * Friend state towards a single-chat target; either flag allows sending.
 */
public class IsFriend {

    /**
     * Java booleans default to false, so an unfilled object reads as neither flag set.
     */
    private boolean friendFlag;
    private boolean sendMessageFlag;

    public boolean isFriendFlag() {
        return friendFlag;
    }

    public void setFriendFlag(boolean friendFlag) {
        this.friendFlag = friendFlag;
    }

    public boolean isSendMessageFlag() {
        return sendMessageFlag;
    }

    public void setSendMessageFlag(boolean sendMessageFlag) {
        this.sendMessageFlag = sendMessageFlag;
    }
}

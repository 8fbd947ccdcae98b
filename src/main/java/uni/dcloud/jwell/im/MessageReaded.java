/*
 * Plain holder with getters and setters and no checks; a receipt holds whatever the caller sets.
 */
package uni.dcloud.jwell.im;

import cn.wildfirechat.model.Conversation;

/**
 * One read receipt for JS: {conversation, timestamp, userId}.
 */
public class MessageReaded {

    private Conversation conversation;
    /**
     * Stays 0 until set; its unit is whatever the caller uses.
     */
    private long timestamp;
    private String userId;

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}

package uni.dcloud.jwell.im.model;

/**
 * Marks an "@name " run in the input box: the mentioned user's uid, or @all (uid null).
 */
public class MentionSpan {

    private String uid;
    private boolean mentionAll;

    public MentionSpan(String uid) {
        this.uid = uid;
    }

    public MentionSpan(boolean mentionAll) {
        this.mentionAll = mentionAll;
    }

    public String getUid() {
        return uid;
    }

    public boolean isMentionAll() {
        return mentionAll;
    }
}

package uni.dcloud.jwell.im.model;

/**
 * A link or a mention found in a text message, with its position and mentioned uid.
 */
public class UrlAndAt {

    private String content;
    private boolean url;
    private int start;
    private String uid;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isUrl() {
        return url;
    }

    public void setUrl(boolean url) {
        this.url = url;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}

package uni.dcloud.jwell.im.model;

import java.io.Serializable;

/**
 * The chat screen's account id, token and uid, handed to the fragment in its arguments.
 */
public class ParamData implements Serializable {

    private String accountid;
    private String token;
    private String uid;

    public ParamData(String accountid, String token, String uid) {
        this.accountid = accountid;
        this.token = token;
        this.uid = uid;
    }

    public String getAccountid() {
        return accountid;
    }
}

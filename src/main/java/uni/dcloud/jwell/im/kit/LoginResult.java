package uni.dcloud.jwell.im.kit;

/**
 * The app server's login answer: the IM user id and the IM token for this device.
 */
public class LoginResult {

    private String userId;
    private String token;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}

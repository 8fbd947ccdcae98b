package uni.dcloud.jwell.im.model;

/**
 * Envelope of every business API answer: {"statusCode":200,"msg":"..","data":<json>}; data keeps
 * the raw JSON text for JsonConverter to parse into the requested type.
 */
public class HttpEntity {

    private int statusCode;
    private String msg;
    private String data;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}

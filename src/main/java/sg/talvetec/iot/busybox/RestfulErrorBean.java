package sg.talvetec.iot.busybox;

/**
 * Error body of a failed REST call: a text and a numeric code.
 */
public class RestfulErrorBean {

    private String error;
    private int code;

    public String getError() {
        return error;
    }

    public int getCode() {
        return code;
    }
}

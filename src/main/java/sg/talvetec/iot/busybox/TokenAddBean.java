package sg.talvetec.iot.busybox;

/**
 * Request body that registers a push token.
 */
public class TokenAddBean {

    private String token;

    public TokenAddBean(String token) {
        this.token = token;
    }
}

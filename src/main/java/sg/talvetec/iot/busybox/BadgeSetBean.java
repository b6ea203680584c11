package sg.talvetec.iot.busybox;

/**
 * Request body that sets the badge count for a push token; action is e.g. "set".
 */
public class BadgeSetBean {

    private String token;
    private String action;
    private int badge;

    public BadgeSetBean(String token, String action, int badge) {
        this.token = token;
        this.action = action;
        this.badge = badge;
    }
}

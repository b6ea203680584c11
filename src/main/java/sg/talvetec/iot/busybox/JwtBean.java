package sg.talvetec.iot.busybox;

/**
 * Decoded JWT payload. Only the expiry is read, in epoch seconds.
 */
public class JwtBean {

    private long exp;

    public long getExp() {
        return exp;
    }
}

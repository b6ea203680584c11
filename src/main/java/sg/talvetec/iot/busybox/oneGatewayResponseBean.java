package sg.talvetec.iot.busybox;

/**
 * Response for a single gateway: its MAC and first/last seen times, kept as the server's
 * strings and read back as epoch milliseconds through devicesResponseBean.parseTime.
 */
public class oneGatewayResponseBean {

    private String mac;
    private String firstSeenAt;
    private String lastSeenAt;

    public String getMac() {
        return mac;
    }

    public long getFirstSeenAt() {
        return devicesResponseBean.parseTime(firstSeenAt);
    }

    public long getLastSeenAt() {
        return devicesResponseBean.parseTime(lastSeenAt);
    }
}

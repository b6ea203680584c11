package sg.talvetec.iot.busybox;

/**
 * Request body that sets one field of a device, or of its slave meter with the serial number sn
 * (empty for the device itself); value holds the new value as text.
 */
public class SetDetailRequestBean {

    private String devEUI;
    private String sn;
    private String field;
    private String value;

    public SetDetailRequestBean(String devEUI, String sn, String field, String value) {
        this.devEUI = devEUI;
        this.sn = sn;
        this.field = field;
        this.value = value;
    }
}

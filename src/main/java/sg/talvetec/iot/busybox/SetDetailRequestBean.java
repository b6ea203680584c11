package sg.talvetec.iot.busybox;

/**
 * Request body that sets one device field. The nickname slot carries whatever the caller passes
 * second (SetDetailActivity passes the slave serial number there); field names the setting and
 * value holds its new value as text.
 */
public class SetDetailRequestBean {

    private String devEUI;
    private String nickname;
    private String field;
    private String value;

    public SetDetailRequestBean(String devEUI, String nickname, String field, String value) {
        this.devEUI = devEUI;
        this.nickname = nickname;
        this.field = field;
        this.value = value;
    }
}

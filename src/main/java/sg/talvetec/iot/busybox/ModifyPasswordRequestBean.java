package sg.talvetec.iot.busybox;

/**
 * Request body that changes the password: the current one and the new one.
 */
public class ModifyPasswordRequestBean {

    private String orgPassword;
    private String newPassword;

    public ModifyPasswordRequestBean(String orgPassword, String newPassword) {
        this.orgPassword = orgPassword;
        this.newPassword = newPassword;
    }
}

package sg.talvetec.iot.busybox;

/**
 * Request body that adds a device, by its EUI, to the user's device list.
 */
public class AddDeviceRequestBean {

    private String devEUI;

    public AddDeviceRequestBean(String devEUI) {
        this.devEUI = devEUI;
    }
}

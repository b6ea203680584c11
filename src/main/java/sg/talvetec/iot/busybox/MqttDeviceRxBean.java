package sg.talvetec.iot.busybox;

/**
 * Uplink message of a device as published on its MQTT rx topic. It is only logged.
 */
public class MqttDeviceRxBean {

    private String applicationID;
    private String applicationName;
    private String deviceName;
    private String devEUI;
    private int fCnt;
    private int fPort;
    private String data;

    @Override
    public String toString() {
        return "MqttDeviceRxBean{applicationID=" + applicationID +
                ", applicationName=" + applicationName +
                ", deviceName=" + deviceName +
                ", devEUI=" + devEUI +
                ", fCnt=" + fCnt +
                ", fPort=" + fPort +
                ", data=" + data + "}";
    }
}

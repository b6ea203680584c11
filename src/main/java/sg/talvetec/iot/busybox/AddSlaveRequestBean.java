/*
 * Holds the fields of an add-slave request with plain getters and setters. The constructor takes
 * the EUI, serial number, address, application ID and Modbus address, the same order
 * AddSlaveActivity uses for its message parameters. The Modbus address is kept as an int here,
 * while the activity sends it as text.
 */
package sg.talvetec.iot.busybox;

public class AddSlaveRequestBean {
        private String sn;
        private String devEui;
        private String address;
        private int modbusAddress;
        private String applicationID;

    public AddSlaveRequestBean(String deveui, String sn, String address, String applicationID, int modbusAddress) {
         this.devEui = deveui;
         this.sn = sn;
         this.address = address;
         this.applicationID = applicationID;
         this.modbusAddress = modbusAddress;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getApplicationID() {
        return applicationID;
    }

    public void setApplicationID(String applicationID) {
        this.applicationID = applicationID;
    }

    public String getDevEui() {
        return devEui;
    }

    public void setDevEui(String devEui) {
        this.devEui = devEui;
    }

    public int getModbusAddress() {
        return modbusAddress;
    }

    public void setModbusAddress(int modbusAddress) {
        this.modbusAddress = modbusAddress;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
    }

/*
 * Builds an ordered list of labelled detail rows for display, for one device chosen by devEUI and
 * slave serial number. The constructor stores the two keys and calls InitItems. InitItems resolves
 * the device through Data and replaces the static Items list. It then either delegates to
 * InitSlaveItems for RS-485 slave devices or fills the fuller list itself. Each row carries a
 * label, a display value, an optional raw string and a show-more flag, which is taken from admin
 * status or set true for valve and relay rows.
 */
package sg.talvetec.iot.busybox;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DeviceDetail {
    private static final String TAG = DeviceDetail.class.getSimpleName();
    public String devEUI;
    public String slaveSN;

    public static final String ID_ORG = "Organization";
    public static final String ID_APP = "Application";
    public static final String ID_NICKNAME = "Nickname";
    public static final String ID_SN = "Serial number";
    public static final String ID_TYPE = "Type";
    public static final String ID_ADDRESS = "Address";
    public static final String ID_SNR = "Uplink SNR";
    public static final String ID_RSSI = "Uplink RSSI";
    public static final String ID_DEV_EUI = "Device EUI";
    public static final String ID_UPTIME = "Uptime";
    public static final String ID_VERSION = "Software version";

    public static final String ID_PREPAYMENT = "Prepayment";

    public static final String ID_TIMEZONE = "Timezone";
    public static final String ID_LAST_ACTIVE = "Last active";
    public static final String ID_REPORT_INTERVAL = "Report interval";
    public static final String ID_MODBUS_ADDRESS = "Modbus address";
    public static final String ID_CT_RATIO = "CT ratio";
    public static final String ID_VT_RATIO = "VT ratio";
    public static final String ID_BATTERY = "Battery";
    public static final String ID_BATTERY_VOL = "Battery voltage";
    public static final String ID_ALARM = "Alarm";
    public static final String ID_VALVE = "Valve";
    public static final String ID_RELAY = "Relay";

    public static final String ID_READING = "Reading";
    public static final String ID_PULSE_UNIT = "Pulse unit";
    public static final String ID_BRIGHTNESS = "Brightness";

    /**
     * Static, so every DeviceDetail instance shares one list; each InitItems call replaces it with
     * a new one, and the device built last is the one it holds.
     */
    public static List<DeviceDetailItem> Items;

    static public class DeviceDetailItem {
        public String id;
        public Object value;
        public String raw_value;
        public boolean more;

        public DeviceDetailItem(String id, Object value, boolean showmore) {
            this.id = id;
            this.value = value;
            this.more = showmore;
            // A String value doubles as its raw value; any other value type leaves raw_value null
            // unless the four-argument constructor is used.
            this.raw_value = value instanceof String ? (String)value : null;
        }

        public DeviceDetailItem(String id, Object value, boolean showmore, String raw_value) {
            this.id = id;
            this.value = value;
            this.more = showmore;
            this.raw_value = raw_value;
        }

        public String getId() { return id; }
        public Object getValue() {
            return value;
        }
        public Boolean isShowMore() {
            return more;
        }
    }

    /**
     * True for null, empty, or "N/A" in any letter case, e.g. "n/a".
     */
    static public boolean isNA(String val) {
        return val == null || val.length() == 0 || val.compareToIgnoreCase("N/A") == 0;
    }

    private void InitSlaveItems(Data.Device dev) {
        /* slave */
        Data.Device bridge = Data.lookupDevice(dev.devEUI);
        // The slave's address and Modbus address rows get the show-more flag only when a device
        // with the same devEUI is found and has admin set; a failed lookup gives false.
        boolean more = bridge != null && bridge.admin;
        Items.add(new DeviceDetailItem(ID_ORG, dev.organization, false));
        Items.add(new DeviceDetailItem(ID_APP, dev.application, false));
        // Slave rows show the devEUI under their own label instead of ID_DEV_EUI.
        Items.add(new DeviceDetailItem("Bridge devEUI", Data.formatDevEUI(dev.devEUI), false));

        Items.add(new DeviceDetailItem(ID_SN, dev.sn, dev.admin));
        Items.add(new DeviceDetailItem(ID_TYPE, dev.getDeviceType(), false));
        Items.add(new DeviceDetailItem(ID_ADDRESS, dev.address, more));

        if(dev.exReading != null) {
            for (Data.Device.ExReadingItem item : dev.exReading) {
                // Only the extra reading named Modbus address (any case) takes the bridge-derived
                // flag; every other extra reading is added with the flag off.
                if (item.name.equalsIgnoreCase(ID_MODBUS_ADDRESS))
                    Items.add(new DeviceDetailItem(item.name, item.value, more));
                else
                    Items.add(new DeviceDetailItem(item.name, item.value, false));
            }
        }

        Items.add(new DeviceDetailItem(ID_RSSI, dev.rssi, false));
        Items.add(new DeviceDetailItem(ID_SNR, dev.snr, false));

        Items.add(new DeviceDetailItem(ID_UPTIME, dev.getUptime(), false));
        Items.add(new DeviceDetailItem(ID_LAST_ACTIVE, dev.getLastActive(), false));
    }

    public void InitItems() {
        Data.Device dev = Data.lookupDeviceWithSlave(devEUI, slaveSN);
        // The list is replaced before the null check, so a missing device leaves Items empty
        // rather than holding the previous device's rows.
        Items = new ArrayList<DeviceDetailItem>();
        if(dev == null) {
            Log.e(">>DeviceDetail<<", "device is not exist, devEUI="+devEUI + ", slaveSN="+slaveSN);
            return;
        } else if(dev.devType == Data.Device.DEV_TYPE_485_SLAVE) {
            InitSlaveItems(dev);
            return;
        }
        Items.add(new DeviceDetailItem(ID_ORG, dev.organization, false));
        Items.add(new DeviceDetailItem(ID_APP, dev.application, false));
        Items.add(new DeviceDetailItem(ID_DEV_EUI, Data.formatDevEUI(dev.devEUI), false));

        Items.add(new DeviceDetailItem(ID_SN, dev.sn, dev.admin));
        Items.add(new DeviceDetailItem(ID_NICKNAME, dev.nickname, dev.admin));

        Items.add(new DeviceDetailItem(ID_TYPE, dev.getDeviceType(), false));
        Items.add(new DeviceDetailItem(ID_ADDRESS, dev.address, dev.admin));

        if(dev.devType != Data.Device.DEV_TYPE_VALVE_CONTROLLER) {
            // Valve controllers get no reading row; for other devices the raw reading is kept
            // alongside the formatted display value.
            Items.add(new DeviceDetailItem(ID_READING, dev.getReading(), dev.admin, dev.getRawReading()));
        }

        if (dev.hasValve()) {
            // LED lights and valve controllers get no prepayment row even when they have a valve.
            if(dev.devType != Data.Device.DEV_TYPE_LED_LIGHT && dev.devType != Data.Device.DEV_TYPE_VALVE_CONTROLLER)
                Items.add(new DeviceDetailItem(ID_PREPAYMENT, dev.getPrepayment(), dev.admin, dev.getRawPrepayment()));

            if(dev.devType == Data.Device.DEV_TYPE_ENERGY_METER){
                // Any valve state other than "open" (ignoring case), e.g. "closed", shows as
                // Disconnected; relay and valve rows are always flagged show-more, whatever the
                // admin status.
                String relay = dev.valve.equalsIgnoreCase("open") ? "Connected" : "Disconnected";
                Items.add(new DeviceDetailItem(ID_RELAY, relay, true));
            } else if(dev.devType == Data.Device.DEV_TYPE_LED_LIGHT){
                String relay = dev.valve.equalsIgnoreCase("open") ? "On" : "Off";
                Items.add(new DeviceDetailItem(ID_RELAY, relay, true));
            } else {
                Items.add(new DeviceDetailItem(ID_VALVE, dev.valve, true));
            }
        }

        if (dev.hasPulseunit()) {
            Items.add(new DeviceDetailItem(ID_PULSE_UNIT, dev.pulseunit, dev.admin, dev.pulseunit));
        }
        if (dev.exReading != null) {
            for (Data.Device.ExReadingItem item : dev.exReading) {
                Boolean showmore = false;
                // Matches names whose first ten characters equal Brightness ignoring case, e.g.
                // "Brightness (%)"; the length check keeps substring from throwing on shorter
                // names.
                if(item.name.length() >= 10 && item.name.substring(0, 10).equalsIgnoreCase(ID_BRIGHTNESS)) {
                    showmore = dev.admin;
                    // Cuts the value at the first dot, so "75.0" becomes "75"; a leading dot (n ==
                    // 0) is left as is. The change is written back into the device's own exReading
                    // item.
                    int n = item.value.indexOf('.');
                    if(n > 0)
                        item.value = item.value.substring(0, n);
                }
                Items.add(new DeviceDetailItem(item.name, item.value, showmore));
            }
        }

        Items.add(new DeviceDetailItem(ID_RSSI, dev.rssi, false));
        Items.add(new DeviceDetailItem(ID_SNR, dev.snr, false));
        Items.add(new DeviceDetailItem(ID_BATTERY, dev.getBattery(), false));
        // The voltage row appears only for a positive value, so 0 hides it.
        if(dev.batteryVol > 0)
            Items.add(new DeviceDetailItem(ID_BATTERY_VOL, dev.getBatteryVol(), false));
        Items.add(new DeviceDetailItem(ID_ALARM, dev.getAlarm(), false));

        Items.add(new DeviceDetailItem(ID_UPTIME, dev.getUptime(), false));
        Items.add(new DeviceDetailItem(ID_LAST_ACTIVE, dev.getLastActive(), false));

        // An N/A interval is given an empty raw value rather than the N/A text itself; other
        // intervals use the String constructor, so raw equals the displayed value.
        if(isNA(dev.reportInt))
            Items.add(new DeviceDetailItem(ID_REPORT_INTERVAL, dev.reportInt, dev.admin, ""));
        else
            Items.add(new DeviceDetailItem(ID_REPORT_INTERVAL, dev.reportInt, dev.admin));

        // CT and VT ratio rows are left out entirely when their value is null, empty or N/A.
        if(!isNA(dev.ctRatio))
            Items.add(new DeviceDetailItem(ID_CT_RATIO, dev.ctRatio, dev.admin));
        if(!isNA(dev.vtRatio))
            Items.add(new DeviceDetailItem(ID_VT_RATIO, dev.vtRatio, dev.admin));

        Items.add(new DeviceDetailItem(ID_TIMEZONE, dev.timezone, dev.admin));
        Items.add(new DeviceDetailItem(ID_VERSION, dev.getVersion(), false));
    }
    public DeviceDetail(String devEUI, String slaveSN) {
        this.devEUI = devEUI;
        this.slaveSN = slaveSN;
        // Items is filled during construction, so it is ready as soon as the constructor returns.
        InitItems();
    }
}

/*
 * Holds a device list response: MQTT credentials and one ResultBean per device, each with its own
 * list of ItemsBean id/name/value entries. Device timestamps are kept as the strings received and
 * are turned into epoch milliseconds only when read. That happens through parseTime, which tries
 * five date patterns in turn and returns 0 for anything missing, unparseable or too early.
 * Prepayment and reading are kept as whole thousandths in a long and converted to and from double
 * in their accessors.
 */
package sg.talvetec.iot.busybox;

import android.util.Log;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

public class devicesResponseBean {

    private List<ResultBean> result;
    private String mqttUser;
    private String mqttPassword;

    public String getMqttPassword() {
        return mqttPassword;
    }

    public void setMqttPassword(String mqttPassword) {
        this.mqttPassword = mqttPassword;
    }

    public String getMqttUser() {
        return mqttUser;
    }

    public void setMqttUser(String mqttUser) {
        this.mqttUser = mqttUser;
    }

    public List<ResultBean> getResult() {
        return result;
    }

    public void setResult(List<ResultBean> result) {
        this.result = result;
    }


    /**
     * The tag is taken from RestfulClient, so parse failures are logged under that class's name.
     */
    private static final String TAG = RestfulClient.class.getSimpleName();
    /**
     * Order matters: the patterns with the 'T' separator come first, and the last two accept a
     * space before the zone. Z reads offsets like +0800, while X also reads +08 and +08:00.
     */
    private static String[] timeFormat = {
            new String("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ"),
            new String("yyyy-MM-dd'T'HH:mm:ssZ"),
            new String("yyyy-MM-dd'T'HH:mm:ssX"),
            new String("yyyy-MM-dd HH:mm:ss X"),
            new String("yyyy-MM-dd HH:mm:ss Z")
    };

    // Tries each format in turn, starting at tryIdx; returns 0 when none matches.
    public static long tryParseTime(String timeStr, int tryIdx){
        // Reached only once every pattern has failed.
        if (tryIdx >= timeFormat.length) {
            Log.e(TAG, "parse time failed: " + timeStr);
            return 0;
        }
        // A new formatter is built on each attempt, because SimpleDateFormat instances must not be
        // shared across threads. Any exception moves on to the next pattern, so recursion is at
        // most five levels deep. S counts milliseconds, so a longer fraction of a second is cut to
        // its first three digits.
        try{
            SimpleDateFormat s = new SimpleDateFormat(timeFormat[tryIdx]);
            // A null timeStr throws here and is caught like any parse failure, so it also ends
            // with 0 after all five patterns are tried.
            return s.parse(timeStr.replaceFirst("(\\.\\d{3})\\d+", "$1")).getTime();
        }catch(Exception e){
            return tryParseTime(timeStr, tryIdx+1);
        }
    }

    public static long parseTime(String timeStr){
        // The reference instant is parsed by the fourth pattern; if even that fails, every time is
        // reported as 0.
        long testTime = tryParseTime("2000-01-01 01:01:00 +08", 0);
        if (testTime <= 0)
            return 0;
        long time = tryParseTime(timeStr, 0);
        // A result of 0 therefore means missing, unparseable or earlier than the reference, and
        // callers cannot tell these cases apart.
        if (time == 0)
            return 0;
        else if (time < testTime)
            return 0;
        else
            return time;
    }


    /**
     * One device record. lastActive and uptime are parsed, and prepayment and reading are
     * rescaled, when read; every other field is returned as stored.
     */
    public static class ResultBean {

        private String vtRatio;
        private String ctRatio;
        private String pulseunit;
        private String valve;
        private String rssi;
        private String snr;
        private String address;
        private boolean admin;
        private int alarm;
        private String applicationID;
        private String application;
        private int appType;
        private int battery;
        private int batteryVol;
        private String devEUI;
        private int devType;
        private String lastActive;
        private String nickname;
        private String organizationID;
        private String organization;
        /**
         * Both hold the value times 1000, so 12.345 is stored as 12345.
         */
        private long prepayment;
        private long reading;
        private String sn;
        private String uptime;
        private int version;
        private int reportInt;
        private String timezone;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public boolean isAdmin() {
            return admin;
        }

        public void setAdmin(boolean admin) {
            this.admin = admin;
        }

        public int getAlarm() {
            return alarm;
        }

        public void setAlarm(int alarm) {
            this.alarm = alarm;
        }

        public String getApplicationID() {
            return applicationID;
        }

        public void setApplicationID(String applicationID) {
            this.applicationID = applicationID;
        }

        public String getApplication() {
            return application;
        }

        public void setApplication(String application) {
            this.application = application;
        }

        public int getAppType() {
            return appType;
        }

        public void setAppType(int appType) {
            this.appType = appType;
        }

        public int getBattery() {
            return battery;
        }

        public void setBattery(int battery) {
            this.battery = battery;
        }

        public int getBatteryVol() {
            return batteryVol;
        }

        public void setBatteryVol(int batteryVol) {
            this.batteryVol = batteryVol;
        }

        public String getDevEUI() {
            return devEUI;
        }

        public void setDevEUI(String devEUI) {
            this.devEUI = devEUI;
        }

        public int getDevType() {
            return devType;
        }

        public void setDevType(int devType) {
            this.devType = devType;
        }

        /**
         * Returns epoch milliseconds, or 0 under parseTime's rules, while the setter keeps the raw
         * string.
         */
        public long getLastActive() {
            return parseTime(lastActive);//get time
        }

        public void setLastActive(String lastActive) {
            this.lastActive = lastActive;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getOrganizationID() {
            return organizationID;
        }

        public void setOrganizationID(String organizationID) {
            this.organizationID = organizationID;
        }

        public String getOrganization() {
            return organization;
        }

        public void setOrganization(String organization) {
            this.organization = organization;
        }

        /**
         * The getter and setter work in double while the field is a long count of thousandths.
         */
        public double getPrepayment() {
            //prepayment is stored as value * 1000
            return prepayment / 1000.0;
        }

        /**
         * Truncates toward zero, so 12.3456 is kept as 12345 and read back as 12.345. Digits past
         * the third decimal are lost.
         */
        public void setPrepayment(double prepayment) {
            this.prepayment = BigDecimal.valueOf(prepayment).movePointRight(3).longValue();
        }

        public String getPulseunit() {
            return pulseunit;
        }

        public void setPulseunit(String pulseunit) {
            this.pulseunit = pulseunit;
        }

        public double getReading() {
            // Uses the same scaling as prepayment, so a stored 12345 reads back as 12.345.
            return reading / 1000.0;
        }

        public void setReading(double reading) {
            // BigDecimal.valueOf goes through the double's shortest decimal form, so 1.005 becomes
            // exactly 1005, where multiplying the double by 1000 would give 1004.999... and
            // truncate to 1004. longValue then drops any remaining fraction toward zero, so 1.2349
            // gives 1234 and -1.2349 gives -1234.
            this.reading = BigDecimal.valueOf(reading).movePointRight(3).longValue();
        }

        public String getRssi() {
            return rssi;
        }

        public void setRssi(String rssi) {
            this.rssi = rssi;
        }

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public String getSnr() {
            return snr;
        }

        public void setSnr(String snr) {
            this.snr = snr;
        }

        /**
         * Parsed the same way as lastActive.
         */
        public long getUptime() {
            return parseTime(uptime);
        }

        public String getValve() {
            return valve;
        }

        public void setValve(String valve) {
            this.valve = valve;
        }

        public int getReportInt() {
            return reportInt;
        }

        public void setReportInt(int reportInt) {
            this.reportInt = reportInt;
        }

        public String getCtRatio() {
            return ctRatio;
        }

        public void setCtRatio(String ctRatio) {
            this.ctRatio = ctRatio;
        }

        public String getVtRatio() {
            return vtRatio;
        }

        public void setVtRatio(String vtRatio) {
            this.vtRatio = vtRatio;
        }

        public String getTimezone() {
            return timezone;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        /**
         * Per-device list of ItemsBean entries, each an int id with a name and a string value.
         */
        private List<ItemsBean> items;
        public List<ItemsBean> getItems() {
            return items;
        }

        public void setItems(List<ItemsBean> items) {
            this.items = items;
        }


        public static class ItemsBean {
            private int id;
            private String name;
            private String value;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }
    }
}

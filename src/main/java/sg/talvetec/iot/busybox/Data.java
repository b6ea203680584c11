/*
 * Holds the app's process-wide state in static fields. This state covers server addresses and
 * credentials, login flags, the MQTT and REST clients, and in-memory lists of devices, gateways,
 * alarms, servers, applications and history readings, each read and changed inside synchronized
 * blocks on lock fields. Device and gateway setters merge or replace their lists and publish
 * Notify messages, which request MQTT subscribe or unsubscribe and refresh the UI; lookups hand
 * back copies made by Duplicat or dup. Alarms are mirrored into a per-server, per-user SQLite
 * database opened by initDB. saveConfig and loadConfig keep credentials (AES-encrypted with a
 * PBKDF2 key), the JWT and the lists in a private properties file, and tryRestore reloads it. init
 * must run first, and initDB needs ApiServer and restfulUsername set, since they name the database
 * file.
 */
package sg.talvetec.iot.busybox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Data {
    private static final String TAG = Data.class.getSimpleName();
    /**
     * Set by init and used to open, write and delete the private config file, so init must run
     * before saveConfig, loadConfig, saveConfigServers or clearConfig.
     */
    public static Context mAppContext;

    /**
     * Opened by initGlobalDB under a fixed file name, so it does not depend on which server or
     * user is logged in.
     */
    public static MyDatabaseHelper dbGlobalHelper;
    /**
     * Per server and user database opened by initDB and closed and nulled by destroy; the alarm
     * database methods need initDB to have run first.
     */
    public static MyDatabaseHelper dbHelper;

    /**
     * App types compared against Device.appType; within this file only APP_TYPE_DLMS is checked,
     * to label an RS485 bridge in getDeviceType.
     */
    public static final int APP_TYPE_LORA_METER = 0;
    public static final int APP_TYPE_RS485_BRIDGE = 1;
    public static final int APP_TYPE_RS485_SLAVE = 2;
    public static final int APP_TYPE_DLMS = 3;
    public static final int APP_TYPE_LED_LIGHT = 4;
    public static final int APP_TYPE_TRANS = 1001;
    public static final int APP_TYPE_WINEXT = 1002;
    public static final int APP_TYPE_CAYENNE_LPP = 1003;
    public static final int APP_TYPE_VACC_BOX = 1004;

    public static boolean isDebug = false;
    public static String MainApiServer = "https://iot-server.example/";
    /**
     * Base URL with scheme and trailing slash, rewritten by setServer or restored from the stored
     * restful entry; initDB also builds the database file name from it.
     */
    public static String ApiServer = "https://iot-server.example/";
    public static String MqttServer = "tcp://iot-server.example:1883";
    /**
     * Each username and password pair is encrypted together with its server string by saveConfig
     * and restored by loadConfig.
     */
    public static String mqttUsername = "";
    public static String mqttPassword = "";
    public static String restfulUsername = "";
    public static String restfulPassword = "";
    /**
     * True only after tryRestore has restarted the clients from the saved file; init and a failed
     * tryRestore set it back to false.
     */
    public static boolean isFromConfig = false;
    /**
     * Cleared by init and destroy; tryRestore restarts the clients only when loginOK is already
     * true.
     */
    public static boolean loginOK = false;
    public static boolean hasLoginOK = false;
    public static boolean inLogin = false;
    /**
     * Its token and login time are written by saveConfig and restored by loadConfig only when the
     * restful credentials decrypt.
     */
    public static Jwt mJwt = new Jwt();
    public static MqttClient mqttClient;
    public static RestfulClient restfulClient;

    /**
     * Private app file holding the Properties written by saveConfig and saveConfigServers and read
     * by loadConfig.
     */
    private static final String config_file = "config.txt";

    /**
     * Devices is read and changed inside synchronized blocks on this field, including when
     * loadConfig swaps in a new list.
     */
    private static Integer LockDevices = 0;
    public static List<Device> Devices = new ArrayList<Device>();
    private static Integer LockGateways = 0;
    public static List<Gateway> Gateways = new ArrayList<Gateway>();
    private static Integer LockAlarms = 0;
    public static List<alarmsResponseBean.ResultBean> Alarms = new ArrayList<alarmsResponseBean.ResultBean>();
    /**
     * Largest alarm id added by alarmAdd since the last destroy; it is updated only while the
     * alarm lock is held.
     */
    public static int MaxServerAlarmID = 0;
    /**
     * Set by initDB to the largest alarm id in memory right after the local database page is
     * loaded, and reset to 0 by destroy.
     */
    public static int MaxUserAlarmID = 0;
    private static Integer LockServerList = 0;
    public static List<serverListResponseBean.ServersBean> ServerList = new ArrayList<serverListResponseBean.ServersBean>();
    public static boolean getServerListOk = false;

    private static Integer LockApplicationList = 0;
    public static List<ApplicationsResponseBean.ResultBean> ApplicationList = new ArrayList<ApplicationsResponseBean.ResultBean>();

    private static Integer LockHistory = 0;
    /**
     * Timezone offset stored together with History by setHistory; it starts at 8 until the first
     * call.
     */
    public static int MeterTimezon = 8;
    public static List<historyResponseBean.ItemsBean> History = new ArrayList<historyResponseBean.ItemsBean>();

    /**
     * Adopts the caller's list by reference rather than copying it, so that list becomes the
     * shared History and must not be changed by the caller afterwards.
     */
    public static void setHistory( int timezon, List<historyResponseBean.ItemsBean> list)
    {
        synchronized (LockApplicationList) {
            MeterTimezon = timezon;
            History = null;
            History = list;
        }
    }

    /**
     * Returns a new list holding the same bean objects, so callers may iterate or reorder it
     * without the lock, while changes to the beans are still shared. A null History gives an empty
     * list.
     */
    public static List<historyResponseBean.ItemsBean> getHistory()
    {
        List<historyResponseBean.ItemsBean> list = new ArrayList<historyResponseBean.ItemsBean>();
        synchronized (LockHistory) {
            if(History != null) {
                for (historyResponseBean.ItemsBean bean : History) {
                    list.add(bean);
                }
            }
        }
        return list;
    }

    /**
     * Adopts the caller's list by reference; getApplicationList and getApplicationID read it
     * afterwards.
     */
    public static void setApplicationList( List<ApplicationsResponseBean.ResultBean> list)
    {
        synchronized (LockApplicationList) {
            ApplicationList = null;
            ApplicationList = list;
        }

    }

    /**
     * Same snapshot pattern as getHistory: a new list with the same beans, empty when
     * ApplicationList is null.
     */
    public static List<ApplicationsResponseBean.ResultBean> getApplicationList()
    {
        List<ApplicationsResponseBean.ResultBean> list = new ArrayList<ApplicationsResponseBean.ResultBean>();
        synchronized(LockServerList) {
            if(ApplicationList != null) {
                for (ApplicationsResponseBean.ResultBean bean : ApplicationList)
                {
                    list.add(bean);
                }
            }
        }
        return list;
    }

    /**
     * Linear, case-sensitive search by name in which the first match wins. It returns the string
     * "0" when nothing matches or the list is null, so callers must treat "0" as not found.
     */
    public static String getApplicationID( String applicationName)
    {
         synchronized(LockServerList) {
             if(ApplicationList != null) {
                 for (ApplicationsResponseBean.ResultBean data: ApplicationList) {
                     if(data.getName().equals(applicationName))
                     {
                         return data.getId();
                     }
                 }
             }
         }

        return "0";
    }

    /**
     * Stores the caller's list by reference; setServer(String), saveConfig and saveConfigServers
     * read it later.
     */
    public static void setServerList(List<serverListResponseBean.ServersBean> servers) {
        synchronized (LockServerList) {
            ServerList = null;
            ServerList = servers;
        }
    }

    /**
     * Snapshot copy of ServerList taken under its lock; the beans themselves are shared.
     */
    public static List<serverListResponseBean.ServersBean> getServerList() {
        List<serverListResponseBean.ServersBean> list = new ArrayList<serverListResponseBean.ServersBean>();
        synchronized (LockServerList) {
            for (serverListResponseBean.ServersBean server : ServerList) {
                list.add(server);
            }
        }
        return list;
    }

    /**
     * First looks the address up case-insensitively in ServerList and applies that entry's https
     * flag and MQTT port. For an address that is not listed, the scheme is guessed from the
     * address and MQTT port 1883 is used.
     */
    public static void setServer(String address) {
        synchronized (LockServerList) {
            for (serverListResponseBean.ServersBean server : ServerList) {
                if (server.getAddress().equalsIgnoreCase(address)) {
                    setServer(address, server.isHttps(), server.getMqttPort());
                    return;
                }
            }
        }

        // Unknown servers given as a plain IPv4 address use http, everything else https
        String[] ips = address.split("\\.");
        boolean https = true;

        try {
            // Four dot-separated integers with the first above 0 switch to http. A first part of
            // 0, any count other than four, or a part that is not a number keeps https; in the
            // last case the NumberFormatException is caught and ignored.
            if (ips.length == 4) {
                if (Integer.parseInt(ips[0]) > 0 &&
                        Integer.parseInt(ips[1]) >= 0 &&
                        Integer.parseInt(ips[2]) >= 0 &&
                        Integer.parseInt(ips[3]) >= 0) {
                    https = false;
                }
            }
        }
        catch (Exception e)
        {

        }
        setServer(address, https, 1883);
    }

    public static void setServer(String address, boolean https, int mqttPort) {
        if (https) {
            ApiServer = "https://" + address + "/";
        } else {
            ApiServer = "http://" + address + "/";
        }

        MqttServer = "tcp://" + address + ":" + mqttPort;
    }

    /**
     * Stores the context statically for later file access, resets all login flags and
     * isFromConfig, and opens the global database but not the per-user one.
     */
    public static void init(Context context) {
        mAppContext = context;

        loginOK = false;
        hasLoginOK = false;
        inLogin = false;
        isFromConfig = false;
        initGlobalDB(mAppContext);
    }

    public static void initGlobalDB(Context context) {
        dbGlobalHelper = new MyDatabaseHelper(context, "global_keyvalue.db", null, 1);
    }

    public static void initDB(Context context) {
        String databaseName = ApiServer + "_" + restfulUsername + ".db";
        databaseName = databaseName.replace("/", "_").replace("\\", "_");
        dbHelper = new MyDatabaseHelper(context, databaseName, null, 1);

        // Passing 0 loads the newest page with no id limit; alarmMaxID then returns the largest id
        // in Alarms, because alarmAdd keeps that list sorted in descending order.
        alarmDBGet(0);
        MaxUserAlarmID = alarmMaxID();
    }

    /**
     * Pages backwards through stored alarms. A beforeId of 0 or less loads the newest
     * EntriesOneTime rows, and a positive one loads the next rows with smaller ids, so
     * alarmDBGet(alarmMinID()) fetches the page older than what is in memory. Rows go through
     * alarmAdd without being written back, so ids already held are skipped, yet the returned count
     * includes them.
     */
    public static int alarmDBGet(int beforeId) {
        String condition = "";

        if (beforeId > 0) {
            // beforeId is an int formatted with %d, so only digits enter the SQL text here.
            condition = String.format("where id<%d", beforeId);
        }
        String sql = String.format("select id, devType, msgType, time, sn, detail from %s %s order by id desc limit %d",
                MyDatabaseHelper.AlarmTable,
                condition,
                MyDatabaseHelper.EntriesOneTime);
        // Needs initDB to have run, otherwise dbHelper is still null and this call throws.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
        int count = 0;

        while (cursor.moveToNext()) {
            alarmsResponseBean.ResultBean alarm = new alarmsResponseBean.ResultBean();

            alarm.setId(cursor.getInt(0));
            alarm.setDevType(cursor.getInt(1));
            alarm.setMsgType(cursor.getString(2));
            alarm.setTime(cursor.getString(3));
            alarm.setSn(cursor.getString(4));
            alarm.setDetail(cursor.getString(5));

            alarmAdd(alarm, false);
            count++;
        }

        cursor.close();
        return count;
    }

    /**
     * Writes one row whose column names match the select in alarmDBGet; the time column is written
     * from getTimeStr and read back through setTime.
     */
    public static void alarmDBSave(alarmsResponseBean.ResultBean alarm) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("id", alarm.getId());
        values.put("devType", alarm.getDevType());
        values.put("msgType", alarm.getMsgType());
        values.put("time", alarm.getTimeStr());
        values.put("sn", alarm.getSn());
        values.put("detail", alarm.getDetail());

        db.insert(MyDatabaseHelper.AlarmTable, null, values);
    }

    /**
     * Inserts the alarm at its sorted position, or returns false and adds nothing when its id is
     * already present. The scan stops at the first smaller id: ids [9,7,4] plus a new 5 give i=2
     * and [9,7,5,4], while an id below all of them goes to the end. The database write happens
     * after the lock is released and only when addToDB is true.
     */
    public static boolean alarmAdd(alarmsResponseBean.ResultBean alarm, boolean addToDB) {
        synchronized (Data.LockAlarms) {
            int i = 0;

            // Alarms are kept sorted by id, newest first
            for (alarmsResponseBean.ResultBean tmp : Alarms) {
                if (tmp.getId() == alarm.getId()) {
                    return false;
                }
                if (tmp.getId() < alarm.getId()) {
                    break;
                }
                i++;
            }

            Alarms.add(i, alarm);
            // Under the lock, so MaxServerAlarmID only ever grows until destroy resets it to 0.
            if (alarm.getId() > Data.MaxServerAlarmID) {
                Data.MaxServerAlarmID = alarm.getId();
            }
        }

        if (addToDB) {
            alarmDBSave(alarm);
        }

        return true;
    }

    /**
     * Relies on the descending order kept by alarmAdd, so the first element holds the largest id;
     * 0 stands for an empty list.
     */
    public static int alarmMaxID() {
        synchronized (LockAlarms) {
            if (Alarms.size() > 0) {
                return Alarms.get(0).getId();
            } else {
                return 0;
            }
        }
    }

    /**
     * The last element holds the smallest id, which is the bound for loading the next older page.
     * A result of 0 means the list is empty, and alarmDBGet treats 0 as no limit.
     */
    public static int alarmMinID() {
        synchronized (LockAlarms) {
            if (Alarms.size() > 0) {
                return Alarms.get(Alarms.size() - 1).getId();
            } else {
                return 0;
            }
        }
    }

    /**
     * Ends the session. Both clients are stopped and dropped, the login flags cleared, and the
     * device, gateway and alarm lists replaced with new empty ones. The config file is reduced to
     * the server list, the per-user database closed and both alarm id marks set to 0. Code still
     * holding the old list objects keeps their old contents.
     */
    public static void destroy() {
        Log.e(TAG, "Destroy now, mqtt=" + Data.mqttClient + ", restful=" + Data.restfulClient);
        if (Data.mqttClient != null) {
            Data.mqttClient.MyStop();
            Data.mqttClient = null;
        }
        if (Data.restfulClient != null) {
            Data.restfulClient.MyStop();
            Data.restfulClient = null;
        }
        Data.loginOK = false;
        Data.hasLoginOK = false;
        Data.inLogin = false;
        synchronized (LockDevices) {
            Data.Devices = null;
            Data.Devices = new ArrayList<Device>();
        }
        synchronized (LockGateways) {
            Data.Gateways = null;
            Data.Gateways = new ArrayList<Gateway>();
        }
        synchronized (LockAlarms) {
            Data.Alarms = null;
            Data.Alarms = new ArrayList<alarmsResponseBean.ResultBean>();
        }

        // clearConfig rewrites the file through saveConfigServers, so the known servers survive
        // while credentials, the JWT, devices and gateways are removed.
        clearConfig();

        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        MaxUserAlarmID = 0;
        MaxServerAlarmID = 0;
    }

    /**
     * Requests an MQTT subscription for every device topic and then every gateway topic,
     * publishing while each lock is held.
     */
    public static void subscriptAll() {
        synchronized (Data.LockDevices) {
            for (Data.Device dev : Data.Devices) {
                Notify.publish(NotifyMsg.MT_REQ_SUBSCRIPT, MqttClient.devToTopic(dev));
            }
        }
        synchronized (Data.LockGateways) {
            for (Data.Gateway gateway : Data.Gateways) {
                Notify.publish(NotifyMsg.MT_REQ_SUBSCRIPT, MqttClient.gatewayToTopic(gateway));
            }
        }
    }

    /**
     * Wrappers that make Gson write and read each list under the keys gateways, devices and
     * servers, the same keys the saved properties and the default server JSON use.
     */
    public static class GwList {
        List<Gateway> gateways;
    }

    public static class DevList {
        List<Device> devices;
    }

    public static class CServerList {
        List<serverListResponseBean.ServersBean> servers;
    }

    /**
     * Gateway record whose identity is its mac alone; equals is what indexOf relies on in
     * setGateways.
     */
    public static class Gateway {

        public String mac;
        public String name;
        public String desc;
        public long createAt;
        public long firstOnline;
        public long lastUpdate;
        public int orgID;

        /**
         * Only the mac decides equality, ignoring case; obj must be a Gateway because it is cast
         * directly.
         */
        @Override
        public boolean equals(Object obj) {
            Gateway gw2 = (Gateway) obj;
            return mac.equalsIgnoreCase(gw2.mac);
        }

        /**
         * Field-by-field copy; every field is a String or a primitive, so the copy shares nothing
         * mutable with the stored gateway.
         */
        public Gateway dup() {
            Gateway gw = new Gateway();

            gw.mac = mac;
            gw.name = name;
            gw.desc = desc;
            gw.createAt = createAt;
            gw.firstOnline = firstOnline;
            gw.lastUpdate = lastUpdate;
            gw.orgID = orgID;

            return gw;
        }

        /**
         * Falls back to the grouped mac when the name is empty or only repeats the mac; a
         * 16-character mac is shown as four space-separated groups of four.
         */
        public String getDisplayName() {
            if (TextUtils.isEmpty(name) ||
                    name.equalsIgnoreCase(mac)) {
                return Data.formatGatewayMac(mac);
            }
            return name;
        }

        /**
         * Both overloads pass lastUpdate to Data.getLastActive, and the flag picks the short form.
         */
        public String getLastActive() {
            return Data.getLastActive(false, lastUpdate);
        }

        public String getLastActive(boolean s) {
            return Data.getLastActive(s, lastUpdate);
        }

        public String getContent() {
            return "Mac " + formatGatewayMac(mac);
        }
    }

    /**
     * Callback used by forAll; returning true stops the iteration early.
     */
    public static interface devCallback {
        public boolean forAllDevice(Device dev);
    }

    /**
     * Device record whose identity is its devEUI plus, for RS485 slaves, devType and sn. The
     * numeric getters show negative values as "N/A", and getVersion does the same for -1 only.
     */
    public static class Device {

        public String nickname = "";
        public String devEUI = "unknow";
        public String sn = "";
        public int devType = 0;
        public String address = "";
        public String organizationID = "";
        public String organization = "";
        public String applicationID = "";
        public String application = "";
        public int appType = 0;
        public long lastActive = 0;
        public long uptime = 0;
        public double reading = 0;
        public double prepayment = 0;
        public int alarm = 0;
        public int battery = 100;
        public int batteryVol = 0;
        public int version = 0;
        public String rssi = "N/A";
        public String snr = "N/A";
        public String valve = "N/A";
        public String pulseunit = "N/A";
        public String reportInt = "N/A";
        public String ctRatio = "N/A";
        public String vtRatio = "N/A";
        public String timezone = "N/A";
        public Boolean admin = false;
        /**
         * Extra readings, which may be null; CopyExReading and getContent both handle null, and
         * getContent leaves out items with an id of 1000 or more.
         */
        public List<ExReadingItem> exReading;
        /**
         * Type codes 101 and up are separate from the 0 to 10 range; getDeviceType maps each code
         * to a label, and DEV_TYPE_TEMP has no case there, so it shows as Unknown(type=8).
         */
        public static final int DEV_TYPE_485_SLAVE = 101;
        public static final int DEV_TYPE_TRANSPARENT = 201;
        public static final int DEV_TYPE_VINEXT_TEMP = 202;
        public static final int DEV_TYPE_CAYENNE_SENSOR = 203;
        public static final int DEV_TYPE_GAS_VALVE = 0;
        public static final int DEV_TYPE_GAS = 1;
        public static final int DEV_TYPE_WATER_VALVE = 2;
        public static final int DEV_TYPE_485_BRIDGE = 3;
        public static final int DEV_TYPE_CYBLE = 4;
        public static final int DEV_TYPE_ENERGY_METER = 5;
        public static final int DEV_TYPE_CT_METER = 6;
        public static final int DEV_TYPE_PULSE = 7;
        public static final int DEV_TYPE_TEMP = 8;
        public static final int DEV_TYPE_LED_LIGHT = 9;
        public static final int DEV_TYPE_VALVE_CONTROLLER = 10;


        public static class ExReadingItem {
            public int id;
            public String name;
            public String value;

            ExReadingItem(int id, String name, String value) {
                this.id = id;
                this.name = name;
                this.value = value;
            }
        }

        /**
         * A matching devEUI, compared ignoring case, is enough unless either side is a slave; then
         * both must be slaves with equal sn. Bridge X and slave X with sn S differ, while two
         * slaves of X with sn S are equal. obj must be a Device because it is cast directly.
         */
        @Override
        public boolean equals(Object obj) {
            Device dev1 = this;
            Device dev2 = (Device) obj;
            if (!dev1.devEUI.equalsIgnoreCase(dev2.devEUI)) {
                return false;
            }
            // RS485 slaves share the bridge's devEUI and are told apart by sn
            if (dev2.devType != DEV_TYPE_485_SLAVE &&
                    dev1.devType != DEV_TYPE_485_SLAVE) {
                return true;
            }
            if (dev1.devType == dev2.devType &&
                    dev2.sn.equals(dev1.sn)) {
                return true;
            }
            return false;
        }

        /**
         * Deep-copies each item into a new list; null input gives an empty list, so Duplicat turns
         * a null exReading into an empty one.
         */
        public List<ExReadingItem> CopyExReading(List<ExReadingItem> s) {
            List<ExReadingItem> d = new ArrayList<>();

            if (s == null) {
                return d;
            }
            for (ExReadingItem it : s) {
                d.add(new ExReadingItem(it.id, it.name, it.value));
            }
            return d;
        }

        /**
         * Converts device-list response items into ExReadingItem, with the same rule that null
         * input yields an empty list.
         */
        public List<ExReadingItem> CopyExReading2(List<devicesResponseBean.ResultBean.ItemsBean> s) {
            List<ExReadingItem> d = new ArrayList<>();

            if (s == null) {
                return d;
            }
            for (devicesResponseBean.ResultBean.ItemsBean it : s) {
                d.add(new ExReadingItem(it.getId(), it.getName(), it.getValue()));
            }
            return d;
        }

        /**
         * Converts single-device response items into ExReadingItem, again returning an empty list
         * for null input.
         */
        public List<ExReadingItem> CopyExReading3(List<DeviceResponseBean.ItemsBean> s) {
            List<ExReadingItem> d = new ArrayList<>();

            if (s == null) {
                return d;
            }
            for (DeviceResponseBean.ItemsBean it : s) {
                d.add(new ExReadingItem(it.getId(), it.getName(), it.getValue()));
            }
            return d;
        }

        /**
         * Case-insensitive substring match on nickname, devEUI, sn or address. An empty filter
         * matches every device, because indexOf of "" is 0.
         */
        public boolean Filter(String f) {
            f = f.toLowerCase();

            if (nickname.toLowerCase().indexOf(f) >= 0) {
                return true;
            } else if (devEUI.toLowerCase().indexOf(f) >= 0) {
                return true;
            } else if (sn.toLowerCase().indexOf(f) >= 0) {
                return true;
            } else if (address.toLowerCase().indexOf(f) >= 0) {
                return true;
            }

            return false;
        }

        /**
         * Copies every field: strings are shared since they are immutable, and exReading is
         * rebuilt by CopyExReading. A field added to Device must be copied here too, or every
         * lookup will return it at its default value.
         */
        public Device Duplicat() {
            Device d = new Device();

            d.nickname = nickname;
            d.devEUI = devEUI;
            d.sn = sn;
            d.devType = devType;
            d.address = address;
            d.organizationID = organizationID;
            d.organization = organization;
            d.applicationID = applicationID;
            d.application = application;
            d.appType = appType;
            d.lastActive = lastActive;
            d.uptime = uptime;
            d.reading = reading;
            d.prepayment = prepayment;
            d.alarm = alarm;
            d.battery = battery;
            d.batteryVol = batteryVol;
            d.version = version;
            d.rssi = rssi;
            d.snr = snr;
            d.valve = valve;
            d.admin = admin;
            d.pulseunit = pulseunit;
            d.reportInt = reportInt;
            d.ctRatio = ctRatio;
            d.vtRatio = vtRatio;
            d.timezone = timezone;
            d.exReading = CopyExReading(exReading);
            return d;
        }

        /**
         * Order of preference: a nickname that differs from devEUI, then an sn that differs from
         * devEUI, and finally the devEUI itself, grouped by four when it has 16 characters.
         */
        public String getDisplayName() {
            if (!TextUtils.isEmpty(nickname) &&
                    !nickname.equalsIgnoreCase(devEUI)) {
                return nickname;
            }
            if (!TextUtils.isEmpty(sn) &&
                    !sn.equalsIgnoreCase(devEUI)) {
                return sn;
            }
            return Data.formatDevEUI(devEUI);

        }

        /**
         * Builds the one-line summary for a device, with parts joined by ", "; dataNum counts the
         * parts already appended so separators fall only between them.
         */
        public Spanned getContent() {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

            int dataNum = 0;
            if (devType == DEV_TYPE_485_SLAVE) {
                // The first extra reading of a slave is not shown
                if (exReading != null && exReading.size() > 0) {
                    for (int i = 1; i < exReading.size(); i++) {
                        ExReadingItem it = exReading.get(i);
                        if (it.id < 1000) {
                            if (dataNum > 0) {
                                stringBuilder.append(", ");
                            }
                            stringBuilder.append(it.name + " ");
                            stringBuilder.append(it.value);
                            dataNum++;
                        }
                    }
                }
                // Slaves return here, so the reading, the balance and the general extra-reading
                // loop below never apply to them.
                return stringBuilder;
            }

            // Valve controllers show the valve state instead of a reading; every other type shows
            // the reading unless it is negative.
            if (devType == DEV_TYPE_VALVE_CONTROLLER) {
                stringBuilder.append("Valve ");
                stringBuilder.append(valve);
                dataNum++;
            } else if (reading >= 0) {
                stringBuilder.append("Reading ");
                stringBuilder.append(getReading());
                dataNum++;
            }

            // Of the types hasValve accepts, only gas valve, water valve and energy meter reach
            // this branch and get a balance.
            if (hasValve() &&
                    devType != DEV_TYPE_LED_LIGHT &&
                    devType != DEV_TYPE_VALVE_CONTROLLER) {
                if (dataNum > 0) {
                    stringBuilder.append(", ");
                }
                stringBuilder.append("Balance ");
                stringBuilder.append(getBalance());
                dataNum++;
            }

            // Example: a gas meter with reading 12.5, prepayment 20 and one item with id 1, name T
            // and value 3 shows "Reading 12.500, Balance 7.500, T 3", with the balance in orange
            // because 7.5 lies between 3 and 10.
            for (int i = 0; exReading != null && i < exReading.size(); i++) {
                ExReadingItem it = exReading.get(i);

                if (it.id < 1000) {
                    if (dataNum > 0) {
                        stringBuilder.append(", ");
                    }
                    stringBuilder.append(it.name + " ");
                    stringBuilder.append(it.value);
                    dataNum++;
                }
            }

            return stringBuilder;
        }

        /**
         * True for type codes 0, 1, 2, 4 and 7.
         */
        public boolean hasPulseunit() {
            return devType == DEV_TYPE_GAS_VALVE || devType == DEV_TYPE_GAS ||
                    devType == DEV_TYPE_WATER_VALVE || devType == DEV_TYPE_PULSE ||
                    devType == DEV_TYPE_CYBLE;
        }

        /**
         * Negative types give "N/A" and unknown non-negative ones give "Unknown(type=N)". The
         * RS485 bridge label depends on appType, so appType must be set before this is called.
         */
        public String getDeviceType() {
            String strType;

            if (devType < 0) {
                strType = "N/A";
            } else {
                switch (devType) {
                    case DEV_TYPE_GAS_VALVE:
                        strType = "Gas meter with valve";
                        break;
                    case DEV_TYPE_485_BRIDGE:
                        if (appType == APP_TYPE_DLMS) {
                            strType = "DLMS bridge";
                        } else {
                            strType = "RS485 bridge";
                        }
                        break;
                    case DEV_TYPE_485_SLAVE:
                        strType = "RS485 slave";
                        break;
                    case DEV_TYPE_CAYENNE_SENSOR:
                        strType = "Cayenne protocol sensor";
                        break;
                    case DEV_TYPE_GAS:
                        strType = "Pulse output meter";
                        break;
                    case DEV_TYPE_WATER_VALVE:
                        strType = "Water meter with valve";
                        break;
                    case DEV_TYPE_CYBLE:
                        strType = "Cyble";
                        break;
                    case DEV_TYPE_ENERGY_METER:
                        strType = "Energy meter";
                        break;
                    case DEV_TYPE_CT_METER:
                        strType = "CT meter";
                        break;
                    case DEV_TYPE_PULSE:
                        strType = "Pulse counter meter";
                        break;
                    case DEV_TYPE_VALVE_CONTROLLER:
                        strType = "Valve controller";
                        break;
                    case DEV_TYPE_LED_LIGHT:
                        strType = "LED light";
                        break;
                    case DEV_TYPE_TRANSPARENT:
                        strType = "Transparent device";
                        break;
                    case DEV_TYPE_VINEXT_TEMP:
                        strType = "Winext hygrothermograph";
                        break;
                    default:
                        strType = "Unknown(type=" + devType + ")";
                        break;
                }
            }

            return strType;
        }

        /**
         * getContent uses this to decide on showing a balance, after further excluding LED lights
         * and valve controllers.
         */
        public boolean hasValve() {
            return devType == DEV_TYPE_GAS_VALVE ||
                    devType == DEV_TYPE_WATER_VALVE ||
                    devType == DEV_TYPE_ENERGY_METER ||
                    devType == DEV_TYPE_LED_LIGHT ||
                    devType == DEV_TYPE_VALVE_CONTROLLER;
        }

        public String getLastActive() {
            return Data.getLastActive(false, lastActive);
        }

        public String getLastActive(boolean s) {
            return Data.getLastActive(s, lastActive);
        }

        /**
         * Both 0 and -1 mean unknown and give an empty string; any other value is read as epoch
         * milliseconds and formatted in the default time zone.
         */
        public String getUptime() {
            if (uptime == 0 || uptime == -1) {
                return "";
            }

            Date time = new Date(uptime);
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            return format.format(time);
        }

        /**
         * Returns a Spanned so it can be appended into the builder in getContent; 5 is shown as
         * "5.000", with the decimal separator following the default locale.
         */
        public Spanned getReading() {
            Spanned s;

            if (reading < 0) {
                s = new SpannableString("N/A");
            } else {
                s = new SpannableString(String.format("%.3f", reading));
            }

            return s;
        }

        /**
         * Unlike getReading, both zero and negative readings give "0", so callers always get a
         * number string and never "N/A".
         */
        public String getRawReading() {
            if (reading <= 0) {
                return "0";
            }

            return String.format("%.3f", reading);
        }

        /**
         * The balance is prepayment minus reading, or "N/A" when either value is negative. A gas
         * meter turns orange above 3 and below 10 and red at 3 or below; other types turn orange
         * above 1 and below 3 and red at 1 or below. A balance of 2.5 is therefore red on a gas
         * meter and orange elsewhere.
         */
        public Spanned getBalance() {
            if (reading < 0 || prepayment < 0) {
                return new SpannableString("N/A");
            }

            double tmp = prepayment - reading;
            String color = null;
            SpannableString spannable = new SpannableString(String.format("%.3f", tmp));

            // Low balance is shown in orange, very low in red; gas meters use higher thresholds
            if (devType == DEV_TYPE_GAS_VALVE) {
                if (tmp < 10 && tmp > 3) {
                    color = "#FF6100";
                } else if (tmp <= 3) {
                    color = "#FF0000";
                }
            } else {
                if (tmp < 3 && tmp > 1) {
                    color = "#FF6100";
                } else if (tmp <= 1) {
                    color = "#FF0000";
                }
            }
            if (color != null) {
                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor(color));
                // The colour span covers the whole formatted number.
                spannable.setSpan(redSpan, 0, spannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            return spannable;
        }

        public Spanned getPrepayment() {
            Spanned s;

            if (prepayment < 0) {
                s = new SpannableString("N/A");
            } else {
                s = new SpannableString(String.format("%.3f", prepayment));
            }

            return s;
        }

        /**
         * Same rule as getRawReading: zero and negative values both give "0".
         */
        public String getRawPrepayment() {
            if (prepayment <= 0) {
                return "0";
            }

            return String.format("%.3f", prepayment);
        }

        /**
         * Formats as a percentage, so 87 gives "87%"; a negative value means unknown.
         */
        public String getBattery() {
            String v;

            if (battery < 0) {
                v = "N/A";
            } else {
                v = String.format("%d%%", battery);
            }
            return v;
        }

        /**
         * batteryVol counts tenths of a volt, so 36 gives "3.6 V".
         */
        public String getBatteryVol() {
            String v;

            if (batteryVol < 0) {
                v = "N/A";
            } else {
                v = String.format("%.1f V", batteryVol / 10.0);
            }
            return v;
        }

        /**
         * Decodes the alarm bit flags into a comma-separated list, while bit 0x0001 and bits above
         * 0x0080 are not reported. Bits 0x0002 and 0x0008 read as current alarms on CT meters and
         * as valve alarms on every other type. Alarm 0x0044, for example, gives "Signal, Battery".
         */
        public String getAlarm() {
            String msg = "";

            if ((alarm & 0x0002) != 0) {

                if (devType == DEV_TYPE_CT_METER) {
                    msg += "High current";
                } else {
                    msg += "Valve fault";
                }
            }

            if ((alarm & 0x0004) != 0) {
                if (!msg.isEmpty()) {
                    msg += ", ";
                }
                msg += "Signal";
            }
            if ((alarm & 0x0008) != 0) {
                if (!msg.isEmpty()) {
                    msg += ", ";
                }
                if (devType == DEV_TYPE_CT_METER) {
                    msg += "Low current";
                } else {
                    msg += "Valve close";
                }
            }
            if ((alarm & 0x0010) != 0) {
                if (!msg.isEmpty()) {
                    msg += ", ";
                }
                msg += "Steal";
            }
            if ((alarm & 0x0020) != 0) {
                if (!msg.isEmpty()) {
                    msg += ", ";
                }
                msg += "Prepay";
            }
            if ((alarm & 0x0040) != 0) {
                if (!msg.isEmpty()) {
                    msg += ", ";
                }
                msg += "Battery";
            }
            if ((alarm & 0x0080) != 0) {
                if (!msg.isEmpty()) {
                    msg += ", ";
                }
                msg += "Reboot";
            }

            return msg;
        }

        /**
         * Three 4-bit fields: bits 8 to 11, bits 4 to 7 and bits 0 to 3, so 0x123 gives "v1.2.3".
         * Only -1 means N/A; any other negative value is still decoded through the masks.
         */
        public String getVersion() {
            if (version == -1) {
                return "N/A";
            }
            return "v" + ((version >> 8) & 0x0F) +
                    "." + ((version >> 4) & 0x0F) +
                    "." + (version & 0x0F);
        }
    }


    /**
     * Returns copies of every device with this devEUI, ignoring case, such as a bridge together
     * with its slaves; the list is empty when none match.
     */
    public static List<Device> lookupAllDevice(String devEUI) {
        List<Device> result = new ArrayList<>();
        synchronized (LockDevices) {
            for (Device dev : Devices) {
                if (dev.devEUI.equalsIgnoreCase(devEUI)) {
                    result.add(dev.Duplicat());
                }
            }
        }
        return result;
    }

    /**
     * With an empty or null sn, returns a copy of the first device carrying the devEUI, whatever
     * its type. Otherwise only a slave with exactly that sn matches, and null is returned when
     * nothing does.
     */
    public static Device lookupDeviceWithSlave(String devEUI, String sn) {
        synchronized (LockDevices) {
            for (Device dev : Devices) {
                if (!dev.devEUI.equalsIgnoreCase(devEUI)) {
                    continue;
                }
                if (TextUtils.isEmpty(sn)) {
                    return dev.Duplicat();
                }
                if (dev.devType == Device.DEV_TYPE_485_SLAVE &&
                        dev.sn.equals(sn)) {
                    return dev.Duplicat();
                }
            }
        }
        return null;
    }

    /**
     * Returns the first match by devEUI, so when a bridge and its slaves share a devEUI the result
     * depends on list order.
     */
    public static Device lookupDevice(String devEUI) {
        synchronized (LockDevices) {
            for (Device dev : Devices) {
                if (!dev.devEUI.equalsIgnoreCase(devEUI)) {
                    continue;
                }

                return dev.Duplicat();
            }
        }

        return null;
    }

    /**
     * Compares the value against both devEUI and sn, ignoring case, and returns a copy of the
     * first device that matches either.
     */
    public static Device lookupDeviceBySn(String sn) {
        synchronized (LockDevices) {
            for (Device dev : Devices) {
                if (!dev.devEUI.equalsIgnoreCase(sn) &&
                        !dev.sn.equalsIgnoreCase(sn)) {
                    continue;
                }

                return dev.Duplicat();
            }
        }

        return null;
    }

    /**
     * Only strings of exactly 16 characters are grouped, so 0011223344556677 becomes 0011 2233
     * 4455 6677; anything else is returned unchanged.
     */
    public static String formatDevEUI(String devEUI) {
        if (devEUI.length() != 16) {
            return devEUI;
        }

        return devEUI.substring(0, 4) + " " +
                devEUI.substring(4, 8) + " " +
                devEUI.substring(8, 12) + " " +
                devEUI.substring(12, 16);
    }

    /**
     * Same grouping as formatDevEUI, applied to 16-character gateway macs.
     */
    public static String formatGatewayMac(String mac) {
        if (mac.length() != 16) {
            return mac;
        }

        return mac.substring(0, 4) + " " +
                mac.substring(4, 8) + " " +
                mac.substring(8, 12) + " " +
                mac.substring(12, 16);


    }

    /**
     * 0 and -1 mean never and give "". A time under 24 hours old on the same day of the year shows
     * as HH:mm. One under 48 hours old that lands on today when a day is added counts as
     * yesterday: at 09:00, a time of 22:00 the previous evening gives "Yesterday 22:00". Anything
     * older shows a date, plus the time unless ifShort is set.
     */
    public static String getLastActive(boolean ifShort, long lastActive) {
        if (lastActive == 0 || lastActive == -1) {
            return "";
        }
        Date activeDay = new Date(lastActive);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(activeDay);

        Date today = new Date();
        Calendar todayCal = Calendar.getInstance();
        todayCal.setTime(today);

        if (today.getTime() - lastActive < 24 * 60 * 60 * 1000 &&
                calendar.get(Calendar.DAY_OF_YEAR) == todayCal.get(Calendar.DAY_OF_YEAR)) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            return sdf.format(calendar.getTime());
        }

        if (today.getTime() - lastActive < 48 * 60 * 60 * 1000) {
            Calendar yesterday = Calendar.getInstance();
            yesterday.setTime(new Date(lastActive + 24 * 60 * 60 * 1000));
            if (yesterday.get(Calendar.DAY_OF_YEAR) == todayCal.get(Calendar.DAY_OF_YEAR)) {
                if (ifShort) {
                    return "Yesterday";
                }
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                return "Yesterday " + sdf.format(calendar.getTime());
            }
        }

        SimpleDateFormat sdf;

        if (ifShort) {
            sdf = new SimpleDateFormat("yyyy/MM/dd");
        } else {
            sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        }

        return sdf.format(calendar.getTime());
    }

    /**
     * Passes each live device, not a copy, to the callback while the device lock is held. The
     * callback must not add or remove devices, which would make the for-each loop throw
     * ConcurrentModificationException.
     */
    public static void forAll(Data.devCallback dev) {
        synchronized (Data.LockDevices) {
            for (Data.Device d : Devices) {
                if (dev.forAllDevice(d)) {
                    break;
                }
            }
        }
    }

    /**
     * Compares the old list with the new one through Device.equals. Topics of devices that
     * disappeared are unsubscribed, new devices are subscribed and shared ones are left alone; old
     * [A,B] and new [B,C] unsubscribe A and subscribe C. The UI update is published after the lock
     * is released.
     */
    public static void setDevices(List<Device> devices) {
        synchronized (Data.LockDevices) {
            for (Data.Device dev : Devices) {
                if (devices.indexOf(dev) >= 0) {
                    continue;
                }
                Notify.publish(NotifyMsg.MT_REQ_UNSUBSCRIPT, MqttClient.devToTopic(dev));
            }


            for (Data.Device dev : devices) {
                if (Devices.indexOf(dev) >= 0) {
                    continue;
                }
                Notify.publish(NotifyMsg.MT_REQ_SUBSCRIPT, MqttClient.devToTopic(dev));
            }

            // clear and addAll keep the same Devices object, so the caller's list is copied in
            // rather than adopted.
            Devices.clear();
            Devices.addAll(devices);
        }
        Notify.publish(new NotifyMsg(NotifyMsg.MT_UI_DEVICE_UPDATE));
    }

    /**
     * Replaces a matching device in place or appends a new one, and only a new device triggers a
     * subscription. A non-slave replaces the first device with exactly the same devEUI, whatever
     * that device's type, comparing case-sensitively unlike equals; a slave replaces only a slave
     * with the same devEUI and sn.
     */
    public static void setDevice(Data.Device dev) {
        boolean isAdd = true;
        synchronized (Data.LockDevices) {
            int i = 0;

            for (Data.Device tmpDev : Devices) {
                if (tmpDev.devEUI.equals(dev.devEUI)) {
                    if (dev.devType == Device.DEV_TYPE_485_SLAVE) {
                        if (tmpDev.devType != Device.DEV_TYPE_485_SLAVE ||
                                !dev.sn.equals(tmpDev.sn)) {
                            i++;
                            continue;
                        }
                    }

                    // The break right after the removal keeps the for-each iterator from being
                    // used again; i is left at the removed element's index.
                    Devices.remove(tmpDev);
                    isAdd = false;
                    break;
                }
                i++;
            }

            // i equals the size only when nothing matched, and then the device is appended.
            // Otherwise it is reinserted where the old one stood: for [A,B,C], an update of B
            // removes it at index 1 and puts the new B back at index 1.
            if (i == Devices.size()) {
                Devices.add(dev);
            } else {
                Devices.add(i, dev);
            }

            if (isAdd) {
                Notify.publish(NotifyMsg.MT_REQ_SUBSCRIPT, MqttClient.devToTopic(dev));
            }
        }
        Notify.publish(new NotifyMsg(NotifyMsg.MT_UI_DEVICE_UPDATE, dev.devEUI));

    }

    /**
     * Removes only the first device whose devEUI matches exactly, so slaves sharing a bridge's
     * devEUI remain in the list; when a bridge is removed, a fresh device list is requested. The
     * UI update is published even when nothing was removed.
     */
    public static boolean deleteDevice(String devEUI) {
        boolean success = false;

        synchronized (Data.LockDevices) {
            for (Data.Device dev : Devices) {
                if (!dev.devEUI.equals(devEUI)) {
                    continue;
                }

                Devices.remove(dev);
                success = true;
                if (dev.devType == Device.DEV_TYPE_485_BRIDGE) {
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_REQ_GET_DEVICES));
                }
                break;
            }
        }
        Notify.publish(new NotifyMsg(NotifyMsg.MT_UI_DEVICE_UPDATE));
        return success;
    }

    /**
     * Removes the first slave with this sn, whatever its devEUI, comparing sn case-sensitively.
     */
    public static boolean deleteSlaveMeter(String sn) {
        boolean success = false;

        synchronized (Data.LockDevices) {
            for (Data.Device dev : Devices) {
                if (dev.devType != Device.DEV_TYPE_485_SLAVE ||
                        !dev.sn.equals(sn)) {
                    continue;
                }

                Devices.remove(dev);
                success = true;
                break;
            }
        }
        Notify.publish(new NotifyMsg(NotifyMsg.MT_UI_DEVICE_UPDATE));
        return success;
    }

    /**
     * Uses the same comparison as setDevices, by mac ignoring case, and then replaces the
     * contents. Every gateway in the new list then gets a details request and a subscription
     * request, so gateways that were already present are subscribed again.
     */
    public static void setGateways(List<Gateway> gateways) {
        synchronized (Data.LockGateways) {
            for (Data.Gateway gw : Gateways) {
                if (gateways.indexOf(gw) >= 0) {
                    continue;
                }
                Notify.publish(NotifyMsg.MT_REQ_UNSUBSCRIPT, MqttClient.gatewayToTopic(gw));
            }

            for (Data.Gateway gw : gateways) {
                if (Gateways.indexOf(gw) >= 0) {
                    continue;
                }
                Notify.publish(NotifyMsg.MT_REQ_SUBSCRIPT, MqttClient.gatewayToTopic(gw));
            }

            Gateways.clear();
            Gateways.addAll(gateways);

            for (Gateway gw: gateways) {
                Notify.publish(NotifyMsg.MT_REQ_GET_ONE_GATEWAY, gw.mac);
                Notify.publish(NotifyMsg.MT_REQ_SUBSCRIPT, MqttClient.gatewayToTopic(gw));
            }
        }
        Notify.publish(new NotifyMsg(NotifyMsg.MT_UI_GATEWAY_UPDATE));
    }

    /**
     * Returns a copy from dup, or null when no gateway has this mac.
     */
    public static Gateway lookupGateway(String mac) {
        synchronized (Data.LockGateways) {
            for (Data.Gateway gw : Gateways) {
                if (!gw.mac.equalsIgnoreCase(mac)) {
                    continue;
                }

                return gw.dup();
            }
        }
        return null;
    }

    /**
     * firstOnline is always overwritten, but lastUpdate only moves forward: a stored 100 and an
     * incoming 90 keep 100. An unknown mac returns false and publishes nothing.
     */
    public static boolean updateGateway(String mac, long firstOnline, long lastUpdate) {
        boolean found = false;
        synchronized (Data.LockGateways) {
            for (Data.Gateway gw : Gateways) {
                if (!gw.mac.equalsIgnoreCase(mac)) {
                    continue;
                }

                gw.firstOnline = firstOnline;
                if (gw.lastUpdate < lastUpdate) {
                    gw.lastUpdate = lastUpdate;
                }
                found = true;
                break;
            }
        }
        if (found) {
            Notify.publish(NotifyMsg.MT_UI_GATEWAY_UPDATE, mac);
        }

        return found;
    }

    /**
     * Number of bits requested from PBKDF2, which yields a 32-byte AES key.
     */
    private static final int KeyLength = 256;
    private static final String CipherMode = "AES/ECB/PKCS5Padding";
    private static final String key1 = "KEY_PART_1_PLACEHOLDER";
    private static final String key2 = "KEY_PART_2_PLACEHOLDER";

    /**
     * Produces 32 fresh random bytes for each encryption; the salt is stored beside the cipher
     * text so decryption can derive the same key.
     */
    private static byte[] genSalt() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] bytes = new byte[32];

        secureRandom.nextBytes(bytes);

        return bytes;
    }

    /**
     * Derives the key with PBKDF2-HMAC-SHA1 from the two key parts joined, the salt and 234
     * iterations. The same salt always yields the same key, which decryptUserinfo depends on.
     */
    private static byte[] genKey(byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec((key1 + key2).toCharArray(), salt, 234, KeyLength);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] key = factory.generateSecret(spec).getEncoded();

        Log.e(TAG, "genKey: salt len=" + salt.length + ", data=" + salt[0] + "..." + salt[salt.length-1]);
        return key;
    }

    // Result is "<base64 salt>.<base64 cipher text>"
    private static String encryptUserInfo(String server, String username, String password) {
        // Server, username and password are serialized to JSON with Gson before encryption; any
        // failure returns "" rather than null.
        LoginRequestBean bean = new LoginRequestBean(server, username, password);
        Gson gson = new Gson();
        String data = gson.toJson(bean);

        try {
            byte[] salt = genSalt();
            byte[] key = genKey(salt);

            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance(CipherMode);
            cipher.init(Cipher.ENCRYPT_MODE, spec);

            // getBytes uses the platform default charset, and decryptUserinfo decodes the plain
            // text with that same default.
            byte[] encryptData = cipher.doFinal(data.getBytes());

            Log.e(TAG, "encrypted len=" + encryptData.length + ", data=" +
                    encryptData[0] + "." + encryptData[1] + "..." + encryptData[encryptData.length - 1]);

            // No '.' can appear in Base64 output, so the first dot always separates salt from
            // cipher text; the line breaks that Base64.DEFAULT adds are accepted again by
            // Base64.decode.
            return new String(Base64.encode(salt, Base64.DEFAULT)) + "." +
                    new String(Base64.encode(encryptData, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "encrypt failed: " + e);
            return "";
        }
    }

    /**
     * Reverses encryptUserInfo: it splits at the first dot, decodes both parts, derives the key
     * again from the salt, decrypts and parses the JSON. A missing dot or any decode, decrypt or
     * parse failure returns null.
     */
    private static LoginRequestBean decryptUserinfo(String cookies) {
        try {
            int dot = cookies.indexOf('.');
            if (dot < 0) {
                Log.e(TAG, "decrypt bad format: " + cookies);
                return null;
            }

            byte[] salt = Base64.decode(cookies.substring(0, dot), Base64.DEFAULT);
            byte[] encryptedData = Base64.decode(cookies.substring(dot + 1), Base64.DEFAULT);

            Log.e(TAG, "befor decrypt len=" + encryptedData.length + ", data=" +
                    encryptedData[0] + "." + encryptedData[1] + "..." + encryptedData[encryptedData.length - 1]);

            byte[] key = genKey(salt);
            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance(CipherMode);
            cipher.init(Cipher.DECRYPT_MODE, spec);

            byte[] rawData = cipher.doFinal(encryptedData);
            String jsonData = new String(rawData);

            Gson gson = new Gson();
            return gson.fromJson(jsonData, LoginRequestBean.class);
        } catch (Exception e) {
            Log.e(TAG, "decrypt failed: " + e);
            return null;
        }
    }

    /**
     * Overwrites the whole file with only the server list JSON; clearConfig relies on this to keep
     * the servers after deleting everything else.
     */
    public static void saveConfigServers() {
        Properties properties = new Properties();
        synchronized (Data.LockServerList) {
            CServerList list = new CServerList();
            list.servers = ServerList;
            String json = new Gson().toJson(list);

            properties.put("server", json);

            Log.i(TAG, "server: " + json);
        }
        try {
            FileOutputStream outputStream = mAppContext.openFileOutput(config_file, Context.MODE_PRIVATE);
            properties.store(outputStream, null);
            outputStream.close();
        } catch (Exception e) {
            Log.e(TAG, "save configure failed: " + e);
        }
    }

    /**
     * Rewrites the whole file with the JWT, the encrypted restful and MQTT credentials (each
     * bundled with its server), the login time, and the server, device and gateway lists as JSON,
     * each taken under its lock. With restart set, the process exits right after writing.
     */
    public static void saveConfig(boolean restart) {
        Properties properties = new Properties();

        Log.e(TAG, "save configure now");
        properties.put("jwt", Data.mJwt.getJWT());
        String cookies = encryptUserInfo(Data.ApiServer, restfulUsername, restfulPassword);

        if (cookies != null) {
            properties.put("restful", cookies);
        }
        cookies = encryptUserInfo(Data.MqttServer, mqttUsername, mqttPassword);
        if (cookies != null) {
            properties.put("mqtt", cookies);
        }

        // Stored as a decimal string; loadConfig reads it with Integer.parseInt and falls back to
        // 0 if parsing fails.
        properties.put("loginTime", String.format("%d", Data.mJwt.getLoginTime()));

        synchronized (Data.LockServerList) {
            CServerList list = new CServerList();
            list.servers = ServerList;
            String json = new Gson().toJson(list);

            properties.put("server", json);
            Log.i(TAG, "server: " + json);
        }
        synchronized (Data.LockDevices) {
            DevList list = new DevList();
            list.devices = Devices;
            String json = new Gson().toJson(list);

            properties.put("device", json);
            Log.i(TAG, "device: " + json);
        }
        synchronized (Data.LockGateways) {
            GwList list = new GwList();
            list.gateways = Gateways;
            String json = new Gson().toJson(list);

            properties.put("gateway", json);
            Log.i(TAG, "gateway: " + json);
        }

        try {
            FileOutputStream outputStream = mAppContext.openFileOutput(config_file, Context.MODE_PRIVATE);
            // Properties.store escapes the line breaks and special characters in the JSON and
            // Base64 values, so load reads them back intact.
            properties.store(outputStream, null);
            outputStream.close();
        } catch (Exception e) {
            Log.e(TAG, "save configure failed: " + e);
        }


        if (restart) {
            // System.exit ends the whole process, so nothing that follows a call to
            // saveConfig(true) runs.
            System.exit(0);
        }
    }

    /**
     * Restores state key by key from the file. If the file is missing or cannot be opened, the
     * failure is logged and nothing changes. A missing or undecryptable entry leaves the current
     * value in place, except the server list, which falls back to a built-in single entry.
     */
    public static void loadConfig() {
        Properties properties = new Properties();
        Log.e(TAG, "load configure now");
        try {
            FileInputStream inputStream = mAppContext.openFileInput(config_file);

            properties.load(inputStream);
            inputStream.close();
            String cookies = properties.getProperty("restful", "");
            LoginRequestBean rbean = null;
            if (!TextUtils.isEmpty(cookies)) {
                rbean = decryptUserinfo(cookies);
                if (rbean != null) {
                    // An empty stored server keeps the current ApiServer, but the username and
                    // password are still taken from the file.
                    if (!TextUtils.isEmpty(rbean.getServer())) {
                        Data.ApiServer = rbean.getServer();
                    }
                    restfulUsername = rbean.getUsername();
                    restfulPassword = rbean.getPassword();
                }
            }
            cookies = properties.getProperty("mqtt", "");
            if (!TextUtils.isEmpty(cookies)) {
                LoginRequestBean mbean = decryptUserinfo(cookies);
                if (mbean != null) {
                    if (!TextUtils.isEmpty(mbean.getServer())) {
                        Data.MqttServer = mbean.getServer();
                    }
                    mqttUsername = mbean.getUsername();
                    mqttPassword = mbean.getPassword();
                }
            }
            int loginTime = 0;
            try {
                loginTime = Integer.parseInt(properties.getProperty("loginTime"));
            } catch (Exception e) {
                Log.e(TAG, "parse login time failed, string=" + properties.getProperty("loginTime"));
            }
            cookies = properties.getProperty("jwt", "");
            // The JWT is restored only when the restful entry decrypted, so a file holding a token
            // but unreadable credentials leaves mJwt as it was.
            if (rbean != null &&
                    !TextUtils.isEmpty(cookies)) {
                Data.mJwt.setJWT(cookies, loginTime);
            }
            // Default used when the file has no server key, so a fresh or cleared file still
            // yields one https server with MQTT port 1883.
            String json = properties.getProperty("server", "{\"servers\":[{\"address\":\"iot-server.example\",\"https\":true,\"mqttPort\":1883,\"mqttTls\":false}]}");
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                CServerList list = null;

                Log.i(TAG, "server: " + json);
                try {

                    // A parse failure is logged and leaves ServerList unchanged, while JSON
                    // without a servers field sets ServerList to null; Gson's list is adopted
                    // directly.
                    list = gson.fromJson(json, CServerList.class);

                    synchronized (Data.LockServerList) {
                        Data.ServerList = list.servers;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "parse server failed: " + e);
                }
            }

            json = properties.getProperty("device", "");
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                DevList list = null;

                Log.i(TAG, "device: " + json);
                try {

                    list = gson.fromJson(json, DevList.class);

                    synchronized (Data.LockDevices) {
                        // Unlike setDevices, this swaps in a new list object and sends no
                        // subscription requests; subscriptAll can issue them for the loaded
                        // devices and gateways.
                        Data.Devices = list.devices;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "parse device failed: " + e);
                }
            }

            json = properties.getProperty("gateway", "");
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                GwList list = null;

                Log.i(TAG, "gateway: " + json);
                try {

                    list = gson.fromJson(json, GwList.class);

                    synchronized (Data.LockDevices) {
                        Data.Gateways = list.gateways;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "parse gateway failed: " + e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "load configure failed: " + e);
        }
    }

    /**
     * Deletes the file and writes it back holding only the server list; any exception is caught
     * and ignored.
     */
    public static void clearConfig() {
        try {
            Log.e(TAG, "remove configure file");
            mAppContext.deleteFile(config_file);
            Data.saveConfigServers();
        } catch (Exception e) {
        }
    }

    /**
     * Loads the saved file and, only if loginOK is already true, stops any running clients and
     * starts new REST and MQTT clients. loadConfig never sets loginOK, so the outcome depends on
     * state set before this call. Returns whether the clients were restarted.
     */
    public static boolean tryRestore() {
        Data.loadConfig();
        if (Data.loginOK) {
            if (Data.mqttClient != null) {
                Data.mqttClient.MyStop();
                Data.mqttClient = null;
            }
            if (Data.restfulClient != null) {
                Data.restfulClient.MyStop();
                Data.restfulClient = null;
            }
            Data.restfulClient = new RestfulClient();
            Data.restfulClient.start();
            Data.mqttClient = new MqttClient();
            Data.mqttClient.start();
            isFromConfig = true;
            return true;
        }

        isFromConfig = false;
        return false;
    }
}

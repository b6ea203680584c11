/*
 * A message passed through Notify: an integer type code plus up to ten string parameters whose
 * meaning depends on the type. Request codes sit at 10000 and above, and most have a matching pair
 * of small OK and FAILED reply codes. UI update codes sit at 100 to 102 and 200, and MQTT codes at
 * 80 to 82. The codes are plain ints with no check for clashes, so a new code must not reuse an
 * existing value.
 */
package sg.talvetec.iot.busybox;

public class NotifyMsg {

    // MsgType, int, one of the MT_ constants below
    // strParam, array of string return, varies with different message
    //
    public int MsgType;

    /**
     * Notify.loopStart sends this to a worker-thread subscriber itself as its first message.
     */
    public static final int MT_START =  0;

    /**
     * Typical pattern: a request code near 10000 answered by an OK or FAILED code from the low
     * sequence.
     */
    public static final int MT_REQ_LOGIN =				10000;
    public static final int MT_LOGIN_OK =				1;
    public static final int MT_LOGIN_FAILED =			2;


    /**
     * SetDetailActivity stops its subscription and closes when it receives this.
     */
    public static final int MT_REQ_LOGOUT =				10007;

    public static final int MT_REQ_GET_GATEWAYS =		10001;
    public static final int MT_GET_GATEWAYS_OK =		3;
    public static final int MT_GET_GATEWAYS_FAILED =     4;

    public static final int MT_REQ_GET_ONE_GATEWAY =		10009;
    public static final int MT_GET_ONE_GATEWAY_OK =			17;
    public static final int MT_GET_ONE_GATEWAY_FAILED =		18;

    /**
     * No reply codes are defined for reboot.
     */
    public static final int MT_REQ_REBOOT_DEVICE =		10010;

    public static final int MT_REQ_ADD_SLAVE =               10011;
    public static final int MT_ADD_SLAVE_OK =               19;
    public static final int MT_ADD_SLAVE_FAILED =           20;


    public static final int MT_REQ_GET_DEVICES =		10002;
    public static final int MT_GET_DEVICES_OK =			5;
    public static final int MT_GET_DEVICES_FAILED =		6;

    public static final int MT_REQ_ADD_DEVICES =		10003;
    public static final int MT_ADD_DEVICE_OK =			7;
    public static final int MT_ADD_DEVICE_FAILED =		8;


    // SetDetailActivity->commit()
    public static final int MT_REQ_SET_DETAIL =			10004;
    /**
     * SetDetailActivity.MsgProcess handles both replies and reads FAILED error text from
     * strParam[0].
     */
    public static final int MT_SET_DETAIL_OK =			9;
    public static final int MT_SET_DETAIL_FAILED =		10;

    public static final int MT_REQ_DELETE_DEVICE =		10005;
    public static final int MT_DELETE_DEVICE_OK =		11;
    public static final int MT_DELETE_DEVICE_FAILED =	12;

    public static final int MT_REQ_GET_ONE_DEVICE =		10006;
    public static final int MT_GET_ONE_DEVICE_OK =		13;
    public static final int MT_GET_ONE_DEVICE_FAILED =	14;


    public static final int MT_REQ_MODIFY_PASSWORD =         10008;
    public static final int MT_MODIFY_PASSWORD_OK =          15;
    public static final int MT_MODIFY_PASSWORD_FAILED =      16;

    public static final int MT_REQ_GET_APPLICATIONS =        10012;
    public static final int MT_GET_APPLICATIONS_OK =         21;
    public static final int MT_GET_APPLICATIONS_FAILED =     22;

    public static final int MT_REQ_DELETE_SLAVE_METER =                 10013;
    public static final int MT_DELETE_SLAVE_METER_OK =                 23;
    public static final int MT_DELETE_SLAVE_METER_FAILED =             24;

    public static final int MT_REQ_GET_HISTORY =                10014;
    public static final int MT_GET_HISTORY_OK =                 25;
    public static final int MT_GET_HISTORY_FAILED =             26;

    public static final int MT_REQ_GET_ALARM =                  10015;
    public static final int MT_GET_ALARM_OK =                   27;
    public static final int MT_GET_ALARM_FAILED =               28;

    /**
     * The token and badge groups list replies first; their values 29 to 34 continue the reply
     * sequence.
     */
    public static final int MT_ADD_TOKEN_OK =                   29;
    public static final int MT_ADD_TOKEN_FAILED =               30;
    public static final int MT_REQ_ADD_TOKEN =                  10020;
    public static final int MT_DELETE_TOKEN_OK =                   31;
    public static final int MT_DELETE_TOKEN_FAILED =               32;
    public static final int MT_REQ_DELETE_TOKEN  =                  10021;
    public static final int MT_SET_BADGE_OK =                   33;
    public static final int MT_SET_BADGE_FAILED =               34;
    public static final int MT_REQ_SET_BADGE   =                10022;



    public static final int MT_UI_DEVICE_UPDATE =       100;
    public static final int MT_UI_GATEWAY_UPDATE =       101;
    public static final int MT_UI_ALARM_UPDATE =       102;

    /**
     * Answered by MT_UI_SERVER_LIST_UPDATE (200) rather than an OK or FAILED pair.
     */
    public static final int MT_REQ_GET_SERVER_LIST =    10100;
    public static final int MT_UI_SERVER_LIST_UPDATE =  200;

    public static final int MT_MQTT_CONNECT_OK =        80;
    public static final int MT_MQTT_CONNECT_FAILED =    81;
    public static final int MT_MQTT_ARRIVED    =        82;
    public static final int MT_SEARCH_UPDATE =        90;
    /**
     * Subscription requests use their own 11000 range.
     */
    public static final int MT_REQ_SUBSCRIPT =          11000;
    public static final int MT_REQ_UNSUBSCRIPT =          11001;




    /**
     * Always ten slots; unset slots stay null and an index above 9 throws
     * ArrayIndexOutOfBoundsException.
     */
    public String[] strParam = new String[10];
    public NotifyMsg(int type){
        MsgType = type;
    }
    public NotifyMsg(int type, String str1){
        strParam[0] = str1;
        MsgType = type;
    }
    public NotifyMsg(int type, String str1, String str2){
        strParam[0] = str1;
        strParam[1] = str2;
        MsgType = type;
    }

    public void setMsgType(int type){
        MsgType = type;
    }
    public int getMsgType(){
        return MsgType;
    }
    /**
     * For a FAILED reply with strParam[0] set to "timeout" this returns "timeout"; an empty slot 0
     * gives "unknown error".
     */
    public String getError() {
        if ( strParam[0] != null){
            return strParam[0];
        }
        return "unknown error";
    }
}

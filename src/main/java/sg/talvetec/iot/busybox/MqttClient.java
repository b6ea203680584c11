/*
 * Keeps one MQTT connection for the app and turns broker traffic into Notify requests. The
 * thread's run method joins the Notify loop. There, a type 0 message drives the periodic check
 * that reports liveness and connects when needed, and subscribe and unsubscribe requests also
 * arrive as messages. Messages on device rx and gateway stats topics are split on slashes and
 * answered by publishing requests to refresh that device or gateway. The static m_this points at
 * the running instance until run ends, and MyStop waits on it.
 */
package sg.talvetec.iot.busybox;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Date;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClient extends Thread implements Notify.MsgProcessInterface {

	private static final String TAG  = MqttClient.class.getSimpleName();

	public static final String mMqttTopicOrg = "organization";
	public static final String mMqttTopicApp = "application";
	public static final String mMqttTopicNode = "node";
	public static final String mMqttTopicRx = "rx";
	public static final String mMqttTopicGateway = "gateway";
	public static final String mMqttTopicStats = "stats";

	private MqttConnectOptions options;
	/**
	 * Set by the constructor and cleared only at the end of run; volatile so that MyStop, polling
	 * from another thread, sees it cleared.
	 */
	public static volatile MqttClient m_this;
	
	private org.eclipse.paho.client.mqttv3.MqttClient client = null;
	private String myTopic = "#";
	private long timeStart;  // when connected, timestamp

	private String ClientID = "unknown";
	
	public MqttClient() {
		m_this = this;
		// Each instance gets a fresh random id, and with clean sessions no broker state carries
		// over between instances.
		ClientID = "androiod"+ UUID.randomUUID().toString();
		Log.i("MQTT", "client id=" + ClientID);
		init();
	}
	
	/**
	 * Builds the client and options but does not connect. It returns false with client null when
	 * the account is missing or the client cannot be created, and startReconnect calls it again on
	 * the next check.
	 */
	public boolean init(){
		if (TextUtils.isEmpty(Data.mqttUsername) || TextUtils.isEmpty(Data.mqttPassword)) {
			Log.e(TAG, "MQTT client init failed: no account");
			return false;
		}

		try {
			client = new org.eclipse.paho.client.mqttv3.MqttClient(Data.MqttServer, ClientID, new MemoryPersistence());
			// setup the connection
			options = new MqttConnectOptions();
			options.setCleanSession(true);
			options.setUserName(Data.mqttUsername);
			options.setPassword(Data.mqttPassword.toCharArray());
			options.setConnectionTimeout(20);   // second
			options.setKeepAliveInterval(60); 	// second

			// set callback when start
			client.setCallback(new MqttCallback() {
				public void connectionLost(Throwable cause) {// disconnect
					Log.e(TAG, "connectionLost----------");
				}

				public void deliveryComplete(IMqttDeliveryToken token) {
					Log.i(TAG, "deliveryComplete---------" + token.isComplete());
				}

				public void messageArrived(String topic, MqttMessage message) throws Exception {
					// subscribe topic message
					Log.i(TAG, "messageArrived, topic=" + topic +", msg=" + message.toString());
					// Every arriving message, whatever its topic, goes through ProcessMqttMsg,
					// which ignores topics it does not recognise.
					MqttClient.this.ProcessMqttMsg(topic, message.toString());
				}
			});
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			client = null;
			return false;
		}
	}

	private void ProcessDeviceRx(String topic, String msg) {
		Gson gson = new Gson();
		try {
			MqttDeviceRxBean rx = gson.fromJson(msg, MqttDeviceRxBean.class);
			if(rx == null){
				Log.e(TAG, "parse json failed: " + msg);
				return;
			}
			Log.i(TAG, rx.toString());
		} catch (JsonSyntaxException e) {
			Log.e(TAG, "parse device mqtt failed, msg=" + msg);
			Log.e(TAG, "exception=" + e.toString());
		}
	}

	private String[] SplitTopic(String topic){
		return topic.split("/");
	}

	/**
	 * The trailing # matches every subtopic of the node, including the rx topic that
	 * ProcessMqttMsg reacts to, e.g. organization/1/application/2/node/00aa/#.
	 */
	public static String devToTopic(Data.Device dev){
		return "organization/" + dev.organization + "/application/" + dev.application + "/node/" + dev.devEUI + "/#";
	}

	public static String gatewayToTopic(Data.Gateway aGateway){
		return "gateway/" + aGateway.mac + "/#";
	}

	private void ProcessMqttMsg(String topic, String msg) {
		// Example: organization/1/application/2/node/00aa/rx splits into 7 parts, with the fixed
		// words at indexes 0, 2, 4 and 6 and the devEUI 00aa at index 5. The topic
		// gateway/aa11/stats gives 3 parts, with the MAC at index 1.
		String[] superTopics = SplitTopic(topic);
		if ((superTopics.length >= 7)
				&& (superTopics[0].equals(mMqttTopicOrg))
				&& (superTopics[2].equals(mMqttTopicApp))
				&& (superTopics[4].equals(mMqttTopicNode))
				&& (superTopics[6].equals(mMqttTopicRx)) ) {

			/* ignore rx messages in the first 3 seconds after connecting */
			if(new Date().getTime() - timeStart < 3000){
				return;
			}

			String devEUI = superTopics[5];
			// Every device entry sharing this devEUI is refreshed. Slave entries also pass their
			// sn so the request names the exact entry, while the others are named by devEUI alone.
			for(Data.Device aDevice : Data.lookupAllDevice(devEUI)) {
				Log.i(TAG, "Try to update device " + devEUI + ", sn="+aDevice.sn + " after receive MQTT message");
				if(aDevice.devType == Data.Device.DEV_TYPE_485_SLAVE) {
					/* value change, need update aDevice's meter reading */
					Notify.publish(NotifyMsg.MT_REQ_GET_ONE_DEVICE, devEUI, aDevice.sn);
				}else{
					Notify.publish(NotifyMsg.MT_REQ_GET_ONE_DEVICE, devEUI);
				}
			}
		}

		/* gateway status */
		if ((superTopics.length >= 3)
				&& (superTopics[0].equals(mMqttTopicGateway))
				&& (superTopics[2].equals(mMqttTopicStats))){
			String mac = superTopics[1];
			Data.Gateway gateway = Data.lookupGateway(mac);
			if(gateway != null){
				Log.i(TAG, "Try to update gateway " + mac + " after receive MQTT message");
				Notify.publish(NotifyMsg.MT_REQ_GET_ONE_GATEWAY, mac);
			}
		}
	}

	public String getNotifyName(){
		return TAG;
	}

	public void MsgProcess(NotifyMsg msg) {
		try {
			switch(msg.getMsgType()){
				case NotifyMsg.MT_REQ_LOGOUT:
					Notify.loopStop(this);
					break;

				case NotifyMsg.MT_REQ_SUBSCRIPT:
					if((client != null) && client.isConnected()) {
						// Subscribes with QoS 1. When the client is not connected, the request is
						// dropped silently rather than queued.
						client.subscribe(msg.strParam[0], 1);
						Log.i(TAG, "MQTT subscribe '" + msg.strParam[0] + "'");
					}
					break;

				case NotifyMsg.MT_REQ_UNSUBSCRIPT:
					if((client != null) && client.isConnected()) {
						client.unsubscribe(msg.strParam[0]);
						Log.i(TAG, "MQTT unsubscribe '" + msg.strParam[0] + "'");
					}
					break;

				// Periodic status check: it reports liveness, connects if not connected, then
				// hands type 0 and 10000L to Notify.alarmMe so the check can come round again.
				case 0:  // check client status
					Keeplive.live(Keeplive.MOD_MQTT);
					startReconnect();
					Notify.alarmMe(0, 10000L);
					break;
			}
		} catch (Exception e) {
			Log.e(TAG, "MQTT proc error, msg=" + msg.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public void run(){
		Keeplive.register(Keeplive.MOD_MQTT);

		// Everything after this line is teardown and runs once loopStart returns.
		Notify.loopStart(this);

		Keeplive.unregister(Keeplive.MOD_MQTT);

		m_this = null;
		try {
			// client is null if init never succeeded. The resulting exception is caught and
			// logged. A connected client must be disconnected before it can be closed.
			if (client.isConnected())
				client.disconnect();
			client.close();
		}catch (Exception e){
			Log.e(TAG, "close MQTT exception: " + e);
		}
	}

	private void startReconnect(){
		// init if no init, return false if can not init
		if(client == null) {
			if(!init()) {
				return;
			}
		}
		if (client.isConnected()) {
			return;
		}

		// retry connect
		try{
			Log.i(TAG, "MQTT try connect........");
			client.connect(options);
			Log.i(TAG, "MQTT connect done.");
			timeStart = new Date().getTime();
			Notify.publish(NotifyMsg.MT_MQTT_CONNECT_OK);  // tell the view to update

		}catch (Exception e){
			Log.e(TAG, "MQTT connect failed.");
			e.printStackTrace();
			Notify.publish(NotifyMsg.MT_MQTT_CONNECT_FAILED);  // tell the view to update
		}
	}
	
	/**
	 * Asks the running instance to leave its Notify loop, then polls up to 100 times at 10 ms,
	 * about one second in all, for run to clear m_this.
	 */
	public void MyStop(){
		if (m_this == null) return;
		
		Notify.loopStop(m_this);
		
		for(int i=0; i<100; i++){
			if (m_this==null) break;
			Sleep(10);
		}
		if (m_this != null){
			Log.e(TAG, "!!! stop failed !!!");
		}
	}

	public void Sleep(long ms) {
		try {
			// sleep is static, so this pauses the calling thread, which need not be this one.
			sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}	
}

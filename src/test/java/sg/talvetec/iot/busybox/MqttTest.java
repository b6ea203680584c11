/*
 * Tests of live MQTT updates through the stub broker. start runs a spy listener on its own thread
 * that records every bus message and the time of the first message 80, then logs in and waits for
 * that message. Server-side changes are made with direct HTTP calls. Messages are then published
 * on chosen topics with a separate Paho client. The tests check Data, the list and detail text,
 * the subscribe and unsubscribe messages (11000 and 11001), and which topics cause work. Logging
 * out must leave the broker with no connected clients.
 */
package sg.talvetec.iot.busybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import stubs.server.RestServer;

/** Job 14: live updates over MQTT, through the served broker. */
public class MqttTest extends AppTestBase {
    /**
     * The demo gas meter and the RS485 bridge, by devEUI.
     */
    private static final String GAS = "00a1b2c3d4e5f601", BRIDGE = "00a1b2c3d4e5f603";
    /**
     * Topic prefix for the demo organization's application topics.
     */
    private static final String NODE = "organization/demo-org/application/";
    /** Every bus message, seen from the main thread like the screens see them. */
    private final List<NotifyMsg> bus = new CopyOnWriteArrayList<>();
    /**
     * Time of the first message 80. A value of 0 means none has come yet.
     */
    private long connectedAt;

    @Test
    public void rxMessageRefreshesTheDeviceInListAndDetail() throws Exception {
        MainActivity main = start();
        RecyclerView list = main.findViewById(R.id.device_list);
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        DeviceDetailActivity detail = next(DeviceDetailActivity.class);
        // The server stores 2000500, and the app reads it back as 2000.5, so the value is in
        // thousandths.
        http("PUT", GAS, "{\"field\":\"reading\",\"value\":\"2000500\"}"); // the meter reported 2000.5
        // The topic is published only once more than 3.2 s have passed since the first message 80.
        afterFirstSeconds();
        publish(NODE + "lora-meters/node/" + GAS + "/rx");
        // The rx message makes the app refetch the device, and the new reading reaches Data.
        waitFor(() -> Data.lookupDevice(GAS).reading == 2000.5);
        // The list row and the open detail screen both redraw with the new reading.
        waitFor(() -> texts(list).contains("Reading 2000.500, Balance") && texts(detail.findViewById(R.id.device_detail_list)).contains("2000.500"));

        Notify.publish(new NotifyMsg(10007)); // logging out stops the client, which leaves the broker
        // The broker's count shows the app's client is gone.
        waitFor(() -> broker.connectedClients() == 0);
    }

    @Test
    public void topicsFollowTheListsAndOnlyRxAndGatewayStatsAreActedOn() throws Exception {
        start();
        // a device gone from the refreshed list is unsubscribed
        http("DELETE", "00a1b2c3d4e5f602", null);
        Notify.publish(10002);
        // An 11001 message carries the topic dropped for the missing device in strParam[0].
        waitFor(() -> topics(11001).contains(NODE + "lora-meters/node/00a1b2c3d4e5f602/#"));
        // Topics carried by 11000 messages are the ones the app subscribed to.
        List<String> subscribed = topics(11000);
        assertTrue(subscribed.contains(NODE + "lora-meters/node/" + GAS + "/#"));
        assertTrue(subscribed.contains(NODE + "rs485-slaves/node/" + BRIDGE + "/#"));
        assertTrue(subscribed.contains("gateway/b827ebfffe000002/#"));

        // The bridge's slave, identified by sn SLV-0001, gets reading 900250, which reads back as
        // 900.25.
        http("PUT", BRIDGE, "{\"sn\":\"SLV-0001\",\"nickname\":\"SLV-0001\",\"field\":\"reading\",\"value\":\"900250\"}");
        afterFirstSeconds();
        // This snapshot lets the wait below show that the stats topic caused a new gateway fetch.
        long stats = count("GET /api/gateways/b827ebfffe000002");
        // The four topics are published in order: the gas meter's tx, the removed device's rx, the
        // bridge's rx and the gateway's stats.
        publish(NODE + "lora-meters/node/" + GAS + "/tx", NODE + "lora-meters/node/00a1b2c3d4e5f602/rx",
                NODE + "rs485-slaves/node/" + BRIDGE + "/rx", "gateway/b827ebfffe000002/stats");
        // the bridge and its slave meter (by its sn) are fetched; the slave shows its new reading
        waitFor(() -> Data.lookupDeviceWithSlave(BRIDGE, "SLV-0001").reading == 900.25
                && count("GET /api/app/devlist/" + BRIDGE) >= 2
                && count("GET /api/gateways/b827ebfffe000002") > stats);
        // A 10006 message carries the slave's sn in strParam[1].
        assertTrue(bus.stream().anyMatch(m -> m.getMsgType() == 10006 && "SLV-0001".equals(m.strParam[1])));
        // No 10006 message names the gas meter, so its tx topic caused no update.
        assertFalse(bus.stream().anyMatch(m -> m.getMsgType() == 10006 && GAS.equals(m.strParam[0])));
        // The removed device's rx produced no MqttClient log entry.
        assertFalse(ShadowLog.getLogsForTag("MqttClient").stream().anyMatch(l -> l.msg.contains("f602/rx")));
    }

    private MainActivity start() {
        // on a thread of its own: a main-thread listener would take the screens' alarmMe timers
        Thread spy = new Thread(() -> Notify.loopStart(new Notify.MsgProcessInterface() {
            public void MsgProcess(NotifyMsg m) {
                // Only the first message 80 sets the time; later ones are just recorded.
                if (m.getMsgType() == 80 && connectedAt == 0) connectedAt = System.currentTimeMillis();
                bus.add(m);
            }

            public String getNotifyName() {
                return "spy";
            }
        }));
        // As a daemon, the spy thread does not keep the JVM alive after the tests.
        spy.setDaemon(true);
        spy.start();
        MainActivity main = loginAsDemo();
        waitFor(() -> connectedAt > 0);
        return main;
    }

    private void afterFirstSeconds() {
        waitFor(() -> System.currentTimeMillis() > connectedAt + 3200);
    }

    private List<String> topics(int type) {
        // Gives strParam[0] of every recorded message of this type, in arrival order.
        return bus.stream().filter(m -> m.getMsgType() == type).map(m -> m.strParam[0]).collect(Collectors.toList());
    }

    /** A change made on the server's side, as a meter's report would make it. */
    private void http(String method, String eui, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/app/devlist/" + eui).openConnection();
        c.setRequestMethod(method);
        // The app's own JWT authorizes the request, as for the app's own calls.
        c.setRequestProperty("Grpc-Metadata-Authorization", Data.mJwt.getJWT());
        if (body != null) {
            c.setDoOutput(true);
            // The body is written before getResponseCode sends the request and reads the status,
            // which must be 200.
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
    }

    /** Publishes in order, as the network server would, with a client of its own. */
    private static void publish(String... topics) throws Exception {
        // nanoTime makes the client id unique, because a broker drops an earlier connection that
        // uses the same id.
        org.eclipse.paho.client.mqttv3.MqttClient c = new org.eclipse.paho.client.mqttv3.MqttClient(
                "tcp://" + RestServer.HOST + ":1883", "test-" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setUserName("demo-mqtt");
        o.setPassword("demo-mqtt-pass".toCharArray());
        c.connect(o);
        // Each topic gets the same small payload at QoS 1, not retained.
        for (String t : topics) c.publish(t, "{\"fCnt\":1}".getBytes(), 1, false);
        c.disconnect();
        c.close();
    }

    private static String texts(View v) {
        // A TextView's text ends with a newline. Groups join their children's texts depth first,
        // and other views give an empty string.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }
}

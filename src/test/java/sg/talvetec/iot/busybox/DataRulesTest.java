/*
 * Checks, with no servers running, the rules kept by Data and its device type: that alarms are
 * ordered and de-duplicated, the notifications sent when the device list changes, the texts,
 * colours and alarm names a device shows, and how server times are parsed and displayed. Every
 * test works on the static lists in Data and on the Notify loop. The @After method empties them
 * again, so no test sees what an earlier one left behind.
 */
package sg.talvetec.iot.busybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

/** The rules under the Device, Gateway and Alarm tabs (jobs 4-6), without the servers. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * The Data fields are static and outlive a test, so the lists and the highest alarm id are
     * reset here.
     */
    @After
    public void clear() {
        // Ends the message loop that the subscription test starts with its listener.
        Notify.destroy();
        Data.Devices = new ArrayList<>();
        Data.Alarms = new ArrayList<>();
        Data.MaxServerAlarmID = 0;
    }

    /**
     * Sets application to the serial number and gives the device an empty extra-reading list, so
     * getContent has a list to walk.
     */
    private static Data.Device dev(String eui, int type, String sn) {
        Data.Device d = new Data.Device();
        d.devEUI = eui;
        d.devType = type;
        d.sn = sn;
        d.application = sn;
        d.exReading = new ArrayList<>();
        return d;
    }

    /**
     * Builds the text the listener below records for one message: its type, a space, then the
     * device's topic. The expected list is built the same way.
     */
    private static String sub(int type, Data.Device d) {
        return type + " " + MqttClient.devToTopic(d);
    }

    /**
     * The ids go in out of order as 7, 9, 4, 5.
     */
    @Test
    public void alarmsStayNewestFirstWithoutDuplicates() {
        // Each new id is accepted, and the list must end up sorted highest id first.
        for (int id : new int[] {7, 9, 4, 5}) {
            alarmsResponseBean.ResultBean a = new alarmsResponseBean.ResultBean();
            a.setId(id);
            assertTrue(Data.alarmAdd(a, false));
        }
        alarmsResponseBean.ResultBean again = new alarmsResponseBean.ResultBean();
        again.setId(9);
        // A second alarm with id 9 is refused and is not added.
        assertFalse(Data.alarmAdd(again, false));
        assertEquals("9,7,5,4", Data.Alarms.stream().map(a -> "" + a.getId()).collect(Collectors.joining(",")));
        // The highest id seen is tracked apart from the list order.
        assertEquals(9, Data.MaxServerAlarmID);
    }

    @Test
    public void deviceListChangesSubscribeOnlyNewDevicesAndUnsubscribeGoneOnes() {
        List<String> seen = new ArrayList<>();
        Notify.loopStart(new Notify.MsgProcessInterface() {
            public void MsgProcess(NotifyMsg m) {
                // Only types above 10001 are kept, which covers the 10002 reload and the 11000 and
                // 11001 messages checked below.
                if (m.MsgType > 10001) seen.add(m.MsgType + " " + m.strParam[0]);
            }

            public String getNotifyName() {
                return "rules";
            }
        });
        // The bridge and both slaves share EUI 00b2 and differ only by serial number.
        Data.Device gas = dev("00a1", 0, "G"), bridge = dev("00b2", 3, "B"), s1 = dev("00b2", 101, "S1");
        Data.Device pulse = dev("00c3", 7, "P"), s2 = dev("00b2", 101, "S2");
        Data.setDevices(Arrays.asList(gas, bridge, s1));
        assertTrue(Data.deleteDevice("00b2"));    // the bridge, first with that EUI: reload (10002)
        // An EUI that matches nothing gives false and sends no message.
        assertFalse(Data.deleteDevice("00ff"));
        // the same gas meter (EUI in other case) stays subscribed; the slave goes, the pulse comes
        Data.setDevices(Arrays.asList(dev("00A1", 0, "G2"), pulse));
        Data.setDevice(dev("00c3", 7, "P2"));    // replaces in place
        Data.setDevice(s2);                       // a new slave of the same EUI is added
        // Runs the main looper so that messages posted to it reach the listener before seen is
        // compared.
        shadowOf(Looper.getMainLooper()).idle();
        // Expected trace: the first list gives 11000 for gas, bridge and s1; the delete gives
        // 10002; the second list gives 11001 for s1, which is gone, and 11000 for pulse. The
        // in-place replacement sends nothing, and adding s2 gives 11000.
        assertEquals(Arrays.asList(sub(11000, gas), sub(11000, bridge), sub(11000, s1), "10002 null",
                sub(11001, s1), sub(11000, pulse), sub(11000, s2)), seen);
        assertEquals("G2,P2,S2", Data.Devices.stream().map(d -> d.sn).collect(Collectors.joining(",")));
    }

    /**
     * Gives 0 when the text has no colour span, and otherwise the colour of the first span.
     */
    private static int colour(Spanned s) {
        ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
        return spans.length == 0 ? 0 : spans[0].getForegroundColor();
    }

    /**
     * Worked numbers for the gas meter: prepayment 50 minus reading 45.5 gives balance 4.5, which
     * is orange. A reading of 47 gives 3, which is red, and 40 gives 10, which has no colour. The
     * extra reading keyed 1000 is left out of the content.
     */
    @Test
    public void deviceTextsFollowTheirTypes() {
        Data.Device gas = dev("g", 0, "G");
        gas.reading = 45.5;
        gas.prepayment = 50;
        gas.exReading.add(new Data.Device.ExReadingItem(1, "Temp", "21 C"));
        gas.exReading.add(new Data.Device.ExReadingItem(1000, "Hidden", "x"));
        assertEquals("Reading 45.500, Balance 4.500, Temp 21 C", gas.getContent().toString());
        assertEquals(Color.parseColor("#FF6100"), colour(gas.getBalance()));
        gas.reading = 47;
        assertEquals(Color.RED, colour(gas.getBalance()));
        gas.reading = 40;
        assertEquals(0, colour(gas.getBalance()));
        gas.prepayment = -1;
        assertEquals("N/A", gas.getBalance().toString());

        // The energy meter uses other limits: prepayment 10 minus reading 8 gives 2, which is
        // orange, 1 is red, and 3 has no colour.
        Data.Device energy = dev("e", 5, "E");
        energy.prepayment = 10;
        energy.reading = 8;
        assertEquals(Color.parseColor("#FF6100"), colour(energy.getBalance()));
        energy.reading = 9;
        assertEquals(Color.RED, colour(energy.getBalance()));
        energy.reading = 7;
        assertEquals(0, colour(energy.getBalance()));

        // The extra reading keyed 0 (the Modbus address) is not part of the content text.
        Data.Device slave = dev("b", 101, "S");
        slave.exReading.add(new Data.Device.ExReadingItem(0, "Modbus address", "1"));
        slave.exReading.add(new Data.Device.ExReadingItem(1, "Energy", "5 kWh"));
        slave.exReading.add(new Data.Device.ExReadingItem(2, "Power", "1 kW"));
        assertEquals("Energy 5 kWh, Power 1 kW", slave.getContent().toString());
        Data.Device valve = dev("v", 10, "V");
        // With a reading of -1 the content shows only the valve state.
        valve.reading = -1;
        valve.valve = "open";
        assertEquals("Valve open", valve.getContent().toString());
        Data.Device light = dev("l", 9, "L");
        light.reading = 3;
        assertEquals("Reading 3.000", light.getContent().toString());
        light.exReading = null; // as a device saved without extra readings loads
        assertEquals("Reading 3.000", light.getContent().toString());
        Data.Device bridge = dev("b", 3, "B");
        bridge.reading = -1;
        // A bridge with reading -1 and no extra readings gives an empty text.
        assertEquals("", bridge.getContent().toString());

        // The same bit can have a different name for each device type. For the bridge, 0x44 has
        // two bits set and gives two names; for gas, 0x0B has three bits set but gives only two
        // names; for the CT meter, 0xFA has six bits set and gives six names.
        bridge.alarm = 0x44;
        assertEquals("Signal, Battery", bridge.getAlarm());
        gas.alarm = 0x0B;
        assertEquals("Valve fault, Valve close", gas.getAlarm());
        Data.Device ct = dev("c", 6, "C");
        ct.alarm = 0xFA;
        assertEquals("High current, Low current, Steal, Prepay, Battery, Reboot", ct.getAlarm());

        // Worked example: version 0x1123 is shown as v1.2.3, and -1 is shown as N/A.
        gas.version = 0x1123;
        assertEquals("v1.2.3", gas.getVersion());
        gas.version = -1;
        assertEquals("N/A", gas.getVersion());
    }

    @Test
    public void serverTimesParseAndLastActiveShowsTimeTodayYesterdayOrDate() {
        // a six-digit fraction of a second is microseconds
        assertEquals(Instant.parse("2026-01-05T03:00:00.123Z").toEpochMilli(),
                devicesResponseBean.parseTime("2026-01-05T11:00:00.123456+0800"));
        // A time of 0 or below gives an empty text in both the short and the long form.
        assertEquals("", Data.getLastActive(true, 0));
        assertEquals("", Data.getLastActive(false, -1));
        long now = System.currentTimeMillis();
        assertEquals(new SimpleDateFormat("HH:mm").format(now), Data.getLastActive(true, now));
        // Today's midnight minus 45 minutes is 23:15 yesterday. Seconds are left as they are,
        // which the HH:mm check ignores.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.add(Calendar.MINUTE, -45);    // 23:15 yesterday
        assertEquals("Yesterday", Data.getLastActive(true, c.getTimeInMillis()));
        assertEquals("Yesterday 23:15", Data.getLastActive(false, c.getTimeInMillis()));
        // Going back two more days leaves the yesterday case, so the date is shown, with the time
        // in the long form.
        c.add(Calendar.DAY_OF_MONTH, -2);
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(c.getTime()), Data.getLastActive(true, c.getTimeInMillis()));
        assertEquals(new SimpleDateFormat("yyyy/MM/dd 23:15").format(c.getTime()), Data.getLastActive(false, c.getTimeInMillis()));
    }
}

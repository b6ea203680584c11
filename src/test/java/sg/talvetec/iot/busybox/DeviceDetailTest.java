/*
 * Logs in as the demo user against the test REST server and drives the device detail, single-field
 * edit and add-slave screens through their views. Helpers bind list rows straight through the
 * adapter, open the popup menu behind the action bar's right icon, pick entries and confirm
 * dialogs. Each test then checks what the screen shows as well as what the server recorded: its
 * request log, its stored device fields and its reboot requests. Failures are set up with failNext
 * before the step they should hit, and the test checks the toast that reports them.
 */
package sg.talvetec.iot.busybox;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs 10, 11 and 12: device detail, editing one field, adding a slave meter to a bridge. */
public class DeviceDetailTest extends AppTestBase {
    /**
     * EUIs of the demo account's energy meter, gas meter and bridge. The slave SLV-0001 hangs off
     * the bridge.
     */
    private static final String ENERGY = "00a1b2c3d4e5f605", GAS = "00a1b2c3d4e5f601", BRIDGE = "00a1b2c3d4e5f603";

    /** Row i of a list, as its adapter binds it. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int i) {
        // Creates and binds a new view holder for position i, so a row can be read whether or not
        // it is laid out on screen. Each call gives a new view.
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = list.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(i));
        a.bindViewHolder(h, i);
        return h.itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the first row whose id text equals the label and fails with that label when no row
     * matches. The click goes to a newly bound view, so it only works if binding sets the click
     * handling.
     */
    private static void tap(RecyclerView list, String label) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (text(row(list, i), R.id.id).equals(label)) {
                row(list, i).performClick();
                return;
            }
        }
        throw new AssertionError(label);
    }

    /** The detail rows as "label=value", with " >" when the row has an arrow. */
    private static List<String> rows(DeviceDetailActivity d) {
        // A row counts as having an arrow when its more view is VISIBLE; INVISIBLE and GONE both
        // count as no arrow.
        RecyclerView list = d.findViewById(R.id.device_detail_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View r = row(list, i);
            rows.add(text(r, R.id.id) + "=" + text(r, R.id.detail)
                    + (r.findViewById(R.id.more).getVisibility() == View.VISIBLE ? " >" : ""));
        }
        return rows;
    }

    private static DeviceDetailActivity open(MainActivity main, String name) {
        tap(main.findViewById(R.id.device_list), name);
        return next(DeviceDetailActivity.class);
    }

    private static SetDetailActivity edit(DeviceDetailActivity d, String label) {
        tap(d.findViewById(R.id.device_detail_list), label);
        return next(SetDetailActivity.class);
    }

    /**
     * On detail screens this icon opens the menu, and on the edit and add forms it saves.
     */
    private static View right(AppCompatActivity a) {
        return a.getSupportActionBar().getCustomView().findViewById(R.id.ivRight);
    }

    /**
     * Each call clicks the icon again and returns the newest popup, so pick reads the titles from
     * one popup and clicks in a second one.
     */
    private static ListView popup(AppCompatActivity a) {
        right(a).performClick();
        return (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    private static List<String> menu(AppCompatActivity a) {
        ListView menu = popup(a);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) titles.add(menu.getItemAtPosition(i).toString());
        return titles;
    }

    /**
     * When confirm is set, presses the positive button of the newest dialog, which the destructive
     * entries ask for.
     */
    private static void pick(AppCompatActivity a, String title, boolean confirm) {
        int i = menu(a).indexOf(title);
        popup(a).performItemClick(null, i, i);
        if (confirm) ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Polls because results come back asynchronously, and passes once the newest toast has this
     * text.
     */
    private static void toast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * String.valueOf turns a field with no error into "null" rather than throwing.
     */
    private static String error(AppCompatActivity a, int id) {
        return String.valueOf(((EditText) a.findViewById(id)).getError());
    }

    @Test
    public void detailRefreshesRebootsAndUnfollows() {
        MainActivity main = loginAsDemo();
        DeviceDetailActivity d = open(main, "Main switchboard");
        assertTrue(rows(d).containsAll(asList("Relay=Connected >", "CT ratio=100:5 >", "Voltage=230.1 V")));

        // Changes the local copy so the check after the refresh can show that the server's value
        // replaced it.
        Data.Devices.stream().filter(x -> x.devEUI.equals(ENERGY)).findFirst().get().nickname = "stale";
        SwipeRefreshLayout swipe = d.findViewById(R.id.swipe_refresh_layout);
        swipe.setRefreshing(true); // as the pull gesture does, before calling its listener
        d.onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        assertEquals("Main switchboard", Data.lookupDevice(ENERGY).nickname);
        // Only the next request to this device fails with 503, so the second refresh must report
        // "busy".
        server.failNext("api/app/devlist/" + ENERGY, 503, "busy");
        d.onRefresh();
        toast("Refresh failed: busy");

        // This admin energy meter offers a reboot, and the gas meter below does not.
        assertEquals(asList("History", "Remote reboot", "Unfollow"), menu(d));
        pick(d, "Remote reboot", true);
        waitFor(() -> server.rebootRequests().equals(asList(ENERGY)));
        pick(d, "Unfollow", true);
        waitFor(d::isFinishing);
        // Unfollowing removes the device from the local list and from the server, and closes the
        // screen.
        assertNull(Data.lookupDevice(ENERGY));
        assertNull(server.device(ENERGY));
    }

    @Test
    public void slaveScreenOpensItsHistoryAndDeletesIt() {
        MainActivity main = loginAsDemo();
        DeviceDetailActivity s = open(main, "SLV-0001");
        assertTrue(rows(s).containsAll(asList("Bridge devEUI=00a1 b2c3 d4e5 f603",
                "Serial number=SLV-0001 >", "Modbus address=1 >", "Energy=812.5 kWh")));
        assertEquals(asList("History", "Delete slave meter"), menu(s));
        pick(s, "History", false);
        Intent history = shadowOf(app()).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("SLV-0001", history.getStringExtra("slaveSN"));

        // The first delete fails with 500, leaves the screen open and shows a toast; the second
        // goes through.
        server.failNext("api/subMeter", 500, "locked");
        pick(s, "Delete slave meter", true);
        toast("Failed: locked");
        pick(s, "Delete slave meter", true);
        waitFor(s::isFinishing);
        assertNull(Data.lookupDeviceWithSlave(BRIDGE, "SLV-0001"));
        // Deleting the slave leaves its bridge in place.
        assertNotNull(Data.lookupDevice(BRIDGE));
        assertNull(server.device(BRIDGE, "SLV-0001"));
    }

    @Test
    public void rowsAndMenuFollowDeviceTypeAndAdminFlag() {
        MainActivity main = loginAsDemo();
        DeviceDetailActivity gas = open(main, "Kitchen gas");
        assertTrue(rows(gas).containsAll(asList("Reading=1234.567 >", "Prepayment=1300.000 >", "Valve=open >",
                "Pulse unit=10 >", "Battery voltage=3.6 V", "Timezone=480 >", "Software version=v1.2.3")));
        assertFalse(rows(gas).toString().contains("CT ratio"));
        assertEquals(asList("History", "Unfollow"), menu(gas)); // version below 308: no reboot
        // a row view bound to an editable item and then reused for a read-only one opens nothing
        DeviceDetailRecyclerViewAdapter a = new DeviceDetailRecyclerViewAdapter(GAS, asList(
                new DeviceDetail.DeviceDetailItem("Reading", "1.000", true),
                new DeviceDetail.DeviceDetailItem("Nickname", "Kitchen gas", false)), gas);
        // One holder is bound first to an editable item and then to a read-only one. Clicking it
        // must start no activity, so the second bind has to undo the click action set by the
        // first.
        DeviceDetailRecyclerViewAdapter.ViewHolder h = a.createViewHolder(gas.findViewById(R.id.device_detail_list), 0);
        a.bindViewHolder(h, 0);
        a.bindViewHolder(h, 1);
        h.itemView.performClick();
        assertNull(shadowOf(app()).peekNextStartedActivity());
        // The valve device has no Reading or Prepayment rows.
        String valve = rows(open(main, "Riser valve")).toString();
        assertTrue(valve.contains("Valve=close >"));
        assertFalse(valve.contains("Reading") || valve.contains("Prepayment"));
        DeviceDetailActivity bridge = open(main, "Plant room bridge");
        // Only a bridge gets Add slave meter in its menu.
        assertEquals(asList("History", "Add slave meter", "Unfollow"), menu(bridge));

        // With admin off, rows lose their arrows and the menus lose Remote reboot and Add slave
        // meter.
        for (Data.Device dev : Data.Devices) dev.admin = false;
        DeviceDetailActivity energy = open(main, "Main switchboard");
        assertTrue(rows(energy).containsAll(asList("Nickname=Main switchboard", "CT ratio=100:5")));
        assertEquals(asList("History", "Unfollow"), menu(energy));
        // The bridge screen was opened before admin was turned off, so its menu must be built from
        // the flag as it is when the menu opens.
        assertEquals(asList("History", "Unfollow"), menu(bridge));
        DeviceDetailActivity slave = open(main, "SLV-0001");
        assertTrue(rows(slave).containsAll(asList("Serial number=SLV-0001", "Modbus address=1")));
        assertEquals(asList("History"), menu(slave));
    }

    @Test
    public void editedNicknameIsSentAndShownFromTheServer() {
        MainActivity main = loginAsDemo();
        DeviceDetailActivity d = open(main, "Kitchen gas");
        SetDetailActivity s = edit(d, "Nickname");
        // The form opens filled with the current value.
        assertEquals("Kitchen gas", text(s.getWindow().getDecorView(), R.id.detail));
        type(s, R.id.detail, "Boiler gas");
        right(s).performClick();
        waitFor(s::isFinishing);
        assertEquals("Boiler gas", server.device(GAS).get("nickname").getAsString());
        // The detail screen is still open and shows the saved value.
        assertTrue(rows(d).contains("Nickname=Boiler gas >"));
    }

    @Test
    public void editFormRefusesBadValuesAndSendsTheRestInServerUnits() {
        MainActivity main = loginAsDemo();
        DeviceDetailActivity gas = open(main, "Kitchen gas");
        SetDetailActivity s = edit(gas, "Reading");
        // A negative value and a non-number are both refused on the form with "Bad value".
        for (String bad : new String[]{"-1", "abc"}) {
            type(s, R.id.detail, bad);
            right(s).performClick();
            assertEquals("Bad value", error(s, R.id.detail));
        }
        type(s, R.id.detail, "54321.987");
        right(s).performClick();
        waitFor(s::isFinishing);
        // The reading is sent as the shown value times 1000: 54321.987 becomes 54321987.
        assertEquals(54321987, server.device(GAS).get("reading").getAsLong());
        assertTrue(rows(gas).contains("Reading=54321.987 >"));

        s = edit(gas, "Timezone");
        type(s, R.id.detail, "800");
        right(s).performClick();
        // 800 is outside -720 to 720, so the form refuses it and nothing is sent.
        assertEquals("Timezone between -720 to 720 minutes", error(s, R.id.detail));

        s = edit(gas, "Valve");
        Switch valve = s.findViewById(R.id.switch_valve);
        // The switch starts checked for an open valve, and one click turns it to close.
        assertTrue(valve.isChecked());
        valve.performClick();
        right(s).performClick();
        waitFor(s::isFinishing);
        assertTrue(rows(gas).contains("Valve=close >"));

        s = edit(gas, "Report interval");
        type(s, R.id.detail, "0");
        right(s).performClick();
        // 0 passes the form's own check, but the server refuses it; the toast shows the server's
        // reason and the form stays visible.
        toast("Failed: interval must be 1 to 604800");
        assertEquals(View.VISIBLE, s.findViewById(R.id.text_layout).getVisibility());

        DeviceDetailActivity slave = open(main, "SLV-0001");
        s = edit(slave, "Modbus address");
        for (String bad : new String[]{"0", "300"}) {
            type(s, R.id.detail, bad);
            right(s).performClick();
            assertEquals("Modbus address between 1~250", error(s, R.id.detail));
        }
        type(s, R.id.detail, "7");
        right(s).performClick();
        waitFor(s::isFinishing);
        assertTrue(rows(slave).contains("Modbus address=7 >"));
        // Four PUTs were sent: reading, valve, report interval and Modbus address. The refused
        // timezone, bad readings and bad addresses sent none.
        assertEquals(4, server.requests().stream().filter(r -> r.startsWith("PUT ")).count());
    }

    /**
     * Add slave meter needs no confirmation, so pick is called without one.
     */
    private static AddSlaveActivity addSlave(MainActivity main) {
        pick(open(main, "Plant room bridge"), "Add slave meter", false);
        return next(AddSlaveActivity.class);
    }

    @Test
    public void slaveAddedOnABridgeWithAPickedApplicationShowsInTheList() {
        MainActivity main = loginAsDemo();
        AddSlaveActivity a = addSlave(main);
        assertEquals(BRIDGE, text(a.getWindow().getDecorView(), R.id.bridge_eui));
        waitFor(() -> !a.appList.isEmpty());
        EditText app = a.findViewById(R.id.application);
        // Sends an up touch at the field's right end, which the test expects to open the
        // application list.
        app.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, app.getWidth() - 1, 1, 0));
        ListView apps = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        assertEquals(asList("rs485-slaves", "dlms-slaves"), asList(apps.getItemAtPosition(0), apps.getItemAtPosition(1)));
        assertEquals(2, apps.getCount());
        apps.performItemClick(null, 1, 1);
        assertEquals("dlms-slaves", app.getText().toString());

        type(a, R.id.sn, "SLV-0002");
        type(a, R.id.modbus_address, "2");
        right(a).performClick();
        waitFor(a::isFinishing);
        // The server stores the application that was picked, not the first one in the list.
        assertEquals("dlms-slaves", server.device(BRIDGE, "SLV-0002").get("application").getAsString());
        // Waits for the new slave to reach the local device list before it is opened from the main
        // list.
        waitFor(() -> Data.lookupDeviceWithSlave(BRIDGE, "SLV-0002") != null);
        assertTrue(rows(open(main, "SLV-0002")).contains("Modbus address=2 >"));
    }

    @Test
    public void addSlaveFormChecksFieldsAndShowsServerErrors() {
        // Only the next applications request fails; the test expects the toast when the add form
        // opens, with the text spelt as the app spells it.
        server.failNext("api/applications", 500, "db down");
        MainActivity main = loginAsDemo();
        AddSlaveActivity a = addSlave(main);
        toast("Get applicaations failed: db down");

        // The fields are checked in order, serial number, then application, then Modbus address,
        // and only the first missing one is marked.
        right(a).performClick();
        assertEquals("Serial number is requested", error(a, R.id.sn));
        type(a, R.id.sn, "SLV-0001");
        right(a).performClick();
        assertEquals("Please select application", error(a, R.id.application));
        type(a, R.id.application, "rs485-slaves");
        right(a).performClick();
        assertEquals("Modbus address is requested", error(a, R.id.modbus_address));
        for (String bad : new String[]{"0", "251", "x"}) {
            type(a, R.id.modbus_address, bad);
            right(a).performClick();
            assertEquals("Modbus address between 1~250", error(a, R.id.modbus_address));
        }
        // None of the refused attempts sent a POST.
        assertEquals(0, count("POST /api/subMeter"));

        type(a, R.id.modbus_address, "3");
        right(a).performClick();
        // SLV-0001 already exists on this bridge, so the server refuses it and the form stays
        // open.
        toast("Failed: slave meter already exists");
        assertEquals(View.VISIBLE, a.findViewById(R.id.slave_form).getVisibility());
    }
}

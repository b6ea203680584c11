/*
 * Tests of the history screen. The first test reaches the screen from a device's detail menu. It
 * checks the 30-day, 24-hour and 12-month views, the table headers, a logged cell click and the
 * toast when the server fails. The second test opens the screen directly for one devEUI. It
 * injects chosen history through Data.setHistory and bus message 25, then checks slot filling,
 * chart values, decimals and the use column. The helpers find menu items in the popup's own
 * window, wait for the progress view to hide, and walk the view tree to collect charts, tables and
 * their cell texts.
 */
package sg.talvetec.iot.busybox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evrencoskun.tableview.TableView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 13: the history screen, its time slots, gap filling, decimals and use column. */
public class HistoryTest extends AppTestBase {

    @Test
    public void historyFromDetailShowsServerDataPerUnit() {
        MainActivity main = loginAsDemo();
        RecyclerView list = main.findViewById(R.id.device_list);
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick(); // Kitchen gas, reading 1234.567, +8, 0.125 per hour
        // The detail screen opened by the row click is the one whose menu is used.
        menu(next(DeviceDetailActivity.class), "History");
        HistoryActivity h = next(HistoryActivity.class);
        load(h);
        assertEquals("Last 30 days of history", text(h, R.id.history_title));
        assertEquals("This meter timezone is +8", text(h, R.id.timezone));
        BarChart bar = all(h, BarChart.class).get(0);
        // Thirty daily bars. The newest is 3 because a day at 0.125 per hour uses 24 * 0.125 = 3.
        assertEquals(30, ys(bar).length);
        assertEquals(3f, ys(bar)[29], 1e-3);
        List<TableView> tables = all(h, TableView.class);
        // The day view's table has four columns: time, reading with its unit, use and acquisition.
        assertEquals(Arrays.asList("Time", "Gas reading (m³)", "Use", "Acquisition"), row(tables.get(0), 0));
        // Row 1 is the newest day, dated today at the meter's +8 zone. subList skips any columns
        // after the first four.
        assertEquals(Arrays.asList("1", LocalDate.now(ZoneOffset.ofHours(8)).toString(), "1234.567", "3.000"),
                row(tables.get(0), 1).subList(0, 4));
        // A header row plus one row per day: 1 + 30 = 31.
        assertEquals(31, rows(tables.get(0)).size());
        float[] line = ys(all(h, LineChart.class).get(0));
        assertEquals(30, line.length);
        // The line chart's newest point is the value in the third column of the second table's
        // first data row.
        assertEquals(Float.parseFloat(row(tables.get(1), 1).get(2)), line[29], 1e-4);

        // a registered TableViewListener hears a cell click
        rows(tables.get(0)).get(2).getChildAt(2).performClick();
        // The third TableRow's third child is logged as cell 1 1, so the logged indices are one
        // less than the view positions.
        assertTrue(ShadowLog.getLogsForTag("TVL").stream().anyMatch(l -> l.msg.contains("Cell 1 1 has been clicked")));

        menu(h, "Last 24 hours");
        load(h);
        assertEquals("Last 24 hours of history", text(h, R.id.history_title));
        // Twenty-four hourly bars. The newest holds one hour's use, 0.125.
        assertEquals(0.125f, ys(all(h, BarChart.class).get(0))[23], 1e-3);
        // The hourly table has no Acquisition column.
        assertEquals(Arrays.asList("Time", "Gas reading (m³)", "Use"), row(all(h, TableView.class).get(0), 0));

        menu(h, "Last 12 months");
        load(h);
        assertEquals("Last 12 months of history", text(h, R.id.history_title));
        // Twelve monthly bars.
        assertEquals(12, ys(all(h, BarChart.class).get(0)).length);

        // Only the refresh's own request fails, so the toast carries the server's message.
        server.failNext("api/dc/history", 500, "history store down");
        menu(h, "Refresh");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Get history failed: history store down", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slotsFillGapsAndTablesFormatDecimalsAndUse() {
        loginAsDemo();
        // Starting the activity with only the devEUI extra skips the list and detail screens.
        Intent intent = new Intent(app(), HistoryActivity.class).putExtra("devEUI", "00a1b2c3d4e5f601");
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        // The first server load is let finish before the view changes and the history is replaced.
        load(h);
        // hours at meter zone -3: slot 0 (24 h ago) takes the first later value, gaps repeat the last
        menu(h, "Last 24 hours");
        load(h);
        DateTimeFormatter hour = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        LocalDateTime now = LocalDateTime.now(ZoneOffset.ofHours(-3));
        // With now as slot 23, t2 falls 22 hours back in slot 1 and t5 19 hours back in slot 4.
        // The 1999 point lies before every slot.
        String t2 = hour.format(now.minusHours(22)), t5 = hour.format(now.minusHours(19)), t24 = hour.format(now);
        show(h, -3, "1999-01-01 00:00", "9.000", t2, "10.5", t5, "12.250", t24, "13");
        assertEquals("This meter timezone is -3", text(h, R.id.timezone));
        float[] bars = new float[24], line = new float[24];
        // Slot 4 uses 12.25 - 10.5 = 1.75 and slot 23 uses 13 - 12.25 = 0.75. Slot 1 has no bar
        // because slot 0 already holds 10.5, and all other bars stay 0.
        bars[4] = 1.75f;
        bars[23] = 0.75f;
        // Slots 0 to 3 hold 10.5, slots 4 to 22 repeat 12.25, and slot 23 holds 13.
        for (int k = 0; k < 24; k++) line[k] = k < 4 ? 10.5f : k < 23 ? 12.25f : 13f;
        assertArrayEquals(bars, ys(all(h, BarChart.class).get(0)), 1e-4f);
        assertArrayEquals(line, ys(all(h, LineChart.class).get(0)), 1e-4f);
        // The label at index 23 is the current hour with no leading zero, so 9 o'clock gives
        // "9:00".
        assertEquals(now.getHour() + ":00", all(h, BarChart.class).get(0).getXAxis().getValueFormatter()
                .getFormattedValue(23, null));
        // newest first, index 0 only a base; two decimals as "12.250" needs; use = this minus the older
        TableView use = all(h, TableView.class).get(0);
        // Column titles come from the injected series. Series A, marked use, gets a Use column.
        assertEquals(Arrays.asList("Time", "A", "Use"), row(use, 0));
        // Use is this value minus the older one: 13.00 - 12.25 = 0.75. Both values show two
        // decimals because "12.250" needs them.
        assertEquals(Arrays.asList("1", t24, "13.00", "0.75"), row(use, 1));
        assertEquals(Arrays.asList("2", t5, "12.25", "1.75"), row(use, 2));
        // The oldest shown row uses the 1999 value 9 as its base: 10.50 - 9.00 = 1.50. That base
        // gets no row of its own.
        assertEquals(Arrays.asList("3", t2, "10.50", "1.50"), row(use, 3));
        // Series B lacks the use flag, so its table has no Use column.
        assertEquals(Arrays.asList("1", t24, "13.00"), row(all(h, TableView.class).get(1), 1));

        // days and months: the oldest and newest slot strings, no decimals, an acquisition column
        for (String unit : new String[]{"days", "months"}) {
            boolean days = unit.equals("days");
            menu(h, days ? "Last 30 days" : "Last 12 months");
            load(h);
            DateTimeFormatter f = DateTimeFormatter.ofPattern(days ? "yyyy-MM-dd" : "yyyy-MM");
            LocalDateTime n = LocalDateTime.now(ZoneOffset.ofHours(8));
            String last = f.format(n);
            // The oldest point sits exactly one window back with 1, and the newest is now with 4.
            // Only the last bar is 4 - 1 = 3.
            show(h, 8, f.format(days ? n.minusDays(30) : n.minusMonths(12)), "1", last, "4");
            float[] b = new float[days ? 30 : 12];
            b[b.length - 1] = 3;
            assertArrayEquals(b, ys(all(h, BarChart.class).get(0)), 1e-4f);
            // These whole values show no decimals, and the acquisition text is the "acq " string
            // that show builds from the time.
            assertEquals(Arrays.asList("1", last, "4", "3", "acq " + last), row(all(h, TableView.class).get(0), 1));
        }
    }

    /** Gives the screen chosen history (one use and one plain series, titles A and B) as a 25 reply. */
    private static void show(HistoryActivity h, int tz, String... timeValue) {
        StringBuilder data = new StringBuilder();
        // The arguments are read as time and value pairs, so an odd count throws an index
        // exception.
        for (int i = 0; i < timeValue.length; i += 2) {
            data.append(i == 0 ? "" : ",").append(String.format("{\"time\":\"%s\",\"value\":\"%s\",\"acquisition\":\"acq %s\"}",
                    timeValue[i], timeValue[i + 1], timeValue[i]));
        }
        // Both series share the same data. Only A carries "use": true.
        String json = String.format("{\"items\":[{\"title\":\"A\",\"use\":true,\"data\":[%s]},{\"title\":\"B\",\"data\":[%s]}]}", data, data);
        // Gson parses the text into historyResponseBean, and its items are stored with the zone
        // for the screen to read.
        Data.setHistory(tz, new com.google.gson.Gson().fromJson(json, historyResponseBean.class).getItems());
        BarChart before = all(h, BarChart.class).get(0);
        // Bus message 25 makes the screen redraw from Data's history.
        Notify.publish(25);
        // A different BarChart object shows the screen rebuilt its charts instead of updating the
        // old one.
        waitFor(() -> all(h, BarChart.class).get(0) != before);
    }

    private static void load(HistoryActivity h) {
        // The screen hides its progress view once loading ends, whether the load succeeded or
        // failed.
        waitFor(() -> h.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    /** Opens the action bar's more menu and picks the item with this title. */
    private static void menu(AppCompatActivity a, String title) {
        // The more button opens a popup in a window of its own. Running the main looper until idle
        // lets that window appear.
        a.getSupportActionBar().getCustomView().findViewById(R.id.ivRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> roots = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        // The newest window root is the popup, and its first ListView holds the menu items.
        ListView items = all(roots.get(roots.size() - 1), ListView.class).get(0);
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().toString().equals(title)) {
                // Clicking by position with no view is enough to run the item's handler. The
                // looper is idled again so the choice takes effect.
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing title fails the test instead of doing nothing.
        throw new AssertionError("no menu item " + title);
    }

    private static float[] ys(BarChart c) {
        return ys(c.getData().getDataSet().getEntries());
    }

    private static float[] ys(LineChart c) {
        return ys(c.getData().getDataSet().getEntries());
    }

    /**
     * Both chart types hand their first data set's entries to this method, which keeps only the y
     * values in order.
     */
    private static float[] ys(List<? extends Entry> entries) {
        float[] y = new float[entries.size()];
        for (int i = 0; i < y.length; i++) y[i] = entries.get(i).getY();
        return y;
    }

    private static String text(HistoryActivity h, int id) {
        return ((TextView) h.findViewById(id)).getText().toString();
    }

    private static List<TableRow> rows(TableView t) {
        return all(t, TableRow.class);
    }

    private static List<String> row(TableView t, int r) {
        List<String> texts = new ArrayList<>();
        // Cell texts come in tree order, which is column order within the row.
        for (TextView v : all(rows(t).get(r), TextView.class)) texts.add(v.getText().toString());
        return texts;
    }

    private static <T extends View> List<T> all(AppCompatActivity a, Class<T> cls) {
        // The search is limited to the screen's history_form, so action bar and window views are
        // left out.
        return all(a.findViewById(R.id.history_form), cls);
    }

    /**
     * Depth first in pre-order: v itself comes first, then each child's subtree in child order.
     */
    private static <T extends View> List<T> all(View v, Class<T> cls) {
        List<T> found = new ArrayList<>();
        if (cls.isInstance(v)) found.add(cls.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(all(((ViewGroup) v).getChildAt(i), cls));
        }
        return found;
    }
}

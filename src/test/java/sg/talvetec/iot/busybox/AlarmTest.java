package sg.talvetec.iot.busybox;

import static org.junit.Assert.assertEquals;
import static sg.talvetec.iot.busybox.DeviceListTest.drag;
import static sg.talvetec.iot.busybox.DeviceListTest.pull;
import static sg.talvetec.iot.busybox.DeviceListTest.text;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.stream.Collectors;

/** Job 6: the Alarm tab (list, SQLite store, older pages, red dot, badge, errors). */
@Config(qualifiers = "w411dp-h1400dp")    // every row on screen, so rows shown can be counted
public class AlarmTest extends AppTestBase {

    @After
    public void defaultPageSize() {
        MyDatabaseHelper.EntriesOneTime = 1000;
    }

    private static String ids() {
        return Data.Alarms.stream().map(a -> "" + a.getId()).collect(Collectors.joining(","));
    }

    /** Drags the alarm list up so its last row shows, and lets it settle. */
    private static void scrollToEnd(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.alarm_list);
        drag(list, 300, 100);
        waitFor(() -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
    }

    private static MainActivity openAlarmTab(MainActivity main) {
        main.findViewById(R.id.navigation_alarm).performClick();
        return main;
    }

    @Test
    public void alarmsAreListedNewestFirstStoredAndOlderOnesLoadOnScroll() {
        MyDatabaseHelper.EntriesOneTime = 2;    // pages of two, so the five seed alarms take three
        Data.dbGlobalHelper.keyValueSet("token", "push-token-11");
        MainActivity main = openAlarmTab(loginAsDemo());
        RecyclerView list = main.findViewById(R.id.alarm_list);
        waitFor(() -> list.getChildCount() == 2 && server.lastBadge() != null);
        assertEquals("SLV-0001", text(list, 0, R.id.id));
        assertEquals("Balance low, valve closed", text(list, 1, R.id.detail));
        assertEquals(0, (int) server.lastBadge());

        // nothing older is stored yet, so the next page comes from the server
        scrollToEnd(main);
        waitFor(() -> list.getChildCount() == 4 && server.lastBadge() == 5 - 3);
        scrollToEnd(main);
        waitFor(() -> list.getChildCount() == 5);
        assertEquals("5,4,3,2,1", ids());
        long served = count("GET /api/app/push/messages");

        // a new process reads the newest page from the database, then older pages from it too
        restartProcess();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        main = openAlarmTab(next(MainActivity.class));
        assertEquals("5,4", ids());
        // the start's own: on resume and after relogin
        waitFor(() -> count("GET /api/app/push/messages") == served + 2);
        RecyclerView stored = main.findViewById(R.id.alarm_list);
        scrollToEnd(main);
        waitFor(() -> stored.getChildCount() == 4);
        scrollToEnd(main);
        waitFor(() -> stored.getChildCount() == 5);
        assertEquals("5,4,3,2,1", ids());
        assertEquals(served + 2, count("GET /api/app/push/messages"));
    }

    @Test
    public void redDotShowsAlarmsThatArriveOnAnotherTab() {
        MainActivity main = loginAsDemo();
        View dot = main.imgRedDot;
        waitFor(() -> dot.getVisibility() == View.VISIBLE);    // the first five, on the Device tab
        openAlarmTab(main);
        assertEquals(View.INVISIBLE, dot.getVisibility());

        server.addAlarm(0, "alarm", "GAS-0001", "Leak suspected");
        SwipeRefreshLayout swipe = pull(main, R.id.alarm_list);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(6, Data.Alarms.size());
        assertEquals(View.INVISIBLE, dot.getVisibility());    // seen as it came

        server.addAlarm(0, "alarm", "GAS-0001", "Leak confirmed");
        pull(main, R.id.alarm_list);
        main.findViewById(R.id.navigation_gateway).performClick();
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(7, Data.Alarms.size());
        assertEquals(View.VISIBLE, dot.getVisibility());
        openAlarmTab(main);
        assertEquals(View.INVISIBLE, dot.getVisibility());
    }

    @Test
    public void failedAlarmRefreshStopsTheSpinnerAndSaysWhy() {
        MainActivity main = openAlarmTab(loginAsDemo());
        waitFor(() -> Data.Alarms.size() == 5);
        server.failNext("api/app/push/messages", 500, "alarm store down");
        SwipeRefreshLayout swipe = pull(main, R.id.alarm_list);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals("Refresh failed: alarm store down", ShadowToast.getTextOfLatestToast());
    }
}

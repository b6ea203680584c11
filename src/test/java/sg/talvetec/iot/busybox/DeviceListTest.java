/*
 * Robolectric tests of the device tab. After a demo login they wait for six rows and check each
 * row's text, battery icon and visibility. They then pull the list to refresh and count the list
 * requests on the stub server, and run several searches before clearing them. A failed refresh
 * must stop the spinner, show the server's message and keep the six devices. drag, pull and text
 * are static so other test classes can import them.
 */
package sg.talvetec.iot.busybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the Device tab (rows, pull to refresh, search). */
@Config(qualifiers = "w411dp-h1400dp")
public class DeviceListTest extends AppTestBase {

    /** A finger dragging a view from one height to another. */
    static void drag(View v, int fromY, int toY) {
        // Every event shares the down time t. Each move comes 20 ms after the one before, and the
        // up at t + 220 comes 20 ms after the tenth move.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten even steps with integer division. From 10 to 640, step 5 gives 10 + 630 * 5 / 10
            // = 325, and step 10 lands exactly on toY.
            int y = fromY + (toY - fromY) * i / 10;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    /**
     * Pulls a tab's list down until its spinner turns. Robolectric's view animations never call
     * View.onAnimationEnd, where SwipeRefreshLayout calls its listener, so the tab's fragment (that
     * listener) is then called as the finished animation would.
     */
    static SwipeRefreshLayout pull(MainActivity main, int listId) {
        // The list's direct parent must be the SwipeRefreshLayout, or this cast throws.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(listId).getParent();
        // A 630 px drag from near the top goes past the pull distance that starts refreshing,
        // which the next line checks.
        drag(swipe, 10, 640);
        assertTrue(swipe.isRefreshing());
        // Any fragment whose view holds the list is taken to be the listener. One that does not
        // implement OnRefreshListener makes the cast throw.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().findViewById(listId) != null) {
                ((SwipeRefreshLayout.OnRefreshListener) f).onRefresh();
            }
        }
        return swipe;
    }

    /**
     * getChildAt counts only rows that are laid out, so row is a position among the visible
     * children, not in the adapter.
     */
    static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void deviceTabShowsEachDeviceRefreshesAndFilters() {
        MainActivity main = loginAsDemo();
        RecyclerView list = main.findViewById(R.id.device_list);
        // Only laid-out rows are children, so all six demo devices must fit on the screen set by
        // the Config qualifier.
        waitFor(() -> list.getChildCount() == 6);
        assertEquals("Kitchen gas", text(list, 0, R.id.id));
        assertEquals("1 Demo Street #01-01", text(list, 0, R.id.address));
        assertEquals("Reading 1234.567, Balance 65.433", text(list, 0, R.id.content));
        assertEquals("Reading 43210.000, Balance 290.000, Voltage 230.1 V, Current 4.2 A", text(list, 2, R.id.content));
        assertEquals("SLV-0001", text(list, 4, R.id.id));
        assertEquals("Energy 812.5 kWh", text(list, 4, R.id.content));
        assertEquals("Valve close", text(list, 5, R.id.content));
        // The time shows as HH:mm or as Yesterday, depending on the clock when the test runs.
        assertTrue(text(list, 0, R.id.last_active).matches("\\d\\d:\\d\\d|Yesterday"));
        ImageView battery = list.getChildAt(1).findViewById(R.id.battery);
        assertEquals(R.drawable.battery_50, shadowOf(battery.getDrawable()).getCreatedFromResId());
        // INVISIBLE, not GONE: row 2 has no battery picture but keeps its space.
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.battery).getVisibility());

        // This snapshot lets the wait below prove that the pull sent exactly one more list
        // request.
        long before = count("GET /api/app/devlist");
        SwipeRefreshLayout swipe = pull(main, R.id.device_list);
        // Both conditions are needed: the request reached the server, and the spinner stopped
        // after its reply.
        waitFor(() -> count("GET /api/app/devlist") == before + 1 && !swipe.isRefreshing());

        main.getSupportActionBar().getCustomView().findViewById(R.id.ivSearch).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_layout).getVisibility());
        // Each entry is a query followed by the ids expected in order, so s.length - 1 rows should
        // remain. "demo street b1" expects two rows. The queries differ in case from the shown
        // text, and E5F610 matches a device whose shown name does not contain it.
        String[][] searches = {{"KITCHEN", "Kitchen gas"}, {"E5F610", "Riser valve"},
                {"slv-0001", "SLV-0001"}, {"demo street b1", "Plant room bridge", "SLV-0001"}};
        for (String[] s : searches) {
            type(main, R.id.searchText, s[0]);
            // Filtering may land after typing, so the test waits for both the count and the first
            // id before checking every row.
            waitFor(() -> list.getChildCount() == s.length - 1 && text(list, 0, R.id.id).equals(s[1]));
            for (int i = 1; i < s.length; i++) assertEquals(s[i], text(list, i - 1, R.id.id));
        }
        // Clearing the query restores all six rows and hides the delete icon itself.
        main.findViewById(R.id.search_iv_delete).performClick();
        waitFor(() -> list.getChildCount() == 6);
        assertEquals(View.GONE, main.findViewById(R.id.search_iv_delete).getVisibility());
    }

    @Test
    public void failedRefreshStopsTheSpinnerAndSaysWhy() {
        MainActivity main = loginAsDemo();
        // Only the next matching request fails, with status 500 and that message.
        server.failNext("api/app/devlist", 500, "device store down");
        SwipeRefreshLayout swipe = pull(main, R.id.device_list);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals("Refresh failed: device store down", ShadowToast.getTextOfLatestToast());
        // The failed reply must not empty the six devices already held.
        assertEquals(6, Data.Devices.size());
    }
}

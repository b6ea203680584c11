package sg.talvetec.iot.busybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static sg.talvetec.iot.busybox.DeviceListTest.pull;
import static sg.talvetec.iot.busybox.DeviceListTest.text;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the Gateway tab (list, refresh, per-gateway times). */
public class GatewayTest extends AppTestBase {

    @Test
    public void gatewayTabListsGatewaysAndRefreshUpdatesTheirTimes() {
        MainActivity main = loginAsDemo();
        main.findViewById(R.id.navigation_gateway).performClick();
        RecyclerView list = main.findViewById(R.id.gateway_list);
        // the basement gateway was last updated 2 h ago; its own request (10009) brings it to now
        waitFor(() -> {
            Data.Gateway basement = Data.lookupGateway("b827ebfffe000002");
            return basement.lastUpdate > System.currentTimeMillis() - 60_000 && list.getChildCount() == 2
                    && text(list, 1, R.id.last_active).equals(basement.getLastActive(true));
        });
        assertEquals("Roof gateway", text(list, 0, R.id.id));
        assertEquals("Rooftop, north side", text(list, 0, R.id.address));
        assertEquals("b827 ebff fe00 0002", text(list, 1, R.id.id));
        assertEquals("Mac b827 ebff fe00 0002", text(list, 1, R.id.content));

        long lists = count("GET /api/gateways");
        long ones = count("GET /api/gateways/b827ebfffe000001");
        long twos = count("GET /api/gateways/b827ebfffe000002");
        SwipeRefreshLayout swipe = pull(main, R.id.gateway_list);
        // both per-gateway requests must be in, or the failure below could hit the second one
        waitFor(() -> !swipe.isRefreshing() && count("GET /api/gateways/b827ebfffe000001") == ones + 1
                && count("GET /api/gateways/b827ebfffe000002") == twos + 1);
        assertEquals(lists + 1, count("GET /api/gateways"));

        server.failNext("api/gateways", 503, "gateway service down");
        pull(main, R.id.gateway_list);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals("Refresh failed: gateway service down", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Data.Gateways.size());

        // a recreated screen has a new list view and adapter; the old adapter stops redrawing
        boolean[] redrawn = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });
        main.recreate();
        Notify.publish(101);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(redrawn[0]);
    }
}

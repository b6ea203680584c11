/*
 * Robolectric tests of adding a device, each starting from loginAsDemo. The EUI test drives
 * AddDeviceActivity through its action-bar buttons. The scan tests go through MainActivity's menu
 * and hand the camera's result back by hand, either from a real CaptureActivity form or, in scan,
 * from a built intent. Outcomes are read from the next started activity, the latest toast,
 * Data.lookupDevice, server.device and count for POST /api/app/devlist.
 */
package sg.talvetec.iot.busybox;

import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 and 9: add a device by its EUI or by scanning its QR code. */
public class AddDeviceTest extends AppTestBase {

    /**
     * Opens MainActivity's right-hand menu and clicks the entry whose text equals title; fails
     * with the title when no entry matches.
     */
    private static void pick(MainActivity main, String title) {
        main.getSupportActionBar().getCustomView().findViewById(R.id.ivRight).performClick();
        // The menu is the application's most recent popup window, whose content is a ListView.
        ListView menu = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).toString().equals(title)) {
                // A null view is enough here; position and id are both the index.
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void addByEuiRefusesEmptyAndUnknownThenOpensTheAddedDevice() {
        MainActivity main = loginAsDemo();
        pick(main, "Add by EUI");
        AddDeviceActivity add = next(AddDeviceActivity.class);
        EditText eui = add.findViewById(R.id.dev_eui);
        View commit = add.getSupportActionBar().getCustomView().findViewById(R.id.ivRight);
        // The first commit has an empty field, so it is refused and posts nothing.
        commit.performClick();
        assertEquals("Please input the devEUI", eui.getError());

        type(add, R.id.dev_eui, "00a1b2c3d4e5f6ff");
        commit.performClick();
        // The form is hidden as soon as the request is published, before any reply.
        assertEquals(View.GONE, add.findViewById(R.id.add_form).getVisibility());
        // The failure reply arrives asynchronously, so the test waits until a toast appears.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Add device failed: device not found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, add.findViewById(R.id.add_form).getVisibility());
        assertEquals("device not found", eui.getError());

        type(add, R.id.dev_eui, " 00a1b2c3d4e5f611 ");
        commit.performClick();
        DeviceDetailActivity detail = next(DeviceDetailActivity.class);
        assertTrue(add.isFinishing());
        assertEquals("00a1b2c3d4e5f611", detail.getIntent().getStringExtra("devEUI"));
        assertEquals("PLS-0001", Data.lookupDevice("00a1b2c3d4e5f611").sn);
        assertNotNull(server.device("00a1b2c3d4e5f611"));
        // Two posts: the unknown EUI and the padded one; the empty commit sent none.
        assertEquals(2, count("POST /api/app/devlist"));
    }

    @Test
    public void scanAsksForTheCameraThenAddsTheScannedDevice() {
        MainActivity main = loginAsDemo();
        pick(main, "Scan QR code");
        assertEquals(CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric shows the permission request as a started activity whose action ends with
        // REQUEST_PERMISSIONS.
        assertTrue(shadowOf(app()).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));

        shadowOf(app()).grantPermissions(CAMERA);
        // The grant is delivered to MainActivity by hand, with the request code it asked with.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        CaptureActivity camera = next(CaptureActivity.class);
        // CaptureActivity's first content child holds a text field at index 0 and a button at
        // index 1, which stand in for scanning.
        ViewGroup form = (ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("{\"devEUI\":\"00a1b2c3d4e5f613\",\"sn\":\"BRG-0002\"}");
        form.getChildAt(1).performClick();
        // The camera's result code and intent are handed back to MainActivity by hand.
        shadowOf(main).receiveResult(camera.getIntent(), shadowOf(camera).getResultCode(),
                shadowOf(camera).getResultIntent());

        DeviceDetailActivity detail = next(DeviceDetailActivity.class);
        assertEquals("00a1b2c3d4e5f613", detail.getIntent().getStringExtra("devEUI"));
        assertEquals("BRG-0002", Data.lookupDevice("00a1b2c3d4e5f613").sn);
        assertNotNull(server.device("00a1b2c3d4e5f613"));
    }

    /** Scans a text as the camera returns it: result 161 through MainActivity.onActivityResult. */
    private void scan(MainActivity main, int result, String text) {
        pick(main, "Scan QR code");
        // The camera opens directly only because the caller has already granted CAMERA.
        Intent camera = shadowOf(app()).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), camera.getComponent().getClassName());
        shadowOf(main).receiveResult(camera, result, new Intent().putExtra("qr_scan_result", text));
    }

    private static String opened() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(DeviceDetailActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("devEUI");
    }

    @Test
    public void scannedTextOpensAKnownDeviceAddsAnUnknownOneOrIsShown() {
        MainActivity main = loginAsDemo();
        shadowOf(app()).grantPermissions(CAMERA);

        // RESULT_OK is not 161, so the text is ignored and nothing starts.
        scan(main, Activity.RESULT_OK, "WTR-0001");
        assertNull(shadowOf(app()).peekNextStartedActivity());

        // A known serial number opens the device that has it.
        scan(main, 161, "WTR-0001");
        assertEquals("00a1b2c3d4e5f602", opened());
        // An upper-case EUI is matched in lower case.
        scan(main, 161, "00A1B2C3D4E5F605");
        assertEquals("00a1b2c3d4e5f605", opened());
        scan(main, 161, "{\"sn\":\"GAS-0001\",\"devEUI\":\"00a1b2c3d4e5f601\"}");
        assertEquals("00a1b2c3d4e5f601", opened());
        scan(main, 161, "{\"devEUI\":\"00a1b2c3d4e5f601"); // the value runs to the end of the text
        assertEquals("00a1b2c3d4e5f601", opened());
        // Known devices are opened without any add request.
        assertEquals(0, count("POST /api/app/devlist"));

        // JSON without a devEUI is neither opened nor added, only shown as text.
        String json = "{\"sn\":\"GAS-0001\",\"type\":0}";
        scan(main, 161, json);
        assertEquals(json, ((TextView) next(ShowScanStringActivity.class).findViewById(R.id.scan)).getText().toString());

        // Unknown text is tried as an add, which posts once and fails with a toast.
        scan(main, 161, "NOPE-0001");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Add device failed: device not found", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("POST /api/app/devlist"));
    }
}

/*
 * Shows the app's label and its version name in two text views, falling back to "N/A" when the
 * package lookup throws.
 */
package sg.talvetec.iot.busybox;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {
    private static final String TAG = AboutActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle("About");

        ((TextView) findViewById(R.id.app_name)).setText(getApplicationInfo().loadLabel(getPackageManager()));
        String version = "N/A";
        try {
            // If this throws, the exception is only logged and version keeps "N/A", so the screen
            // still opens.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, "get version failed: " + e);
        }
        ((TextView) findViewById(R.id.version)).setText("Version " + version);
    }
}

/*
 * The host's start (Robolectric stands in for the Android device): as the tests do (AppTestBase),
 * starts the REST server stand-in and the MQTT broker on 127.0.0.1, points the app at them through
 * Data.MainApiServer, launches the app from its launcher (BusyboxApplication + WelcomeActivity) and
 * logs in with the demo account; then it prints what the main screen shows and saves a screenshot
 * to target/main-screen.png.
 * Run: mvn -q test -Dtest=StartApp
 */
package stubs.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import sg.talvetec.iot.busybox.AppTestBase;
import sg.talvetec.iot.busybox.Data;
import sg.talvetec.iot.busybox.MainActivity;
import sg.talvetec.iot.busybox.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = loginAsDemo();
        RecyclerView list = main.findViewById(R.id.device_list);
        waitFor(() -> list.getChildCount() > 0 && list.getAdapter().getItemCount() == Data.Devices.size());

        System.out.println("Server " + Data.ApiServer + ", user demo");
        Menu tabs = ((BottomNavigationView) main.findViewById(R.id.navigation)).getMenu();
        StringBuilder titles = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.size(); i++) {
            titles.append(" [").append(tabs.getItem(i).getTitle()).append(']');
        }
        System.out.println(titles);
        System.out.println("Device list:");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + texts(list.getChildAt(i)));
        }

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return view.getVisibility() == View.VISIBLE && text.length() > 0 ? text + " | " : "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}

/*
 * The host's start (Robolectric stands in for the Android device): starts the REST server
 * stand-in and the MQTT broker on 127.0.0.1, points the app at them through Data.MainApiServer,
 * launches the app from its launcher (BusyboxApplication + WelcomeActivity), logs in with the demo
 * account, prints what the main screen shows and saves a screenshot to target/main-screen.png.
 * Run: mvn -q test -Dtest=StartApp
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import sg.talvetec.iot.busybox.Data;
import sg.talvetec.iot.busybox.Keeplive;
import sg.talvetec.iot.busybox.LoginActivity;
import sg.talvetec.iot.busybox.MainActivity;
import sg.talvetec.iot.busybox.R;
import sg.talvetec.iot.busybox.WelcomeActivity;
import stubs.server.MqttBroker;
import stubs.server.RestServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        MqttBroker broker = new MqttBroker();
        broker.start(1883, "demo-mqtt", "demo-mqtt-pass");
        RestServer server = new RestServer(80, 1883);
        server.start();
        try {
            Data.MainApiServer = server.baseUrl();

            Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                    shadowOf(welcome).getNextStartedActivity()).setup().get();
            EditText serverField = login.findViewById(R.id.server);
            waitFor(() -> serverField.getText().length() > 0);
            ((EditText) login.findViewById(R.id.username)).setText("demo");
            ((EditText) login.findViewById(R.id.password)).setText("demo123");
            login.findViewById(R.id.login).performClick();
            waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

            Intent next = shadowOf(login).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            RecyclerView list = main.findViewById(R.id.device_list);
            waitFor(() -> list.getChildCount() > 0 && list.getAdapter().getItemCount() == Data.Devices.size());

            System.out.println("Server " + serverField.getText() + ", user demo");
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
        } finally {
            Data.destroy();
            Keeplive.unregister(Keeplive.MOD_UI | Keeplive.MOD_RESTFUL | Keeplive.MOD_MQTT);
            server.stop();
            broker.stop();
        }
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

    /** Runs the main looper in 100 ms steps of the app's clock until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}

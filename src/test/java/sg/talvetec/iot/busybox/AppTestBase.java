package sg.talvetec.iot.busybox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubs.server.MqttBroker;
import stubs.server.RestServer;

/**
 * Runs the app against the REST server stand-in (127.0.0.1:80) and the MQTT broker (127.0.0.1:1883),
 * both new for each test, as the start command does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected RestServer server;
    /** New for each test, so that no MQTT client of an earlier test stays connected. */
    protected MqttBroker broker;

    static {
        // Every test's app starts a watchdog that ends the process when a module misses a report,
        // and the modules report on Robolectric's clock: its exit only ends the watchdog's thread.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                if (status == -10) {
                    throw new SecurityException("watchdog exit");
                }
            }
        });
    }

    @Before
    public void startServers() throws Exception {
        broker = new MqttBroker();
        broker.start(1883, "demo-mqtt", "demo-mqtt-pass");
        server = new RestServer(80, 1883);
        server.start();
        Data.MainApiServer = server.baseUrl();
    }

    @After
    public void stopAll() {
        Data.destroy();
        Notify.destroy();
        Keeplive.unregister(Keeplive.MOD_UI | Keeplive.MOD_RESTFUL | Keeplive.MOD_MQTT);
        server.stop();
        broker.stop();
    }

    /** How many times the stand-in server has been sent this request, e.g. "GET /api/gateways". */
    protected long count(String request) {
        return server.requests().stream().filter(request::equals).count();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper in 100 ms steps of the app's clock until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates the activity that the app started last, after checking its class. */
    protected static <T extends Activity> T next(Class<T> cls) {
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Starts the app from its launcher and logs in, as a user on a fresh install. */
    protected static LoginActivity openLogin() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        LoginActivity login = next(LoginActivity.class);
        waitFor(() -> ((EditText) login.findViewById(R.id.server)).getText().length() > 0);
        return login;
    }

    protected static MainActivity loginAsDemo() {
        LoginActivity login = openLogin();
        type(login, R.id.username, "demo");
        type(login, R.id.password, "demo123");
        login.findViewById(R.id.login).performClick();
        MainActivity main = next(MainActivity.class);
        waitFor(() -> Data.Devices.size() > 0 && Data.Gateways.size() > 0 && Data.mqttClient != null);
        return main;
    }

    /** What a new process has: the saved files, and none of the running state. */
    protected static void restartProcess() {
        Data.restfulClient.MyStop();
        Data.restfulClient = null;
        Data.mqttClient.MyStop();
        Data.mqttClient = null;
        Notify.destroy();
        Keeplive.unregister(Keeplive.MOD_UI | Keeplive.MOD_RESTFUL | Keeplive.MOD_MQTT);
        Data.mJwt = new Jwt();
        Data.Devices = new ArrayList<>();
        Data.Gateways = new ArrayList<>();
        Data.Alarms = new ArrayList<>();
        Data.restfulUsername = "";
        Data.restfulPassword = "";
        Data.init(app());
    }
}

package sg.talvetec.iot.busybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs 1, 2, 3 and log out: start, log in, restore the saved session, relogin, log out. */
public class SessionTest extends AppTestBase {

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() {
        LoginActivity login = openLogin();
        assertEquals(stubs.server.RestServer.HOST, ((EditText) login.findViewById(R.id.server)).getText().toString());

        type(login, R.id.username, "demo");
        login.findViewById(R.id.login).performClick();
        assertEquals("This field is required", ((EditText) login.findViewById(R.id.password)).getError());
        // With the password field empty, no login request reaches the server.
        assertEquals(0, count("POST /api/internal/login"));

        type(login, R.id.password, "wrong");
        login.findViewById(R.id.login).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Login failed: Invalid username or password", ShadowToast.getTextOfLatestToast());
        // A failed login keeps the login screen open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginOpensMainAndRestartRestoresTheSession() {
        MainActivity main = loginAsDemo();
        assertEquals(6, Data.Devices.size());
        // A successful login writes the session to config.txt.
        assertTrue(new File(app().getFilesDir(), "config.txt").exists());

        restartProcess();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // After the restart, WelcomeActivity marks the session logged in from the saved file
        // before any new login request.
        assertTrue(Data.loginOK);
        assertEquals("demo", Data.restfulUsername);
        next(MainActivity.class);
        // MainActivity relogs in with the saved credentials, then reloads devices and gateways
        waitFor(() -> count("POST /api/internal/login") == 2 && Data.Devices.size() == 6 && Data.Gateways.size() == 2);
    }

    @Test
    public void jwtIsRenewedHalfwayToItsExpiry() {
        server.setJwtLifetimeSeconds(8);
        loginAsDemo();
        // The token lives 8 s, so renewal falls due 4 s after login; the next tick of up to 10 s
        // later sends the second login.
        assertEquals(1, count("POST /api/internal/login"));
        // the RestfulClient tick (every 10 s) relogs in once 4 s have passed
        waitFor(() -> count("POST /api/internal/login") == 2);
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() {
        MainActivity main = loginAsDemo();
        // Holds these client threads before logging out, so the wait below checks that these very
        // instances stopped.
        RestfulClient restful = Data.restfulClient;
        MqttClient mqtt = Data.mqttClient;
        main.findViewById(R.id.navigation_me).performClick();
        main.findViewById(R.id.layoutLogout).performClick();
        next(LoginActivity.class);
        assertTrue(main.isFinishing());
        waitFor(() -> !restful.isAlive() && !mqtt.isAlive());
        assertFalse(Data.loginOK);
        // The saved config no longer holds a token.
        assertFalse(configHasLogin());

        // a new process: the flags start cleared and only the saved file is read
        Data.mJwt = new Jwt();
        Data.init(app());
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // With no login saved, WelcomeActivity goes on to LoginActivity.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Looks for the text "jwt" anywhere in config.txt; a missing or unreadable file counts as no
     * login.
     */
    private static boolean configHasLogin() {
        try {
            return new String(java.nio.file.Files.readAllBytes(
                    new File(app().getFilesDir(), "config.txt").toPath())).contains("jwt");
        } catch (java.io.IOException e) {
            return false;
        }
    }
}

/*
 * Unit tests on the static session state in Data and on Jwt, run under Robolectric without logging
 * in through the app. They cover how a token is parsed and when it is renewed, how setServer picks
 * http or https and the MQTT port, and how saveConfig and tryRestore round-trip the session.
 * Because the fields are static, reset runs after each test. The config test also calls reset
 * partway through to stand in for a fresh process before restoring.
 */
package sg.talvetec.iot.busybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;

/** The rules the session jobs rest on: the JWT, the server choice and the saved config. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    /**
     * Builds a three-part token in which only the middle part carries data; for exp = 1000 the
     * payload is {"exp":1000,"sub":"???"}.
     */
    private static String jwt(long exp) {
        // "???" encodes to '_', which URL-safe Base64 has and standard Base64 skips
        String payload = "{\"exp\":" + exp + ",\"sub\":\"???\"}";
        // The flags give the URL-safe alphabet, with no line breaks and no '=' padding.
        return "h." + Base64.encodeToString(payload.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".s";
    }

    @After
    public void reset() {
        // A fresh Jwt and an empty server list come before init, so that init rebuilds Data from
        // the application without values left by an earlier test.
        Data.mJwt = new Jwt();
        Data.ServerList = new ArrayList<>();
        Data.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void jwtIsParsedAndRenewedHalfwayToExpiry() {
        Jwt jwt = new Jwt();
        // A string with no dots is refused and stores no token.
        assertFalse(jwt.setJWT("no-dots"));
        assertNull(jwt.getJWT());

        // Uses the Jwt's own clock, so the expiry below is relative to what Jwt itself takes as
        // now.
        int now = jwt.time();
        assertTrue(jwt.setJWT(jwt(now + 3600)));
        assertTrue(Data.loginOK && Data.hasLoginOK);
        // The lifetime is 3600 s, so half of it is 1800 s; the delta of 2 allows for a second or
        // two passing between steps.
        assertEquals(1800, jwt.getReloginWait(), 2);
        assertFalse(jwt.needReloginNow());

        // a login time given from the saved config moves the halfway point
        assertTrue(jwt.setJWT(jwt(now + 3600), now - 3600));
        // The login time is now - 3600 and the expiry now + 3600, so the lifetime is 7200 s and
        // its halfway point is now, giving a wait of 0.
        assertEquals(0, jwt.getReloginWait());
        assertTrue(jwt.needReloginNow());
        // While a login is running, needReloginNow is false even past halfway. inLogin is static,
        // so it is put back right after.
        Data.inLogin = true;
        assertFalse(jwt.needReloginNow());
        Data.inLogin = false;
    }

    @Test
    public void serverChoosesHttpForPlainAddressesAndListedSettings() {
        // This private address gets http, and MQTT over tcp on port 1883.
        Data.setServer("192.168.0.20");
        assertEquals("http://192.168.0.20/", Data.ApiServer);
        assertEquals("tcp://192.168.0.20:1883", Data.MqttServer);

        // This numeric address and the host name below both get https.
        Data.setServer("0.1.2.3");
        assertEquals("https://0.1.2.3/", Data.ApiServer);
        Data.setServer("meters.example");
        assertEquals("https://meters.example/", Data.ApiServer);

        // A listed entry whose address differs only in case still matches "meters.example", and
        // its https = false and mqttPort = 8883 decide both URLs.
        serverListResponseBean.ServersBean listed = new com.google.gson.Gson().fromJson(
                "{\"address\":\"Meters.Example\",\"https\":false,\"mqttPort\":8883}",
                serverListResponseBean.ServersBean.class);
        Data.ServerList.add(listed);
        Data.setServer("meters.example");
        assertEquals("http://meters.example/", Data.ApiServer);
        assertEquals("tcp://meters.example:8883", Data.MqttServer);
    }

    @Test
    public void configRoundTripsTheSessionAndSurvivesABadFile() throws Exception {
        int now = Data.mJwt.time();
        String token = jwt(now + 3600);
        Data.setServer("10.1.1.1");
        Data.restfulUsername = "demo";
        Data.restfulPassword = "secret";
        Data.mqttUsername = "m";
        Data.mqttPassword = "mp";
        Data.mJwt.setJWT(token, now - 10);
        Data.saveConfig(false);

        // Stands in for a new process. The username, password and ApiServer are cleared before
        // restoring, so the asserted values can only come from the saved file.
        reset();
        Data.restfulUsername = "";
        Data.restfulPassword = "";
        Data.ApiServer = "x";
        assertTrue(Data.tryRestore());
        assertEquals("demo", Data.restfulUsername);
        assertEquals("secret", Data.restfulPassword);
        assertEquals("http://10.1.1.1/", Data.ApiServer);
        assertEquals("tcp://10.1.1.1:1883", Data.MqttServer);
        assertEquals("mp", Data.mqttPassword);
        assertEquals(token, Data.mJwt.getJWT());
        assertEquals(now - 10, Data.mJwt.getLoginTime());
        Data.destroy();

        // credentials that don't decrypt restore nothing, and the JWT is not kept without its user
        reset();
        // Mode 0 writes the file fresh, replacing what was there.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("config.txt", 0)) {
            // Holds a valid token, but restful credentials that fail to decode and a loginTime
            // that is not a number.
            out.write(("restful=bm90.c2FsdA==\njwt=" + token + "\nloginTime=oops\n").getBytes());
        }
        assertFalse(Data.tryRestore());
        assertNull(Data.mJwt.getJWT());
    }
}

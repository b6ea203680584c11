package sg.talvetec.iot.busybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Permission;

/** Job 16: the app's modules register with the watchdog and report; a silent one ends the process. */
public class KeepliveTest extends AppTestBase {

    private static int bits(String name) {
        try {
            Field f = Keeplive.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void check() throws Throwable {
        Method m = Keeplive.class.getDeclaredMethod("check");
        m.setAccessible(true);
        try {
            m.invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void modulesReportAndASilentModuleEndsTheProcess() throws Throwable {
        // System.exit becomes an exception while this runs, for every watchdog thread too
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkPermission(Permission p, Object context) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            check(); // nothing registered: quiet, and earlier reports are forgotten
            loginAsDemo();
            int all = Keeplive.MOD_UI | Keeplive.MOD_RESTFUL | Keeplive.MOD_MQTT;
            assertEquals(all, bits("modRegister"));
            // the 10 s ticks of MainActivity, RestfulClient and MqttClient report
            waitFor(() -> bits("modLive") == all);
            check();
            assertEquals(0, bits("modLive"));
            // no module has reported since that check
            try {
                check();
                fail("the watchdog let silent modules live");
            } catch (SecurityException e) {
                assertEquals("exit -10", e.getMessage());
            }
        } finally {
            Keeplive.unregister(Keeplive.MOD_UI | Keeplive.MOD_RESTFUL | Keeplive.MOD_MQTT);
            System.setSecurityManager(before);
        }
    }
}

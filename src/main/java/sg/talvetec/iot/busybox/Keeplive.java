/*
 * Watchdog thread. Each module registers its bit and must call live at least once per check
 * period. About every 60 seconds, run checks that each registered bit was marked live since the
 * last check and then clears the live bits. If any registered module is missing, the whole process
 * exits with code -10. For example, with UI and RESTFUL registered (0x3) but only RESTFUL live
 * (0x2), 0x2 & 0x3 is not 0x3, so the process exits.
 */
package sg.talvetec.iot.busybox;

import android.os.Process;
import android.util.Log;

public class Keeplive extends Thread {
    public static final int MOD_UI = (1 << 0);
    public static final int MOD_RESTFUL = (1 << 1);
    public static final int MOD_MQTT = (1 << 2);
    private static final String TAG = Keeplive.class.getSimpleName();
    private static volatile int modLive = 0;
    private static volatile int modRegister = 0;
    /**
     * Monitor guarding both bitmaps, so register, unregister, live and check never see a
     * half-updated value.
     */
    private static String lock = new String("Keeplive lock");

    //check Keeplive interval(seconds)
    private static int checkInter = 60;

    //register thread
    public static void register(int mod) {
        synchronized (lock) {
            modRegister |= mod;
        }
        Log.i(TAG, String.format("register %x", mod));
    }

    //unregister thread
    public static void unregister(int mod) {
        synchronized (lock) {
            modRegister &= ~mod;
        }
        Log.i(TAG, String.format("unregister 0x%X, now=0x%X", mod, modRegister));
    }

    public static void live(int mod) {
        synchronized (lock) {
            modLive |= mod;
        }
        Log.i(TAG, String.format("live 0x%X, now bitmap=0x%X", mod, modLive));
    }

    private static void check() {
        boolean die = false;

        Log.i(TAG, String.format("Keeplive register=%X", modRegister));
        synchronized (lock) {
            if ((modLive & modRegister) != modRegister) {
                die = true;
            }
            // Live bits are cleared on every check, so each module must report again within the
            // next period.
            modLive = 0;
        }
        if (die) {
            Log.e(TAG, String.format("Register=0x%X, but Live=0x%X, to die now...", modRegister, modLive));
            System.exit(-10);
        }
    }

    @Override
    public void run() {
        long last = System.currentTimeMillis();
        Log.e(TAG,"process id=" + Process.myPid() + ", thread id=" + Process.myTid());
        while (true) {
            long next = last + checkInter * 1000;
            // Sleeps in one-second steps until the deadline, and interruptions are ignored.
            // Because last is taken after check, checks are at least checkInter seconds apart.
            do {
                try {
                    Thread.sleep(1000);
                } catch(Exception e) {
                }
            } while(System.currentTimeMillis() < next);
            check();
            last = System.currentTimeMillis();
        }
    }
}

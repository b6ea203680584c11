/*
 * Prepares the app process: Data is initialised with this Application before a Keeplive object is
 * created and started. The other lifecycle callbacks only log before and after calling the
 * superclass.
 */
package sg.talvetec.iot.busybox;

import android.app.Application;
import android.util.Log;

public class BusyboxApplication extends Application {

    private static final String TAG = BusyboxApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        Log.e(TAG,"onCreate Begin");
        super.onCreate();
        // Runs before Keeplive starts, so Data is ready when it begins.
        Data.init(this);

        // start a keep-alive thread
        Keeplive kl = new Keeplive();

        // No reference to the Keeplive object is kept after this call.
        kl.start();

        Log.e(TAG,"onCreate End");
    }//onCreate

    @Override
    public void onTerminate() {
        Log.e(TAG,"onTerminate Begin");
        super.onTerminate();
        Log.e(TAG,"onTerminate End");
    }//onTerminate

    @Override
    public void onLowMemory() {
        Log.e(TAG,"onLowMemory Begin");
        super.onLowMemory();
        Log.e(TAG,"onLowMemory End");
    }//onLowMemory

    @Override
    public void onTrimMemory(int level) {
        Log.e(TAG,"onTrimMemory Begin");
        super.onTrimMemory(level);
        Log.e(TAG,"onTrimMemory End");
    }
}//class BusyboxApplication

/*
 * A process-wide publish/subscribe hub built on Android Handlers. loopStart pairs a subscriber
 * with a Handler on the calling thread's Looper and adds the pair to a static list; every access
 * to that list synchronizes on it. publish queues one NotifyMsg to every registered handler, so
 * each subscriber's MsgProcess runs on the thread that registered it. alarmMe queues a message
 * only to the handler of the current thread. On a worker thread loopStart blocks in Looper.loop
 * until loopStop removes the entry and quits that looper; on the main thread it returns at once,
 * and loopStop only removes the entry.
 */
package sg.talvetec.iot.busybox;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Notify {
    private static final String TAG = Notify.class.getSimpleName();

    /**
     * Subscriber callback: MsgProcess runs on the registering thread's looper, and getNotifyName
     * is used only in log lines.
     */
    public interface MsgProcessInterface {
        void MsgProcess(NotifyMsg msg);
        String getNotifyName();
    }

    /**
     * One entry per loopStart call, found again by handler identity or by subscriber identity.
     */
    private static class NotifyClient {
        Handler         handler;
        MsgProcessInterface            process;
    }

    private static List<NotifyClient> mClients = new ArrayList<>();

    // dump any remaining clients, then drop them all
    public static void destroy() {
        Log.e(TAG, "destroy now");
        synchronized (mClients){
            if ( mClients.size() != 0 ) {
                Log.e(TAG, "There still %d client in Notify queue:");
                for (NotifyClient c : mClients) {
                    Log.e(TAG, "   dump==> " + c.process.getNotifyName() + " process = " + c.process);
                }
            }
            // Clearing does not quit any worker looper, so those threads stay in Looper.loop until
            // quit elsewhere.
            mClients.clear();   // reset the array list
        }
    }


    /**
     * Identity match returning the first hit or null; callers must already hold the lock on
     * mClients.
     */
    private static NotifyClient lookup(Handler h){
        for ( NotifyClient c : mClients){
            if ( c.handler == h )
                return c;
        }
        return null;
    }

    /**
     * If the same subscriber was registered twice, only its first entry is found.
     */
    private static NotifyClient lookup(MsgProcessInterface  notifyProcess){
        for ( NotifyClient c : mClients){
            if ( c.process == notifyProcess)
                return c;
        }
        return null;
    }

    public static void loopStart(MsgProcessInterface   notifyProcess){
        NotifyClient client = new NotifyClient();
        boolean isMain = ( (Looper.getMainLooper() == Looper.myLooper()) );
        Log.i(TAG, notifyProcess.getNotifyName() + " loopStart isMain=" + isMain + ", process=" + notifyProcess);

        // A worker thread needs its own Looper before a Handler can bind to it; Looper.prepare
        // throws if the thread already has one.
        if ( ! isMain)
            Looper.prepare();

        // The no-argument Handler binds to the current thread's Looper, which is why prepare has
        // to come first.
        client.handler  = new Notify.MyHandler();
        client.process  = notifyProcess;
        synchronized (mClients){
            mClients.add(client);
        }

        // The main thread already runs its loop, so return here rather than block the caller, for
        // example an activity's onStart.
        if ( isMain )
            return;

        // Queue MT_START to this thread's own handler with no delay, so it is the first message
        // handled once the loop runs.
        alarmMe(NotifyMsg.MT_START, 0);
        // Blocks until loopStop calls quit on this looper.
        Looper.loop();

        synchronized (mClients){
            // loopStop removes the entry before quitting, so in that path remove returns false
            // here and the error line is logged.
            if ( ! mClients.remove(client)){
                Log.e(TAG, notifyProcess.getNotifyName() + " remove from notify list failed!!!");
            }else{
                Log.i(TAG, notifyProcess.getNotifyName() + " remove from notify list done");
            }
        }

    }

    public static void loopStop(MsgProcessInterface   notifyProcess){
        Log.i(TAG, "loopStop try to stop " + notifyProcess.getNotifyName());

        NotifyClient client;
        synchronized (mClients){
            // Lookup and removal share one lock so a concurrent publish never delivers to an entry
            // that is halfway through removal.
            client = lookup(notifyProcess);
            if ( client != null)
                mClients.remove(client);
        }

        if (client == null){
            Log.e(TAG, "loopStop, not found " + notifyProcess.getNotifyName());
            return;
        }

        // Decides by the looper the handler is bound to, not by the thread calling loopStop.
        boolean isMain = ((Looper.getMainLooper() == client.handler.getLooper()));
        if ( isMain){
            Log.i(TAG, notifyProcess.getNotifyName() + " loopStop remove " + notifyProcess);
        }else {
            Log.i(TAG, notifyProcess.getNotifyName() + " loopStop not main thread, try to quit " + notifyProcess);
            // Looper.quit drops any messages still queued for this subscriber.
            client.handler.getLooper().quit();
        }
    }

    public static void publish(NotifyMsg msg){
        synchronized (mClients){
            for ( NotifyClient c : mClients){
                // The same NotifyMsg object goes to every receiver, so a change one receiver makes
                // to strParam is seen by the others.
                Message message = c.handler.obtainMessage();
                // what is always 0; MyHandler uses only msg.obj.
                message.what = 0;
                message.obj = msg;
                Log.i(TAG, c.process.getNotifyName() + " publish message " + msg.getMsgType()+ " to " + c.process);
                c.handler.sendMessageDelayed(message, 0);
            }
        }
    }

    public static void publish(int MsgType){
        publish(new NotifyMsg(MsgType));
    }


    public static void publish(int MsgType, String str1) {
        publish(new NotifyMsg(MsgType, str1));
    }

    public static void publish(int MsgType, String str1, String str2) {
        publish(new NotifyMsg(MsgType, str1, str2));
    }
    /**
     * timeout is a delay in milliseconds; only the first entry bound to the calling thread's
     * looper gets the message, and if there is none nothing is sent.
     */
    public static void alarmMe(int MsgType, long timeout){
        synchronized (mClients){
            for ( NotifyClient c : mClients){
                if ( c.handler.getLooper() != Looper.myLooper())
                    continue;
                Message message = c.handler.obtainMessage();
                message.what = 0;
                message.obj = new NotifyMsg(MsgType);
                c.handler.sendMessageDelayed(message, timeout);
                break;
            }
        }
    }
    public static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            NotifyClient client;
            synchronized (mClients){
                // A message queued before its subscriber was removed finds no entry here and is
                // only logged.
                client = lookup(this);
            }
            if ( client != null){
                Log.i(TAG, client.process.getNotifyName() + " handle msg=" + ((NotifyMsg)msg.obj).MsgType );
                // MsgProcess runs outside the lock, so other threads can publish while it works.
                client.process.MsgProcess((NotifyMsg)msg.obj);
            }else{
                Log.e(TAG, "MyHandler NOT found where " + msg);
            }
        }
    }
}

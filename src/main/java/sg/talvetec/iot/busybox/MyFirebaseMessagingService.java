/*
 * Receives Firebase Cloud Messaging traffic. Data messages can set the launcher badge count and
 * post a system notification that opens MainActivity. Each new registration token is stored in the
 * key-value table and announced on the Notify bus, together with a delete request for the previous
 * token.
 */
package sg.talvetec.iot.busybox;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "token";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "From: " + remoteMessage.getFrom());
        super.onMessageReceived(remoteMessage);
        if (remoteMessage.getData().size() > 0) {
            Map<String,String> param = remoteMessage.getData();
            Log.i(TAG, "Message data payload: " + param);
            // badge must be a decimal integer, since Integer.parseInt throws on anything else, and
            // in that case the notification below is not sent.
            String badge = param.get("badge");
            if(badge != null){
                int badgeNumber = Integer.parseInt(badge);
                ShortcutBadger.applyCount(getApplicationContext(), badgeNumber);
            }

            String title = param.get("title");
            String body  = param.get("body");

            /* if either is null, only the badge is updated */
            if(title != null && body != null) {
                sendNotification(title, body);
            }
        }

        // Notification payloads are only logged; only the data payload above produces a badge or a
        // notification.
        if (remoteMessage.getNotification() != null) {
            Log.i(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void sendNotification(String title, String body) {
        String channelId = "a:fcm_default_channel";
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses a running MainActivity and closes the activities above it, and the
        // fromNotify extra marks the launch as coming from a notification.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fromNotify", true);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "busybox channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose id already exists does not change its importance, so
            // calling this each time still leaves one channel.
            notificationManager.createNotificationChannel(channel);
        }

        // A fixed id of 0 means each new notification replaces the previous one rather than
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    public void lightOn() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "ab:bright");
        // The timeout releases the lock by itself after 10 seconds, since nothing here releases
        // it.
        wakeLock.acquire(10 * 1000L);
    }

    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "Refreshed token: " + token);
        // Ask to delete the old token, then store and publish the new one
        String oldToken = Data.dbGlobalHelper.keyValueGet("token");
        if (oldToken != null && oldToken.length() > 0) {
            Log.i(TAG, "Delete old token: " + oldToken);
            Notify.publish(new NotifyMsg(NotifyMsg.MT_REQ_DELETE_TOKEN, oldToken));
        }
        Data.dbGlobalHelper.keyValueSet("token", token);
        Notify.publish(new NotifyMsg(NotifyMsg.MT_REQ_ADD_TOKEN, token));
    }
}

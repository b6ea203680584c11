package sg.talvetec.iot.busybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

/** Jobs 15 and 16: push messages (badge, notification), push tokens, token sent on start. */
public class PushTest extends AppTestBase {
    /**
     * installBadgeLauncher registers a receiver for this action, and launcherBadge looks for
     * broadcasts that carry it.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    /** A launcher that takes badge broadcasts, so ShortcutBadger's count becomes observable. */
    @Before
    public void installBadgeLauncher() {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "test.launcher";
        ri.activityInfo.name = "test.launcher.BadgeReceiver";
        // Registers the made-up receiver for an intent with this action only, so a package manager
        // query for the badge action finds a handler.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), ri);
    }

    private static MyFirebaseMessagingService service() {
        // Each call runs a new service instance through onCreate.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * Takes alternating keys and values, so data("badge", "3") gives a bundle with badge = "3". An
     * odd count of arguments makes kv[i + 1] throw.
     */
    private static RemoteMessage data(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        return new RemoteMessage(b);
    }

    private static int launcherBadge() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Walks from the newest broadcast back, so after counts 5 and then 7 it returns 7. It
        // gives -1 when no badge broadcast, or no badge_count extra, is found.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (BADGE.equals(sent.get(i).getAction())) return sent.get(i).getIntExtra("badge_count", -1);
        }
        return -1;
    }

    private static List<Notification> notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void pushSetsBadgeAndItsNotificationOpensTheAlarmTab() {
        loginAsDemo();
        // Gives both a title and a body, so a notification is expected as well as the badge.
        service().onMessageReceived(data("badge", "3", "title", "Alarm", "body", "Leak at meter 1"));
        assertEquals(3, launcherBadge());
        Notification n = notifications().get(0);
        assertEquals("Alarm", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Leak at meter 1", n.extras.getString(Notification.EXTRA_TEXT));

        // The intent saved in the notification's PendingIntent; starting MainActivity with it
        // stands for a tap.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Taken before the activity starts, so the wait below counts exactly the two fetches this
        // launch causes.
        long fetched = count("GET /api/app/push/messages");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        BottomNavigationView nav = main.findViewById(R.id.navigation);
        waitFor(() -> nav.getSelectedItemId() == R.id.navigation_alarm);
        // the first-alarm fetch of onResume, and the one asked for by the notification
        waitFor(() -> count("GET /api/app/push/messages") == fetched + 2);
        // Opening the alarm tab from the notification leaves no notification posted.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void badgeOnlyMessageAndBadgeTextParsing() {
        // Without a body only the badge changes, and no notification is posted.
        service().onMessageReceived(data("badge", "5", "title", "no body"));
        assertEquals(5, launcherBadge());
        assertTrue(notifications().isEmpty());

        MainActivity main = loginAsDemo();
        // Its text "7" sets the badge to 7.
        Notify.publish(new NotifyMsg(10022, "7"));
        waitFor(() -> launcherBadge() == 7);
        // a count that is not a number clears the badge
        Notify.publish(new NotifyMsg(10022, "seven"));
        waitFor(() -> launcherBadge() == 0);
    }

    @Test
    public void newTokenIsStoredSentOnStartAndReplacesTheOldOne() {
        service().onNewToken("tok-1");
        // The token is kept under the key "token" even before anyone logs in.
        assertEquals("tok-1", Data.dbGlobalHelper.keyValueGet("token"));

        loginAsDemo();
        // MainActivity.onStart sends the stored token once logged in
        waitFor(() -> server.pushTokens().contains("tok-1"));

        service().onNewToken("tok-2");
        // Requires the server's token set to be exactly {tok-2}, so the new token must replace
        // tok-1 rather than be added beside it.
        waitFor(() -> server.pushTokens().equals(new java.util.LinkedHashSet<>(Arrays.asList("tok-2"))));
        assertEquals("tok-2", Data.dbGlobalHelper.keyValueGet("token"));
    }
}

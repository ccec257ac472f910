/*
 * Checks the app's background entry points: a push message becomes a notification whose tap opens
 * the splash screen, a new push token is recorded by the backend, and the boot and
 * package-replaced broadcasts reach receivers that write to the log.
 */
package com.solteto.vinograd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evvirel.activities.SplashActivity;
import com.evvirel.utils.Dependence;
import com.google.firebase.messaging.RemoteMessage;
import com.solteto.vinograd.host.Backend;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * Job 29: a data message shows a notification with its text that opens the app's start; a new
     * token reaches the backend.
     */
    @Test
    public void pushShowsNotificationAndRegistersToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is built through Robolectric so that onCreate runs before messages arrive.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A data-only message whose "message" entry becomes the notification text.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("message", "Вышел новый номер").build());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Вышел новый номер", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent starts an activity, and the shadow application records it as
        // the next one started.
        shown.get(0).contentIntent.send();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), start.getComponent().getClassName());

        Dependence.DEVICE_ID = "device-1";
        // nanoTime makes the token unique on each run, so the containment check cannot pass on a
        // token registered earlier.
        String token = "token-" + System.nanoTime();
        service.onNewToken(token);
        assertTrue(Backend.registeredTokens().contains(token));
    }

    /** Job 32: the boot and the app update broadcasts reach their receivers, which log them. */
    @Test
    public void bootAndUpdateAreLogged() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLog.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Broadcasts are delivered on the main looper, so it is idled before the log is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyLog_GCM")) {
            logged.add(item.msg);
        }
        // The log holds exactly these two lines, in the order the broadcasts were sent.
        assertEquals(List.of("in boot receiver", "in UpdateReceiver"), logged);
    }
}

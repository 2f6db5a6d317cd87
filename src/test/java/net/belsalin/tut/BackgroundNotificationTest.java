/*
 * Checks NotificationService end to end under Robolectric. In the first test a signed-in
 * MainActivity, with the background-notification preference on, hands a start intent to the shadow
 * application; the test builds the service from that intent and waits for notification 1 to
 * appear. The second test shows that signing in with the preference off starts no service, that
 * activateService then starts one aimed at the notice-check URL, and that destroying the service
 * cancels its timer.
 */
package net.belsalin.tut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import name.galvirex.ProxyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.TimerTask;

/**
 * NotificationService: started on sign-in when the setting is on, it polls the stand-in and posts
 * notification 1, whose tap opens the notifications screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundNotificationTest {
    static ShadowApplication app() {
        // Robolectric's shadow application queues every startService intent instead of running it,
        // and getNextStartedService takes them off that queue one by one.
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startedOnSignInItNotifiesAndItsTapOpensTheNotifications() {
        MainActivity a = NotificationScreenTest.start(new Intent());
        // The preference is written before sign-in so that signing in is what starts the service;
        // commit writes it at once, where apply might not land before the sign-in reads it.
        a.getPrefs().edit().putBoolean("enableBackgroundNotification", true).commit();
        NotificationScreenTest.signIn(a, "reader", "reader-pass");
        // Robolectric does not run started services, so the queued intent is taken and the service
        // is built by hand from it, extras included.
        Intent started = app().getNextStartedService();
        ServiceController<NotificationService> service =
                Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        final NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service polls on its own timer thread, so the notification is waited for rather than
        // checked straight after the start.
        TestSupport.waitFor("notification", () -> shadowOf(nm).getNotification(1) != null);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(a.getString(R.string.msg_new_reply), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("admin: 欢迎来到论坛，发帖前请阅读版规。", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The notification's content intent is replayed as a new MainActivity launch, as a tap on
        // it would do.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertTrue(TestSupport.shown(opened) instanceof NotificationFragment);
        // Opening the notifications screen removes notification 1, so its absence is awaited.
        TestSupport.waitFor("notification read", () -> shadowOf(nm).getNotification(1) == null);
        service.destroy();
    }

    @Test
    public void theSettingStartsAndStopsTheServiceAndStoppingEndsItsTimer() {
        MainActivity a = NotificationScreenTest.start(new Intent());
        NotificationScreenTest.signIn(a, "reader", "reader-pass");
        // With the preference left at its default, sign-in queues no service start.
        assertNull(app().getNextStartedService());

        a.getPrefs().edit().putBoolean("enableBackgroundNotification", true).commit();
        // Once the preference is on, activateService queues a start whose requestUrl extra is the
        // notice-check page built by ProxyManager.
        a.activateService();
        Intent started = app().getNextStartedService();
        assertEquals(ProxyManager.makeUrl("home.php?mod=space&do=notice&op=check&mobile=yes&tsdmapp=1"),
                started.getStringExtra("requestUrl"));

        ServiceController<NotificationService> service =
                Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        service.destroy();
        // A cancelled java.util.Timer throws IllegalStateException from schedule, so reaching fail
        // means onDestroy left mTimer running.
        try {
            service.get().mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            fail("the timer still runs after the service stopped");
        } catch (IllegalStateException expected) {
        }
    }
}

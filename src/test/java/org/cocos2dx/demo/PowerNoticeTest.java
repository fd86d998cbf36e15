/*
 * Tests of the daily power reminders. They check which demo.onPowerNotificationJNI calls start
 * MyService and with what bundle, and that a boot broadcast starts it with key -10. They also
 * check that the service stores an entry, posts it at its hour, and brings it back after being
 * destroyed. Time moves by idling the main looper a full day, which runs the Handler callbacks
 * that MyService posts with postDelayed.
 */
package org.cocos2dx.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PowerNoticeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * schedule always delays more than zero and at most one day, so one call makes any entry's
     * first notice due.
     */
    private void idleOneDay() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24));
    }

    // Job 17: which entries start MyService, and with what.
    @Test
    public void powerNotificationStartsServiceWithEntry() {
        Robolectric.setupActivity(demo.class);
        demo.onPowerNotificationJNI(0, -1, "12", 50, "体力");
        demo.onPowerNotificationJNI(0, 0, "80", 50, "体力");
        // A negative key, or an hour of 80, is expected to start no service.
        assertNull(shadowOf(app).getNextStartedService());

        demo.onPowerNotificationJNI(0, 0, "12", 50, "体力");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), start.getComponent().getClassName());
        // The bundle uses MyService's naming: "0key" holds the hour and "12value" holds the title.
        Bundle bundle = start.getBundleExtra("bundle");
        assertEquals(0, bundle.getInt("key"));
        assertEquals(50, bundle.getInt("max_power"));
        assertEquals("12", bundle.getString("0key"));
        assertEquals("体力", bundle.getString("12value"));
    }

    // Job 20.
    @Test
    public void bootStartsServiceToBringNoticesBack() {
        // A boot broadcast is expected to reach a receiver that starts MyService with key -10.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), start.getComponent().getClassName());
        assertEquals(-10, start.getBundleExtra("bundle").getInt("key"));
    }

    // Job 21: the entry is kept and posted at its hour; after the service is gone, key -10 brings it back.
    @Test
    public void serviceKeepsEntryAndPostsItAtItsHour() {
        Robolectric.setupActivity(demo.class);
        // The next hour, with 23 wrapping to 0, so the notice falls within the coming day at any
        // current time.
        String hour = String.valueOf((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24);
        demo.onPowerNotificationJNI(0, 3, hour, 50, "体力");
        // Built from the intent demo started, so onStartCommand gets that bundle.
        ServiceController<MyService> service =
                Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Opened by the same name, this reads the file the service wrote.
        SharedPreferences notify = app.getSharedPreferences("notify", Context.MODE_PRIVATE);
        assertEquals(hour, notify.getString("3key", null));
        assertEquals("体力", notify.getString(hour + "value", null));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notices = shadowOf(manager);
        // Nothing is posted before the hour.
        assertEquals(0, notices.size());
        idleOneDay();
        // The notification id is the entry's key, 3.
        Notification notice = notices.getNotification(3);
        assertEquals("体力", notice.extras.getString(Notification.EXTRA_TITLE));
        // The text carries the max_power of 50.
        assertTrue(notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("50"));

        service.destroy();
        manager.cancelAll();
        // destroy removed the service's callbacks, so a further day posts nothing. cancelAll
        // cleared the notice already shown.
        idleOneDay();
        assertEquals(0, notices.size());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Key -10 stores nothing new but reschedules the kept "3key" entry read from the
        // preferences.
        Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
        idleOneDay();
        assertEquals("体力", notices.getNotification(3).extras.getString(Notification.EXTRA_TITLE));
    }
}

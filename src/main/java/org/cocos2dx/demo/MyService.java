/*
 * Stores reminder entries in the "notify" preferences and re-arms one daily notice for each stored
 * entry on every start. onStartCommand first merges any entry from the intent, then clears every
 * pending callback on the shared Handler and calls schedule for each preference name ending in
 * "key". schedule works out the delay to the next whole hour held by that entry and posts a
 * Runnable that shows the notice and reposts itself a day later. onDestroy clears the same
 * Handler, so no notice fires after the service stops.
 */
package org.cocos2dx.demo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.djt.sy4399.R;

import java.util.Calendar;

/**
 * 体力提醒服务. Keeps the entries that demo.onPowerNotificationJNI sends in the "notify"
 * preferences, under the bundle's own names, and posts each one as a notification every day at
 * its beginTime hour. Key -10 (boot, launch) sends no entry and only brings the kept ones back.
 */
public class MyService extends Service {
    /**
     * One day is 86,400,000 ms; the trailing L makes the product a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Created with the service, so its callbacks run on the thread that built it; onStartCommand,
     * schedule and onDestroy all share it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Assigned only in onStartCommand; schedule and showNotification read it and need that call to
     * have run first.
     */
    private SharedPreferences setting;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setting = getSharedPreferences("notify", MODE_APPEND);
        // A sticky restart brings no intent: it only brings the kept entries back.
        Bundle bundle = intent == null ? null : intent.getBundleExtra("bundle");
        // Negative keys, such as the -10 sent at boot and launch, add nothing. Bundle.getInt
        // returns 0 for a missing "key", so a bundle without one stores entry 0.
        if (bundle != null && bundle.getInt("key") >= 0) {
            int key = bundle.getInt("key");
            // Entries are linked by name: "<key>key" holds the hour and "<hour>value" holds the
            // title, so two keys with the same hour share one title. Example: key 3 with hour "13"
            // stores "3key"="13" and "13value"=title.
            String beginTime = bundle.getString(key + "key");
            setting.edit()
                    .putString(key + "key", beginTime)
                    .putString(beginTime + "value", bundle.getString(beginTime + "value"))
                    .putInt("max_power", bundle.getInt("max_power"))
                    .commit();
        }
        // 每次启动都重新安排, 同一提醒不会发两次
        mHandler.removeCallbacksAndMessages(null);
        // Only "<n>key" names are scheduled; "max_power" and the "<hour>value" names do not end in
        // "key" and are skipped.
        for (String name : setting.getAll().keySet()) {
            if (name.endsWith("key")) {
                schedule(name);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // 在下一个 beginTime 点整提醒, 之后每天同一时刻再提醒
    private void schedule(final String name) {
        final String beginTime = setting.getString(name, "");
        Calendar next = Calendar.getInstance();
        // parseInt throws for a stored value that is not a whole number, and a lenient Calendar
        // rolls an hour above 23 into the next day.
        next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(beginTime));
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        long delay = next.getTimeInMillis() - System.currentTimeMillis();
        // A time already past today, or exactly now, moves to tomorrow. At 14:30 with beginTime
        // "9", next is 09:00 today, the delay is negative, and one day is added for 09:00
        // tomorrow.
        if (delay <= 0) {
            delay += DAY;
        }
        mHandler.postDelayed(new Runnable() {
            public void run() {
                // Removing the three-letter "key" suffix gives the numeric key back, so "3key"
                // becomes 3. That number is both the notification id and the PendingIntent request
                // code.
                showNotification(Integer.parseInt(name.substring(0, name.length() - 3)), beginTime);
                // Repeats at a fixed one-day gap from this run instead of recomputing the hour.
                mHandler.postDelayed(this, DAY);
            }
        }, delay);
    }

    private void showNotification(int key, String beginTime) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("power", getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(this, DownloadActivity.class);
        // The title comes from the "<hour>value" entry and the text from the single shared
        // "max_power", so every notice shows the most recently stored max_power.
        Notification notification = new Notification.Builder(this, "power")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(setting.getString(beginTime + "value", ""))
                .setContentText(getString(R.string.power_ready, setting.getInt("max_power", 0)))
                .setContentIntent(PendingIntent.getActivity(this, key, open, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        // Notifying with a key already in use replaces that key's earlier notice instead of adding
        // a second one.
        manager.notify(key, notification);
    }
}

/*
 * Drives the plug-in the way the Unity game calls it, under Robolectric, and prints what the alarm
 * and notification managers hold after each step. It schedules the full recurring set, then adds a
 * one-off alarm whose id is the current count so it sits just past that set. It fires that alarm
 * by hand, reads back the posted notification, and finally cancels every id up to and including
 * it.
 */
package yomi.nativeplugin.unitylocalnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Stands in for the Unity game: calls the plug-in as the game does and prints what Android holds after each call. */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        Application game = RuntimeEnvironment.getApplication();
        // Robolectric's shadow alarm manager records every alarm set through the real API, so the
        // loops below see exactly what the plug-in scheduled.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Application.ALARM_SERVICE));

        UnityNotification.SetupAllNotifications(game);
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The pending intent keeps the intent it wraps; its id and message extras show which
            // notification each alarm will raise.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            System.out.println("alarm " + new Date(alarm.triggerAtTime) + " id " + intent.getIntExtra("id", -1)
                    + ": " + intent.getStringExtra("message"));
        }

        // Using the count as the new id keeps this alarm clear of the ids taken by the set-up.
        int id = UnityNotification.numberOfNotifications;
        UnityNotification.SetNotificationDelayMs(game, id, 5000, "Hello", "Your daily reward is ready");
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1) == id) {
                // Nothing runs on a real clock here, so the matching alarm is set off by sending
                // its pending intent directly.
                alarm.operation.send();
            }
        }
        // The broadcast is only delivered when the main looper runs; without idling,
        // getNotification would find nothing posted.
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf((NotificationManager) game.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(id);
        System.out.println("notification " + id + ": " + posted.extras.getString(Notification.EXTRA_TITLE) + " / "
                + posted.extras.getString(Notification.EXTRA_TEXT) + ", tap opens "
                + shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        // Passing id + 1 as the count widens the range to take in the one-off alarm too, so the
        // printed count should be zero.
        UnityNotification.CancelAllNotifications(game, id + 1);
        System.out.println("alarms left: " + alarms.getScheduledAlarms().size());
    }
}

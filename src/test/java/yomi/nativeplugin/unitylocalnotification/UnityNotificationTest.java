/*
 * Checks the notification plug-in under Robolectric: scheduling by weekday and time, by delay, and
 * the recurring set from string resources, plus cancelling, posting when an alarm fires, boot
 * handling and badge clearing. Each test reads alarms from the shadow alarm manager and inspects
 * the intent saved in each alarm's pending intent, whose title, message and id extras carry what
 * the notification will show. Firing an alarm means sending its pending intent and then idling the
 * main looper so the receiver runs. Robolectric gives each test a fresh application, so each
 * starts with no alarms.
 */
package yomi.nativeplugin.unitylocalnotification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import athena.studio.shurikenmaster.resources.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager holds posted notifications by id, which the posting tests read
     * back.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

    /**
     * Called again after each plug-in call rather than keeping a list, so callers see the alarms
     * as they stand at that point.
     */
    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static Intent intentOf(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * The id extra defaults to -1 when absent, so a missing id fails against every id these tests
     * use, all of which are zero or more.
     */
    private static void assertExtras(ScheduledAlarm alarm, String title, String message, int id) {
        Intent intent = intentOf(alarm);
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(message, intent.getStringExtra("message"));
        assertEquals(id, intent.getIntExtra("id", -1));
    }

    /**
     * Sending only queues the broadcast on the main looper; idling runs the receiver so the
     * notification is posted before the caller inspects it.
     */
    private void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setNotificationSchedulesAheadAndDropsPast() {
        // Builds tomorrow at 10:15:00.000 and passes tomorrow's weekday, so the next such day is
        // tomorrow; if today is Tuesday, Wednesday at 10:15 must land on tomorrow's date.
        Calendar expected = Calendar.getInstance();
        int today = expected.get(Calendar.DAY_OF_WEEK);
        expected.add(Calendar.DATE, 1);
        expected.set(Calendar.HOUR_OF_DAY, 10);
        expected.set(Calendar.MINUTE, 15);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);

        assertEquals(4, UnityNotification.SetNotification(app, 3, "T", "M", expected.get(Calendar.DAY_OF_WEEK), 10, 15));
        assertEquals(1, alarms().size());
        long at = alarms().get(0).triggerAtTime;
        // A one-second window accepts any trigger from 10:15:00.000 to 10:15:00.999.
        assertTrue(at >= expected.getTimeInMillis() && at < expected.getTimeInMillis() + 1000);
        assertExtras(alarms().get(0), "T", "M", 3);

        // Today's weekday at 00:00 has already passed, so the alarm list must stay at one, while
        // the call still returns 4.
        assertEquals(4, UnityNotification.SetNotification(app, 4, "T", "M", today, 0, 0));
        assertEquals(1, alarms().size());
    }

    @Test
    public void setNotificationDelayMsSchedulesAfterDelay() {
        long before = System.currentTimeMillis();
        UnityNotification.SetNotificationDelayMs(app, 2, 60000, "T", "M");
        long after = System.currentTimeMillis();

        assertEquals(1, alarms().size());
        long at = alarms().get(0).triggerAtTime;
        // The trigger must fall between the clock before the call plus the delay and the clock
        // after it plus the delay; before 1000 and after 1003 allow 61000 to 61003.
        assertTrue(at >= before + 60000 && at <= after + 60000);
        assertExtras(alarms().get(0), "T", "M", 2);
    }

    @Test
    public void setupAllNotificationsPutsEachMessageOnItsDays() {
        long now = System.currentTimeMillis();
        UnityNotification.SetupAllNotifications(app);

        List<String> morning = Arrays.asList(app.getResources().getStringArray(R.array.morning_noti));
        List<String> evening = Arrays.asList(app.getResources().getStringArray(R.array.evening_noti));
        List<String> weekend = Arrays.asList(app.getResources().getStringArray(R.array.weekend_noti));
        assertFalse(alarms().isEmpty());
        // Ties numberOfNotifications to the number of alarms the set-up created.
        assertEquals(alarms().size(), UnityNotification.numberOfNotifications);
        for (ScheduledAlarm alarm : alarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            int day = at.get(Calendar.DAY_OF_WEEK);
            // Hour and minute are plain ints joined with a colon, so 8:30 reads "8:30" with no
            // leading zero, matching the expected strings.
            String time = at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE);
            String message = intentOf(alarm).getStringExtra("message");
            assertTrue(alarm.triggerAtTime >= now);
            assertEquals(app.getString(R.string.noti_title), intentOf(alarm).getStringExtra("title"));
            // Weekend days must carry a weekend message at 16:30; other days a morning message at
            // 8:30 or an evening one at 20:30.
            if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
                assertTrue(time + " " + message, time.equals("16:30") && weekend.contains(message));
            } else {
                assertTrue(time + " " + message, time.equals("8:30") && morning.contains(message)
                        || time.equals("20:30") && evening.contains(message));
            }
        }
    }

    @Test
    public void cancelPendingNotificationRemovesOnlyThatId() {
        UnityNotification.SetNotificationDelayMs(app, 0, 60000, "T", "M");
        UnityNotification.SetNotificationDelayMs(app, 1, 60000, "T", "M");
        // Both alarms share delay and text, so leaving id 1 behind shows the cancel matches on id
        // alone.
        UnityNotification.CancelPendingNotification(app, 0);

        assertEquals(1, alarms().size());
        assertExtras(alarms().get(0), "T", "M", 1);
    }

    @Test
    public void cancelAllNotificationsRemovesIdsBelowTheCount() {
        UnityNotification.SetupAllNotifications(app);
        int count = UnityNotification.numberOfNotifications;
        UnityNotification.SetNotificationDelayMs(app, count, 60000, "T", "M");

        // With no count given, the cancel covers ids below numberOfNotifications, so the alarm at
        // id count survives.
        UnityNotification.CancelAllNotifications(app);
        assertEquals(1, alarms().size());
        assertExtras(alarms().get(0), "T", "M", count);

        // Raising the count by one reaches that last id as well.
        UnityNotification.CancelAllNotifications(app, count + 1);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void firedAlarmPostsNotificationThatOpensTheGame() throws Exception {
        UnityNotification.SetNotificationDelayMs(app, 5, 1000, "T", "M");
        fire(alarms().get(0));

        Notification posted = shadowOf(notifications).getNotification(5);
        assertEquals("T", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("M", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_notify_msg, posted.getSmallIcon().getResId());
        // The pattern is in milliseconds: a 0 wait, then 500 on, 250 off, 500 on, 1000 off.
        assertArrayEquals(new long[] {0, 500, 250, 500, 1000}, posted.vibrate);
        // Auto-cancel makes a tap dismiss the notification.
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertTrue(shadowOf(posted.contentIntent).isActivityIntent());
        assertEquals("com.unity3d.player.UnityPlayerActivity", tap.getComponent().getClassName());

        // Re-using id 5 must leave the new text in the alarm at index 0, and posting under the
        // same id replaces the old notification, so one remains with the new title.
        UnityNotification.SetNotificationDelayMs(app, 5, 1000, "T2", "M2");
        fire(alarms().get(0));
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("T2", shadowOf(notifications).getNotification(5).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void bootCompletedPostsNothing() {
        // A boot broadcast reaches the receiver, which must log and post nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowLog.getLogsForTag("longnguyen").get(0).msg.startsWith("reboot done"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void removeAllBadgesSendsZeroCount() {
        // One fake home activity answers both the home-screen query and the badge action, so both
        // lookups resolve.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "home.launcher";
        launcher.activityInfo.name = "home.launcher.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);

        UnityNotification.removeAllBadges(app);

        // The badge broadcast carries a count of 0 and names the game's activity class.
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        assertEquals("com.unity3d.player.UnityPlayerActivity", badge.getStringExtra("badge_count_class_name"));
    }
}

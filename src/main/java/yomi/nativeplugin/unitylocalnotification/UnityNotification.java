/*
 * Schedules local notifications as AlarmManager broadcasts aimed back at this same receiver, which
 * then posts them. setupAllNotifications walks eight calendar days from today and picks a random
 * message from string-array resources for each slot: one slot at 16:30 on weekend days, and two at
 * 8:30 and 20:30 on weekdays. SetNotification turns a weekday and time into an alarm whose request
 * code is the id, and hands back the next free id. Cancelling rebuilds a matching PendingIntent
 * for each id. onReceive reads the extras and shows a notification that opens the launch activity
 * of the package named in a string resource.
 */
package yomi.nativeplugin.unitylocalnotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

public class UnityNotification extends BroadcastReceiver {

    /**
     * Shared upper bound for CancelAllNotifications(Context). It starts at 15, and
     * setupAllNotifications overwrites it with the number of ids it used.
     */
    public static int numberOfNotifications = 15;

    //register
    public static int SetNotification(Context context, int id, String title, String message, int dateOfWeek, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Counts the days ahead to the requested weekday, from 0 to 6. For example, if today is
        // Thursday (5) and the target is Tuesday (3), the result is 7-(5-3) = 5 days.
        int currentDateOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int additionDate = 0;
        if (dateOfWeek >= currentDateOfWeek) {
            additionDate = dateOfWeek - currentDateOfWeek;
        } else {
            additionDate = 7 - (currentDateOfWeek - dateOfWeek);
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.DATE, additionDate);
        // If the target is today and the time has already passed, the slot is skipped rather than
        // moved a week ahead. Only a future slot gets an alarm.
        if (!calendar.before(Calendar.getInstance())) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, UnityNotification.class);
            intent.putExtra("title", title);
            intent.putExtra("message", message);
            intent.putExtra("id", id);
            Log.d("longnguyen", "(" + id + ")" + title + ", " + message + ": " + calendar.getTime());
            // The request code is the id, and FLAG_UPDATE_CURRENT replaces the extras of an alarm
            // already pending under that id.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Uses an exact alarm on API 23 and above, and a plain set on older versions.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            } else {
                am.set(android.app.AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
            // The id advances only when an alarm was actually scheduled, so chained callers get
            // consecutive ids with no gaps.
            id++;
        }
        return id;
    }

    /**
     * Fires once delayMs after the current wall-clock time. Reusing an id replaces the earlier
     * alarm for that id.
     */
    public static void SetNotificationDelayMs(Context context, int id, long delayMs, String title, String message) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, UnityNotification.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("id", id);

        // Looks up the drawable by name at runtime, and gets 0 if no such resource exists.
        int icon = context.getResources().getIdentifier("ic_stat_notify_msg","drawable", context.getPackageName());
        intent.putExtra("icon", icon);
        Log.d("longnguyen", title + ", " + message + ", icon: " +  icon);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            am.setExact(AlarmManager.RTC_WAKEUP,  System.currentTimeMillis() + delayMs, pendingIntent);
        } else {
            am.set(android.app.AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pendingIntent);
        }
    }

    //register
    public static void SetupAllNotifications(Context context) {
        setupAllNotifications(context);
    }

    //unregister
    public static void CancelPendingNotification(Context context, int id) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, UnityNotification.class);
        // Carries no extras but still matches the scheduled alarm, because PendingIntent matching
        // ignores extras and compares the component and request code.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);
    }

    //unregister
    public static void CancelAllNotifications(Context context) {
        // Cancels ids 0 through numberOfNotifications - 1.
        for (int i = 0; i < numberOfNotifications; i++) {
            CancelPendingNotification(context, i);
        }
    }

    //unregister ids 0 .. length - 1
    public static void CancelAllNotifications(Context context, int length) {
        for (int i = 0; i < length; i++) {
            CancelPendingNotification(context, i);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The boot broadcast is only logged, and no notification is posted for it.
        if(intent.getAction() != null && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Log.d("longnguyen", "reboot done: set alarm...");
        } else {
            // Any failure, such as a missing resource, is caught and logged, so nothing is shown.
            try {
                // The id doubles as the notification id, so a later notification with the same id
                // replaces the one on screen.
                int id = intent.getIntExtra("id", 0);// 0,1,2,3....
                String title = intent.getStringExtra("title");
                String message = intent.getStringExtra("message");
                int icon;

                Resources res = context.getResources();
                icon = res.getIdentifier("ic_stat_notify_msg","drawable", context.getPackageName());
                // main_bundle holds the package name whose launch activity the notification opens.
                // If that package has no launch intent, an empty intent is used instead.
                int bundleId = res.getIdentifier("main_bundle","string", context.getPackageName());
                String bundle = res.getString(bundleId);

                Log.d("longnguyen", title + ", " + message);

                Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(bundle);
                if (notificationIntent == null) {
                    notificationIntent = new Intent();
                }
                // These flags bring an existing activity to the front instead of stacking a new
                // one.
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 0 is shared by every notification, so all of them point at one
                // content PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (pendingIntent != null) {
                    // Build notification
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    // Auto-cancel removes the notification once it is tapped.
                    builder.setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setSmallIcon(icon);

                    // manual vibration pattern
                    builder.setVibrate(new long[] { 0, 500, 250, 500, 1000 });

                    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = builder.build();
                    notificationManager.notify(id, notification);
                }
            } catch (Exception ex) { Log.d("longnguyen", ex.getMessage()); }
        }
    }

    public static void removeAllBadges(Context context) {
        ShortcutBadger.removeCount(context);
    }

    public static void setupAllNotifications(Context context) {
        // Clears the launcher badge before rescheduling.
        ShortcutBadger.removeCount(context);
        Resources res = context.getResources();
        // Each array is looked up by name and must be non-empty, because Random.nextInt(0) throws.
        int morning_nofi_arr_id = context.getResources().getIdentifier("morning_noti", "array", context.getPackageName());
        String[] morning_noti = context.getResources().getStringArray(morning_nofi_arr_id);

        int evening_nofi_arr_id = context.getResources().getIdentifier("evening_noti", "array", context.getPackageName());
        String[] evening_noti = context.getResources().getStringArray(evening_nofi_arr_id);

        int weekend_nofi_arr_id = context.getResources().getIdentifier("weekend_noti", "array", context.getPackageName());
        String[] weekend_noti = context.getResources().getStringArray(weekend_nofi_arr_id);

        int title_id = res.getIdentifier("noti_title","string", context.getPackageName());
        String title = res.getString(title_id);

        // Ids start at 0, which keeps them within the range the cancel methods cover.
        int id = 0;
        for (int i = 1; i <= 8; i++)
        {
            //choose message here
            Calendar calendar = Calendar.getInstance();
            // Pass i uses today plus i-1 days only to pick a weekday. SetNotification then places
            // that weekday within the next seven days from now.
            calendar.add(Calendar.DATE, i - 1);
            int currentDateOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            // Weekend days get a single 16:30 message, and weekdays get morning and evening ones.
            if (currentDateOfWeek == Calendar.SUNDAY || currentDateOfWeek == Calendar.SATURDAY) {
                id = SetNotification(context, id, title, weekend_noti[new Random().nextInt(weekend_noti.length)], currentDateOfWeek, 16, 30);
            } else {
                id = SetNotification(context, id, title, morning_noti[new Random().nextInt(morning_noti.length)], currentDateOfWeek, 8, 30);
                id = SetNotification(context, id, title, evening_noti[new Random().nextInt(evening_noti.length)], currentDateOfWeek, 20, 30);
            }
        }

        // Stores the next free id as the count, so CancelAllNotifications(context) cancels exactly
        // these alarms.
        numberOfNotifications = id;
    }
}

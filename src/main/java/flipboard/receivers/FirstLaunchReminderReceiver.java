/*
 * Reminds a user who has not finished first launch by showing a notification about a day after
 * scheduleReminder runs. scheduleReminder sets a one-shot alarm whose PendingIntent broadcasts
 * back to this receiver, and cancelReminder clears both that alarm and any notification already
 * posted. When the alarm fires, onReceive posts the notification only if the app still reports
 * first launch. Tapping it opens the category picker with extras marking the reminder as the
 * source. Usage events record when the reminder is scheduled, shown and, through
 * trackNotificationOpened, clicked.
 */
package flipboard.receivers;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import flipboard.activities.FirstLaunchCategoryPickerActivity;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import res.R;

/**
 * Reminds a user who left first launch unfinished: a day after leaving it, a notification opens
 * first launch again.
 */
public class FirstLaunchReminderReceiver extends BroadcastReceiver {

    private static final long REMINDER_DELAY_MS = AlarmManager.INTERVAL_DAY;
    private static final String CHANNEL = "first_launch_reminder";
    private static final int NOTIFICATION_ID = 1337;

    public static void scheduleReminder(Context context) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        // RTC does not wake the device, so the reminder can arrive later than one day after the
        // call. Setting it again replaces the earlier alarm because the PendingIntent matches.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + REMINDER_DELAY_MS, reminderIntent(context));
        UsageEvent.create(UsageEvent.EventAction.schedule_notification, UsageEvent.EventCategory.firstlaunch).submit();
    }

    public static void cancelReminder(Context context) {
        // This works only because reminderIntent rebuilds a PendingIntent equal to the one
        // scheduleReminder used.
        context.getSystemService(AlarmManager.class).cancel(reminderIntent(context));
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    public static void trackNotificationOpened() {
        UsageEvent.create(UsageEvent.EventAction.click_notification, UsageEvent.EventCategory.firstlaunch).submit();
    }

    private static PendingIntent reminderIntent(Context context) {
        Intent intent = new Intent(context, FirstLaunchReminderReceiver.class);
        // The same explicit intent and request code 0 give every call a matching PendingIntent,
        // which lets set and cancel refer to one alarm.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // If first launch was finished before the alarm fired, nothing is posted and no trigger
        // event is logged.
        if (!FlipboardManager.getSharedInstance().isFirstLaunch()) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel is created only on the first reminder. Its id doubles as its visible name.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, FirstLaunchCategoryPickerActivity.class);
        open.putExtra("extra_from_reminder_notification", true);
        open.putExtra("flipboard_nav_from", UsageEvent.NAV_FROM_REMINDER_NOTIFICATION);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT puts these extras on a PendingIntent that already exists instead of
        // keeping its old ones.
        PendingIntent content = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getString(R.string.first_launch_reminder_title))
                .setContentText(context.getString(R.string.first_launch_reminder_text))
                .setContentIntent(content)
                .setAutoCancel(true);
        // The fixed id means a later reminder replaces the earlier one, and cancelReminder can
        // remove it.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
        UsageEvent.create(UsageEvent.EventAction.trigger_notification, UsageEvent.EventCategory.firstlaunch).submit();
    }
}

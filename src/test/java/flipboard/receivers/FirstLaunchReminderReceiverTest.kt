/*
 * Checks the reminder for a user who has not finished first launch. Scheduling sets an alarm about
 * a day out, and sending that alarm's pending broadcast posts a notification. Tapping the
 * notification reopens the category picker, flagged as coming from the reminder, and cancelling
 * removes both the alarm and the notification. A second test sends the broadcast straight to the
 * receiver after first launch is marked done and expects no notification. Both tests reset
 * do_first_launch themselves because the app's prefs persist between tests.
 */
package flipboard.receivers

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import flipboard.activities.FirstLaunchCategoryPickerActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirstLaunchReminderReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadows of the alarm and notification services let the test read what was scheduled and
     * posted.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** Fires the scheduled alarm the way the system does: its pending broadcast is sent. */
    private fun fireAlarm() {
        // The non-null assertions throw if no alarm or pending operation exists, so a missing
        // alarm fails here rather than just leaving no notification.
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun unfinishedFirstLaunchGetsAReminderThatOpensItAgain() {
        // The app's prefs outlive one test here; this device has not finished first launch.
        FlipboardManager.instance.getPrefs().edit().remove("do_first_launch").commit()
        FirstLaunchReminderReceiver.scheduleReminder(app)
        val alarm = alarms.peekNextScheduledAlarm()!!
        // A minute of slack below a full day covers the time between scheduling and this check. A
        // trigger at now plus 86,400,000 ms passes, while one at now plus 86,000,000 ms fails
        // because the bound is 86,340,000.
        assertTrue(alarm.triggerAtTime >= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY - 60_000)
        fireAlarm()
        val notification: Notification = notifications.allNotifications.single()
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(FirstLaunchCategoryPickerActivity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra("extra_from_reminder_notification", false))
        // With auto-cancel set, tapping the notification also dismisses it.
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)

        FirstLaunchReminderReceiver.cancelReminder(app)
        assertNull(alarms.peekNextScheduledAlarm())
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun noReminderOnceFirstLaunchIsDone() {
        FlipboardManager.instance.markFirstLaunchDone()
        try {
            // The broadcast goes straight to the receiver, so the check that keeps the
            // notification away must be the receiver's own check of first-launch state.
            app.sendBroadcast(Intent(app, FirstLaunchReminderReceiver::class.java))
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(notifications.allNotifications.isEmpty())
        } finally {
            // The app's prefs outlive one test here.
            FlipboardManager.instance.getPrefs().edit().remove("do_first_launch").commit()
        }
    }
}

/*
 * Drives the home-screen widgets through their broadcasts, the update alarm and the stored widget
 * state. Widgets are bound through the shadow AppWidgetManager and sent an update broadcast, and
 * their rendered views are read back by text id. Alarms are read and fired through the shadow
 * AlarmManager. Setting updateInterval stores the choice and schedules the repeating alarm, except
 * for NEVER, which schedules nothing. The widget prefs are cleared before each test, and
 * afterwards every widget is pointed at "none" and the manager is told of a removal.
 */
package flipboard.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import flipboard.model.UserService
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.RecordingUsage
import flipboard.toolbox.usage.UsageEvent
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.Backend
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class FlipboardWidgetTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = Backend.start()
        @AfterClass @JvmStatic fun down() = Backend.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private val alarmManager = app.getSystemService(AlarmManager::class.java)!!
    private val alarms = shadowOf(alarmManager)
    /**
     * A getter, so each use reads the manager's current store rather than one captured when the
     * test instance was built.
     */
    private val prefs get() = FlipboardWidgetManager.widgetSharedPrefs
    private val hour = TimeUnit.HOURS.toMillis(1)

    /** The widget state store is opened once per process; each test starts with it empty. */
    @Before
    fun freshDevice() {
        prefs.edit().clear().commit()
    }

    /**
     * The app's event streams outlive one test here: this test's widget manager lets go of its holders (its widgets
     * are pointed away from cover stories), which drops its subscription, so it hears no later test's user.
     */
    @After
    fun releaseWidgets() {
        val manager = FlipboardWidgetManager.instance
        manager.widgetIds.forEach { prefs.edit().putString("${it}Section", "none").commit() }
        manager.onWidgetsRemoved(IntArray(0))
    }

    /**
     * Registers the id with the provider, then sends the update broadcast a launcher would send.
     * The main looper is idled so the provider has drawn its views before the id is returned.
     */
    private fun bind(provider: Class<out FlipboardWidget>, id: Int): Int {
        widgets.bindAppWidgetId(id, ComponentName(app, provider))
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        shadowOf(Looper.getMainLooper()).idle()
        return id
    }

    /**
     * Null when the widget has no view yet or the view lacks that id, so settle conditions can
     * poll it without throwing.
     */
    private fun text(id: Int, textId: Int): String? =
        widgets.getViewFor(id)?.findViewById<TextView>(textId)?.text?.toString()

    private fun boot() {
        // setPackage aims the boot broadcast at the app's own receivers.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun widgetsShowCoverStoriesAndTheNewestItemOnceTheUpdateAlarmRefreshesThem() {
        val medium = bind(FlipboardWidgetMedium::class.java, 11)
        val small = bind(FlipboardWidgetSmall::class.java, 12)

        // Cover stories are refreshed for a user with a Flipboard account.
        val user = FlipboardManager.instance.user
        // An account under the "flipboard" service key is put straight into the user's account
        // map, so the user counts as having an account without signing in.
        val account = Account(user, UserService().apply { service = "flipboard"; userid = "1001" })
        user.accounts[account.key] = account
        FlipboardWidgetManager.updateInterval = FlipboardWidgetManager.Companion.UpdateInterval.HOURLY
        // Setting HOURLY scheduled the repeating alarm with an interval of 3,600,000 ms. Sending
        // its PendingIntent triggers the refresh as the alarm itself would.
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(hour, alarm.interval)
        alarm.operation!!.send()
        // Items the app kept may show first: the widgets are read once the fetch has titled the section.
        Backend.settle { text(medium, android.R.id.text1) == "Cover Stories" && text(small, android.R.id.text1) == "Cover Stories" }
        assertEquals("A smaller battery that charges in minutes", text(medium, android.R.id.text2))
        assertEquals("A smaller battery that charges in minutes", text(small, android.R.id.text2))
    }

    @Test
    fun bootUpdatesOnlyOnceTheIntervalHasPassedElseWaitsOutTheRest() {
        bind(FlipboardWidgetMedium::class.java, 21)
        boot()
        // With no interval chosen yet, boot records no last-update time and schedules nothing.
        assertFalse(prefs.contains("pref_key_last_widget_alarm_update"))
        assertNull(alarms.peekNextScheduledAlarm())

        FlipboardWidgetManager.updateInterval = FlipboardWidgetManager.Companion.UpdateInterval.HOURLY
        // Choosing HOURLY scheduled an alarm at once; it is cancelled so that the next alarm found
        // is the one boot schedules.
        alarmManager.cancel(alarms.peekNextScheduledAlarm()!!.operation!!)
        val twentyMinutesAgo = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(20)
        prefs.edit().putLong("pref_key_last_widget_alarm_update", twentyMinutesAgo).commit()
        boot()
        assertEquals(twentyMinutesAgo, prefs.getLong("pref_key_last_widget_alarm_update", 0))
        val next = alarms.peekNextScheduledAlarm()!!
        val wait = next.triggerAtTime - SystemClock.elapsedRealtime()
        // The last update was 20 minutes ago and the interval is hourly, so the wait should be 60
        // − 20 = 40 minutes. A minute either way absorbs the time the test itself takes, and the
        // unchanged stored time shows boot did not update.
        assertTrue("waits $wait", wait in TimeUnit.MINUTES.toMillis(39)..TimeUnit.MINUTES.toMillis(41))

        // Two hours ago is past the one-hour interval, so boot updates at once and writes a
        // current time, checked to be within the last minute.
        prefs.edit().putLong("pref_key_last_widget_alarm_update", System.currentTimeMillis() - 2 * hour).commit()
        boot()
        assertTrue(prefs.getLong("pref_key_last_widget_alarm_update", 0) > System.currentTimeMillis() - 60_000)
    }

    @Test
    fun intervalsAreStoredAndNeverSchedulesNothing() {
        FlipboardWidgetManager.updateInterval = FlipboardWidgetManager.Companion.UpdateInterval.DAILY
        assertEquals(FlipboardWidgetManager.Companion.UpdateInterval.DAILY, FlipboardWidgetManager.updateInterval)
        // The daily choice repeats every 12 hours, not 24.
        assertEquals(12 * hour, alarms.peekNextScheduledAlarm()!!.interval)
        FlipboardWidgetManager.updateInterval = FlipboardWidgetManager.Companion.UpdateInterval.NEVER
        assertEquals(FlipboardWidgetManager.Companion.UpdateInterval.NEVER, FlipboardWidgetManager.updateInterval)
        // Even a direct scheduling request leaves no alarm once the interval is NEVER.
        FlipboardWidgetManager.instance.scheduleUpdates(hour)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun pinningAWidgetIsLogged() {
        // Installed at the start of this test, so only events from the pin broadcast land in the
        // list; single() fails if more than one is logged.
        val submitted = RecordingUsage.install(app)
        app.sendBroadcast(Intent(app, FlipboardWidgetPinBroadcastReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        val event = submitted.single()
        assertEquals(UsageEvent.EventAction.exit, event.action)
        assertEquals(UsageEvent.EventDataType.pin_widget_to_home, event.data["type"])
        // success is recorded as the number 1, not a boolean.
        assertEquals(1, event.data["success"])
    }
}

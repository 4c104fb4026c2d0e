/*
 * Runs the tablet first launch on a large landscape screen against a test backend started with
 * nobody signed in. After the install is marked as a first launch, the launcher built from the
 * package's launch intent must start the category picker. Tests pick categories from its tiles,
 * tap Continue and answer the for-result sign-in by giving a result code back to the picker. The
 * last test leaves the picker unfinished and fires the scheduled alarm. It checks that the
 * reminder notification reopens first launch only while first launch is still unfinished.
 */
package flipboard.activities

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.Button
import app.resources.R
import flipboard.flip.FlipView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.model.FirstRunSection
import flipboard.service.FlipboardManager
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.util.FlipboardNavigator
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.Backend
import testing.click
import testing.settlePage
import testing.tap
import testing.texts
import testing.views

/** The tablet first launch: categories from the server's first-launch setup (firstlaunch.json), then sign-in, then home. */
@RunWith(RobolectricTestRunner::class)
// A tablet-sized device, in its own sandbox: the app's singletons (FlipboardManager, its client's base URL) live once per sandbox.
@Config(application = Backend.App::class, qualifiers = "w1280dp-h800dp-land", instrumentedPackages = ["sandbox.categorypicker"])
class FirstLaunchCategoryPickerActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start(user = null)
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    @Test
    fun categoriesArePickedAndAnExistingAccountGoesHome() {
        FlipboardManager.instance.markFirstLaunch()
        val app = RuntimeEnvironment.getApplication()
        val launcher = Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val intent: Intent = shadowOf(launcher).nextStartedActivity
        assertEquals(FirstLaunchCategoryPickerActivity::class.java.name, intent.component!!.className)

        // The start page extra is added to the launcher's intent before building, and tiles are
        // looked up right after setup.
        val picker = Robolectric.buildActivity(FirstLaunchCategoryPickerActivity::class.java, intent.putExtra("extra_first_launch_start_page", 1)).setup().get()
        assertFalse(picker.isFinishing)
        val all = views(picker.window.decorView)
        // Tiles are the views tagged with a FirstRunSection, keyed by its title. associateBy keeps
        // the last view for a repeated title.
        val tiles = all.filter { it.tag is FirstRunSection }.associateBy { (it.tag as FirstRunSection).title }
        assertEquals(setOf("Technology", "Science", "Travel"), tiles.keys)
        // single() requires exactly one Button with the Continue text.
        val continueButton = all.filterIsInstance<Button>().single { it.text == picker.getString(R.string.continue_button) }

        // Technology comes preselected; Continue needs at least one pick.
        assertTrue(continueButton.isEnabled)
        // Clicking the preselected tile deselects it, which leaves no pick.
        click(tiles.getValue("Technology"))
        assertFalse(continueButton.isEnabled)
        click(tiles.getValue("Science"))
        click(tiles.getValue("Travel"))
        assertTrue(continueButton.isEnabled)

        // Continue asks for an account; backing out of it stays in first launch.
        click(continueButton)
        val backedOut = shadowOf(picker).nextStartedActivityForResult
        assertEquals(AccountLoginActivity::class.java.name, backedOut.intent.component!!.className)
        // Clears the recorded starts, so the check below sees only what the picker starts after
        // the cancelled result.
        shadowOf(picker).clearNextStartedActivities()
        shadowOf(picker).receiveResult(backedOut.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(picker).nextStartedActivity)
        assertTrue(FlipboardManager.instance.isFirstLaunch())

        // An existing account (riley's) skips the setup and goes home, with first launch left behind.
        click(continueButton)
        val login = shadowOf(picker).nextStartedActivityForResult
        // The sign-in happens outside the sign-in screen, before OK is delivered, so a user exists
        // when the picker gets the result.
        AccountScreensTest.signIn("riley", "walker3")
        shadowOf(picker).receiveResult(login.intent, Activity.RESULT_OK, null)
        val home = shadowOf(picker).nextStartedActivity
        assertTrue(home.component!!.className in setOf(HomeCarouselActivity::class.java.name, TabletTocActivity::class.java.name))
        // The home intent clears the task, so the first-launch screens are not left under it.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertFalse(FlipboardManager.instance.isFirstLaunch())
    }

    @Test
    fun skipTurnsFromTheCoverToTheCategories() {
        FlipboardManager.instance.markFirstLaunch()
        val app = RuntimeEnvironment.getApplication()
        val launcher = Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val picker = Robolectric.buildActivity(FirstLaunchCategoryPickerActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()

        // Skip on the cover turns to the categories, whose Continue asks for an account as after a swipe.
        tap(picker.window.decorView, "Skip")
        // settlePage lets the single FlipView finish turning before the page's texts are read.
        settlePage(views(picker.window.decorView).filterIsInstance<FlipView>().single())
        assertTrue(texts(picker.window.decorView).containsAll(listOf("Technology", "Science", "Travel")))
        tap(picker.window.decorView, picker.getString(R.string.continue_button))
        assertEquals(AccountLoginActivity::class.java.name, shadowOf(picker).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun leavingFirstLaunchUnfinishedSchedulesAReminderThatReopensIt() {
        FlipboardManager.instance.markFirstLaunch()
        val app = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Built from getFirstLaunchIntent rather than the launcher. The controller is kept so the
        // lifecycle can be driven below.
        val picker = Robolectric.buildActivity(FirstLaunchCategoryPickerActivity::class.java, FlipboardNavigator.getFirstLaunchIntent(app)).setup()
        // No alarm is scheduled while the picker is open. One must exist after pause, stop and
        // destroy.
        assertNull(alarms.peekNextScheduledAlarm())
        picker.pause().stop().destroy()

        // The reminder fires while first launch is still unfinished: its notification opens first launch again.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        // Runs the queued main-thread work so the fired alarm's notification is posted before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The content intent is a PendingIntent. Its saved intent is what tapping the notification
        // would start.
        val reopen = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(FirstLaunchCategoryPickerActivity::class.java.name, reopen.component!!.className)
        assertTrue(reopen.getBooleanExtra("extra_from_reminder_notification", false))

        // Once first launch is done, a reminder that still fires shows nothing.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        FlipboardManager.instance.markFirstLaunchDone()
        // Sends the broadcast straight to the receiver instead of firing an alarm.
        app.sendBroadcast(Intent(app, FirstLaunchReminderReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.allNotifications.isEmpty())
    }
}

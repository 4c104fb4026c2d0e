/*
 * Checks where LaunchActivity sends the user, against the Backend server. On a first launch it
 * opens the topic picker, and once the first launch is done it opens a home screen. A referral
 * stored in prefs opens once instead of onboarding. A section link from another app resolves to
 * LaunchActivity and opens the section. When the launch sits on top of a running task, it only
 * closes unless it comes from a custom shortcut. Before each test the @Before step marks a fresh
 * install, so a test that needs a later launch marks the first launch as done itself.
 */
package flipboard.activities

import android.content.Intent
import android.net.Uri
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.service.FlipboardManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.Backend
import testing.assertOpensTheTechnologySection

@RunWith(RobolectricTestRunner::class)
// Its own sandbox: the app's singletons (FlipboardManager, its client's base URL) live once per sandbox.
@Config(application = Backend.App::class, instrumentedPackages = ["sandbox.launch"])
class LaunchActivityTest {
    /**
     * The server starts once for the class with nobody signed in.
     */
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start(user = null)
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    /**
     * Runs before each test, so every test begins as a first launch, whatever an earlier test
     * changed.
     */
    @Before
    fun freshInstall() {
        FlipboardManager.instance.markFirstLaunch()
    }

    /**
     * Builds LaunchActivity from the package's launcher intent and returns it with the intent it
     * started, or null if it started none.
     */
    private fun launch(): Pair<LaunchActivity, Intent?> {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
        return launcher to shadowOf(launcher).nextStartedActivity
    }

    @Test
    fun firstLaunchOpensTheTopicPickerAndLaterLaunchesTheHomeScreen() {
        val (first, onboarding) = launch()
        assertEquals(TopicPickerActivity::class.java.name, onboarding!!.component!!.className)
        // The onboarding intent carries the referral flag set to true.
        assertTrue(onboarding.getBooleanExtra("subscribe_to_play_store_referral", false))
        assertTrue(first.isFinishing)

        FlipboardManager.instance.markFirstLaunchDone()
        val (later, home) = launch()
        // Either home activity is accepted, so the assertion holds whichever one this
        // configuration picks.
        assertTrue(home!!.component!!.className in setOf(HomeCarouselActivity::class.java.name, TabletTocActivity::class.java.name))
        assertTrue(later.isFinishing)
    }

    @Test
    fun firstLaunchOpensAStoredPlayStoreReferralOnceInsteadOfOnboarding() {
        val prefs = FlipboardManager.instance.prefs
        // Stores a referral reply whose result holds a URL; a first launch should open that URL
        // instead of onboarding.
        prefs.edit().putString("key_playstore_flipit_redirect",
            """{"success": true, "result": {"url": "https://news.example/tech/battery"}}""").commit()
        val (_, opened) = launch()
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals(Uri.parse("https://news.example/tech/battery"), opened.data)
        // The stored referral is removed once it has been used, so the next launch will not open
        // it again.
        assertNull(prefs.getString("key_playstore_flipit_redirect", null))

        // A referral without a URL is no deep link: the first-launch flow opens.
        prefs.edit().putString("key_playstore_flipit_redirect", """{"success": true, "result": {}}""").commit()
        // The key now holds a reply without a URL, so this launch takes the first-launch path.
        val (_, onboarding) = launch()
        assertEquals(TopicPickerActivity::class.java.name, onboarding!!.component!!.className)
    }

    @Test
    fun anotherAppsLinkToASectionOpensItsScreenWhetherTheAppRunsOrNot() {
        FlipboardManager.instance.markFirstLaunchDone()
        val app = RuntimeEnvironment.getApplication()
        // Adds the BROWSABLE category, as a browser does for links it hands to apps.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showSection/flipboard/topic%2Ftechnology")).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolving through the manifest shows that LaunchActivity is the activity that receives
        // this link.
        val target = app.packageManager.resolveActivity(link, 0)!!.activityInfo
        assertEquals(LaunchActivity::class.java.name, target.name)
        // setClassName makes the link explicit, so Robolectric builds LaunchActivity with the link
        // as its intent.
        val launcher = Robolectric.buildActivity(LaunchActivity::class.java, Intent(link).setClassName(app, target.name)).setup().get()
        // The latest started: the section, over the home screen.
        val section = shadowOf(launcher).nextStartedActivity
        assertOpensTheTechnologySection(section)

        // With the app running, the link opens the section over the screen shown.
        val onTop = Robolectric.buildActivity(LaunchActivity::class.java, Intent(link).setClassName(app, target.name))
        // get() returns the activity before any lifecycle step, so it is marked as not being the
        // task root before setup runs.
        shadowOf(onTop.get()).setIsTaskRoot(false)
        assertEquals(SectionActivity::class.java.name, shadowOf(onTop.setup().get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun aLaunchOnTopOfARunningTaskOnlyClosesUnlessFromAShortcut() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val onTop = Robolectric.buildActivity(LaunchActivity::class.java, intent)
        shadowOf(onTop.get()).setIsTaskRoot(false)
        val launcher = onTop.setup().get()
        // With the app already running, a plain launch finishes without starting anything.
        assertTrue(launcher.isFinishing)
        assertNull(shadowOf(launcher).nextStartedActivity)

        // The from_custom_shortcut extra makes LaunchActivity route the launch even when it is not
        // the task root.
        val fromShortcut = Robolectric.buildActivity(LaunchActivity::class.java, Intent(intent).putExtra("from_custom_shortcut", true))
        shadowOf(fromShortcut.get()).setIsTaskRoot(false)
        val next = shadowOf(fromShortcut.setup().get()).nextStartedActivity
        // The @Before step has left this as a first launch, so the shortcut leads to the topic
        // picker.
        assertEquals(TopicPickerActivity::class.java.name, next!!.component!!.className)
    }
}

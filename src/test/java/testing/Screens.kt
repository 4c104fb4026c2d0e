package testing

import android.app.Activity
import android.content.Intent
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.flip.FlipView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The section screen that [intent] starts shows the stand-in's Technology section: its items and its title. */
fun assertOpensTheTechnologySection(intent: Intent) {
    assertEquals(SectionActivity::class.java.name, intent.component!!.className)
    val screen = showSection(intent)
    Backend.settle { texts(screen.window.decorView).contains("A smaller battery that charges in minutes") }
    assertTrue(texts(screen.window.decorView).contains("A smaller battery that charges in minutes"))
    // Its title: on the page after the first, which a topic opens under its subsections (or, while it still needs a
    // refresh, on its scrolling page).
    views(screen.window.decorView).firstOrNull { it is FlipView && reachable(it) }?.let { swipe(it, up = true) }
    Backend.settle { texts(screen.window.decorView).any { it.endsWith("Technology") } }
    assertTrue(texts(screen.window.decorView).any { it.endsWith("Technology") })
}

/** [screen] offered [link] to the apps that take one. */
fun assertOffersToShare(screen: Activity, link: String?) {
    val started = shadowOf(screen).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, started?.action)
    assertEquals(link, started!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
}

/**
 * The section screen that [intent] starts, run on once the fetch it starts as it is made is wholly back, as on a fast
 * network: the screen shows its section when that fetch's end reaches it, and a section whose fetch is not yet over
 * by then shows its scrolling list, where the tests read its pages.
 */
fun showSection(intent: Intent): SectionActivity {
    val screen = Robolectric.buildActivity(SectionActivity::class.java, intent).create()
    val section = FlipboardManager.instance.user.getSectionById(intent.getStringExtra("extra_section_id")!!)
    // The main thread waits, as the answer is read in the background.
    val end = System.currentTimeMillis() + 30_000
    while (section?.refreshing == true && System.currentTimeMillis() < end) Thread.sleep(50)
    return screen.start().postCreate(null).resume().visible().get()
}

/** Whether no fetch of the user's sections is out (a screen opened meanwhile has its own fetch of them skipped). */
fun userSectionsFetched() = FlipboardManager.instance.getUserSections().none { it.refreshing }

/** The home screen, launched from the launcher as a device does once the first launch is done. */
fun launchHome(): HomeCarouselActivity {
    FlipboardManager.instance.markFirstLaunchDone()
    // After what a sign-in fetches is back, so that the home's own fetches are not skipped as already out.
    Backend.settle { userSectionsFetched() }
    val app = RuntimeEnvironment.getApplication()
    val launcher = Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
    return showHome(shadowOf(launcher).nextStartedActivity)
}

/**
 * The home screen that [intent] starts, laid out once the fetch it starts as it is made (its contents list's, the cover
 * stories first) is back, as on a fast network: a page laid out while its section's fetch is out shows the section's
 * scrolling list, where the tests read its pages.
 */
fun showHome(intent: Intent): HomeCarouselActivity {
    val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).create().start().postCreate(null).resume()
    Backend.settle { !FlipboardManager.instance.user.coverStories.refreshing }
    return home.visible().get()
}

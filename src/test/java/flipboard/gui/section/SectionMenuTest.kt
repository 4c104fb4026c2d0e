/*
 * Robolectric tests that drive the section screen on a large landscape device. Each test marks the
 * first launch done, opens a section through SectionNavigator from a bare host activity, and hands
 * the intent that host recorded to showSection to get the running screen. Each then waits on
 * Backend.settle for the expected views or state and asserts the same condition again, so a wait
 * that ends without it still fails the test. The first test works the toolbar menu, the second
 * reopens a profile twice, and the third follows a tapped item into its detail screen and then its
 * comments. The toolbars helper finds the toolbar that carries the menu.
 */
package flipboard.gui.section

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import flipboard.activities.CommentsActivity
import flipboard.activities.MuteActivity
import flipboard.activities.SectionActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.io.FavoritesManager
import flipboard.service.FlipboardManager
import flipboard.service.update
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import resources.R
import testing.Backend
import testing.find
import testing.showSection
import testing.tap
import testing.texts

@RunWith(RobolectricTestRunner::class)
// Its own sandbox: the tablet mode is settled once per sandbox.
@Config(application = Backend.App::class, qualifiers = "w1280dp-h800dp-land", instrumentedPackages = ["sandbox.sectionmenu"])
/** On a tablet-sized device a loaded section opens in pages headed by its toolbar. */
class SectionMenuTest {
    companion object {
        /**
         * Started once for the whole class and stopped after the last test, so every test here
         * runs against the same backend.
         */
        @BeforeClass @JvmStatic fun startBackend() = Backend.start()
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    @Test
    fun theSectionMenuAddsAFavouriteAndMutesTheSource() {
        FlipboardManager.instance.markFirstLaunchDone()
        val travel = FlipboardManager.instance.user.getOrCreateSection("flipboard/topic%2Ftravel", "topic", "Travel", "flipboard", null, false)
        travel.update(false, false)
        // Waits until the section no longer asks for a refresh, so it is opened already loaded.
        Backend.settle { !travel.shouldRefresh() }
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.forSection(travel).open(from, "test")
        // Robolectric only records the started intent; showSection turns that intent into the
        // running screen.
        val screen = showSection(shadowOf(from).nextStartedActivity)
        Backend.settle { toolbars(screen.window.decorView).isNotEmpty() }
        // The menu is driven directly rather than through taps; performIdentifierAction returns
        // true when the item is found and its action runs.
        val menu = toolbars(screen.window.decorView).first().menu

        assertTrue(menu.performIdentifierAction(R.id.menu_favorite, 0))
        Backend.settle { FavoritesManager.containsSection(travel) }
        assertTrue(FavoritesManager.containsSection(travel))

        assertTrue(menu.performIdentifierAction(R.id.menu_mute_source, 0))
        // The mute screen is built on its own, without the intent the menu action started, and
        // must list the section's source domain.
        val mute = Robolectric.buildActivity(MuteActivity::class.java).setup().visible().get()
        Backend.settle { texts(mute.window.decorView).contains("travel.example") }
        assertTrue(texts(mute.window.decorView).contains("travel.example"))
    }

    @Test
    fun aProfileOpenedAgainShowsItsMagazines() {
        FlipboardManager.instance.markFirstLaunchDone()
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The same profile is opened twice from one host, so the second pass checks that reopening
        // still lists its magazines.
        repeat(2) {
            SectionNavigator.forSectionId("flipboard/user%2F1002").open(from, "test")
            val screen = showSection(shadowOf(from).nextStartedActivity)
            Backend.settle { texts(screen.window.decorView).contains("Field Notes") }
            // The failure message is the full list of visible texts.
            assertTrue(texts(screen.window.decorView).toString(), texts(screen.window.decorView).contains("Field Notes"))
        }
    }

    @Test
    fun anItemsSocialBarOpensItsComments() {
        FlipboardManager.instance.markFirstLaunchDone()
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.forSectionId("flipboard/topic%2Ftravel").open(from, "test")
        val screen = showSection(shadowOf(from).nextStartedActivity)
        Backend.settle { find(screen.window.decorView, "Night trains return to the mountains") != null }
        tap(screen.window.decorView, "Night trains return to the mountains")
        val opened = shadowOf(screen).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val detail = Robolectric.buildActivity(Class.forName(opened.component!!.className) as Class<Activity>, opened).setup().get()
        Backend.settle(5)

        // Above the page, the item's social bar: its comments button opens the comments.
        tap(detail.window.decorView, detail.getString(R.string.comments))
        val comments = Robolectric.buildActivity(CommentsActivity::class.java, shadowOf(detail).nextStartedActivity).setup().visible().get()
        Backend.settle { find(comments.window.decorView, "Booked the first one already.") != null }
        assertTrue(texts(comments.window.decorView).contains("Booked the first one already."))
    }

    /** The section toolbars under [view] that hold the section menu. */
    private fun toolbars(view: View): List<FLToolbar> = when {
        view is FLToolbar && view.menu.findItem(R.id.menu_favorite) != null -> listOf(view)
        // A matching toolbar is returned without searching inside it; any other view group is
        // searched child by child, so results follow layout order.
        view is ViewGroup -> (0 until view.childCount).flatMap { toolbars(view.getChildAt(it)) }
        else -> emptyList()
    }
}

package flipboard.home

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.toc.CoverPage
import flipboard.service.FlipboardManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import resources.R
import testing.Backend
import testing.find
import testing.reachable
import testing.showSection
import testing.swipe
import testing.tap
import testing.texts
import testing.views

@RunWith(RobolectricTestRunner::class)
// A tablet-sized device (1280 x 800 dp), in its own sandbox: the tablet mode, like the app's other singletons, is settled once per sandbox.
@Config(application = Backend.App::class, qualifiers = "w1280dp-h800dp-land", instrumentedPackages = ["sandbox.tablettoc"])
class TabletTocTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start()
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    @Test
    fun tabletHomeIsTheTableOfContents() {
        FlipboardManager.instance.markFirstLaunchDone()
        val app = RuntimeEnvironment.getApplication()
        val launcher = Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(TabletTocActivity::class.java.name, next.component!!.className)
        val toc = Robolectric.buildActivity(TabletTocActivity::class.java, next).setup().get()
        Backend.settle(10)
        assertFalse(toc.isFinishing)
        // The flip view of the table of contents is the screen, with its tabs.
        assertSame(toc.presenter.flipView, toc.rootView)
        // The cover comes first, over the image of the user's cover stories once they have loaded; a finger turns to the contents.
        val cover = views(toc.presenter.flipView).filterIsInstance<CoverPage>().single()
        Backend.settle { views(cover).any { it is ImageView && it.drawable != null } }
        assertTrue(reachable(cover) && views(cover).any { it is ImageView && reachable(it) && it.drawable != null })
        swipe(toc.presenter.flipView)
        Backend.settle { texts(toc.window.decorView).contains("Search") }
        val shown = texts(toc.window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("Search", "Notifications", "Profile")))
        // Casey's stored sections are the tiles.
        Backend.settle { texts(toc.window.decorView).contains("Field Notes") }
        assertTrue(texts(toc.window.decorView).containsAll(listOf("Technology", "Science", "Field Notes")))

        // The contents fetch the sections they list, so a tile opens its section loaded: in pages, under the section menu.
        val technology = FlipboardManager.instance.user.sections.first { it.title == "Technology" }
        Backend.settle { !technology.shouldRefresh() }
        tap(toc.window.decorView, "Technology")
        val screen = showSection(shadowOf(toc).nextStartedActivity)
        Backend.settle { sectionMenus(screen.window.decorView).isNotEmpty() }
        assertTrue(sectionMenus(screen.window.decorView).isNotEmpty())
        // Its articles show their titles beside their buttons.
        Backend.settle { find(screen.window.decorView, "A smaller battery that charges in minutes") != null }
        assertNotNull(find(screen.window.decorView, "A smaller battery that charges in minutes"))
    }

    @Test
    fun searchStaysOpenWhenTheTabletTurns() {
        FlipboardManager.instance.markFirstLaunchDone()
        val app = RuntimeEnvironment.getApplication()
        val launcher = Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val controller = Robolectric.buildActivity(TabletTocActivity::class.java, shadowOf(launcher).nextStartedActivity).setup()
        swipe(controller.get().presenter.flipView)
        Backend.settle { texts(controller.get().window.decorView).contains("Search") }
        tap(controller.get().window.decorView, "Search")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val search = controller.get().supportFragmentManager.findFragmentByTag("search")!!.view!!

        // Turned, the screen is built again with the search over it.
        controller.recreate()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val again = controller.get().supportFragmentManager.findFragmentByTag("search")!!.view!!
        assertTrue(again !== search && reachable(again))
    }

    /** The section toolbars under [view], which hold the section menu. */
    private fun sectionMenus(view: View): List<FLToolbar> = when {
        view is FLToolbar && view.menu.findItem(R.id.menu_favorite) != null -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { sectionMenus(view.getChildAt(it)) }
        else -> emptyList()
    }
}

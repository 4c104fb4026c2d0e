package flipboard.activities

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import flipboard.gui.section.SectionNavigator
import flipboard.service.FlipboardManager
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.Backend
import testing.find
import testing.tap
import testing.texts
import app.resources.R.id as IdRes

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class FlipComposeActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start(user = null)
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    @Test
    fun postedTextFromTheOwnMagazinePageShowsOnIt() {
        Backend.loginWithMagazines("casey", "reader1")
        FlipboardManager.instance.markFirstLaunchDone()
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.forSectionId("flipboard/magazine%2F502").open(from, "test")
        val page = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().visible().get()
        // The magazine opens on its cover; the next page, flipped to, carries the toolbar's Compose.
        Backend.settle { find(page.window.decorView, "Weekend Reading") != null }
        flipUp(page.window.decorView)
        Backend.settle { find(page.window.decorView, "Compose") != null }
        tap(page.window.decorView, "Compose")
        val started = shadowOf(page).nextStartedActivityForResult
        val compose = Robolectric.buildActivity(FlipComposeActivity::class.java, started.intent).setup().get()
        // The screen looks the magazine up among the user's communities in the background, while the user types.
        val target = FlipComposeActivity::class.java.getDeclaredField("targetMagazine").apply { isAccessible = true }
        compose.findViewById<EditText>(IdRes.compose_edit_text)!!.setText("Worth the weekend.")
        Backend.settle { target.get(compose) != null }
        tap(compose.window.decorView, "Post")
        Backend.settle { compose.isFinishing }
        assertTrue(compose.isFinishing)

        // Back on the magazine's page, which refreshes: the text post shows, signed by its author.
        shadowOf(page).receiveResult(started.intent, shadowOf(compose).resultCode, shadowOf(compose).resultIntent)
        Backend.settle { find(page.window.decorView, "Worth the weekend.") != null }
        assertTrue(texts(page.window.decorView).toString(), texts(page.window.decorView).containsAll(listOf("Worth the weekend.", "Casey Reader")))
    }

    /** Flips the page shown to the next, as a finger's upward swipe does. */
    private fun flipUp(root: View) {
        val start = SystemClock.uptimeMillis()
        val steps = 6
        (0..steps + 1).forEach { i ->
            val step = minOf(i, steps)
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; steps + 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val event = MotionEvent.obtain(start, start + step * 10L, action, root.width / 2f, root.height * (0.8f - 0.1f * step), 0)
            root.dispatchTouchEvent(event)
            event.recycle()
        }
    }
}

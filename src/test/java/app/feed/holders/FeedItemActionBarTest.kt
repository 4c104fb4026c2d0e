package app.feed.holders

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import flipboard.activities.SectionActivity
import flipboard.gui.section.SectionNavigator
import flipboard.service.FlipboardManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.Backend
import testing.click
import testing.reachable
import testing.showSection
import app.resources.R.id as IdRes

@RunWith(RobolectricTestRunner::class)
// Run as casey (Backend.uid), who may like items.
@Config(application = Backend.App::class)
class FeedItemActionBarTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start()
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    @Test
    fun likeButtonTogglesTheLikeOnTheServer() {
        FlipboardManager.instance.markFirstLaunchDone()
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.forSectionId("flipboard/topic%2Ftechnology").open(from, "test")
        val screen = showSection(shadowOf(from).nextStartedActivity)
        Backend.settle(50) { likeButton(screen.window.decorView) != null }
        val item = screen.section2.items.first { it.id == "i1" }

        // Casey already likes the first story: a press takes the like back.
        assertTrue(item.isLiked)
        click(likeButton(screen.window.decorView)!!)
        val likes = { FlipboardManager.instance.flapClient.client.getComments("i1").blockingFirst().items.single().likeCount }
        Backend.settle { likes() == 1 }
        assertFalse(item.isLiked)
        assertEquals(1, likes())
    }

    private fun likeButton(view: View): View? = when {
        view.id == IdRes.item_action_bar_like && reachable(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { likeButton(view.getChildAt(it)) }
        else -> null
    }
}

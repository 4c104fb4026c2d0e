/*
 * Walks the first-launch topic picker. The test marks first launch and opens the picker from the
 * navigator's first-launch intent. It then waits for the three topics served by the test backend
 * and toggles picks until Continue is enabled. Finally it answers the login screen with RESULT_OK.
 * After that a home screen starts, the picks are among the user's sections and first launch is
 * over. The tags helper is shared with the load-error test.
 */
package flipboard.activities

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.resources.R
import flipboard.gui.TopicTagView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.service.FlipboardManager
import flipboard.util.FlipboardNavigator
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
// Its own sandbox: the app's singletons (FlipboardManager, its client's base URL) live once per sandbox.
@Config(application = Backend.App::class, instrumentedPackages = ["sandbox.topicpicker"])
class TopicPickerActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start(user = null)
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()

        /**
         * Collects visible TopicTagViews depth-first in child order. Only each tag's own
         * visibility is checked, so a visible tag inside a hidden parent is still returned.
         */
        fun tags(view: View): List<TopicTagView> = when {
            view is TopicTagView -> if (view.visibility == View.VISIBLE) listOf(view) else emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { tags(view.getChildAt(it)) }
            else -> emptyList()
        }
    }

    @Test
    fun pickedTopicsGoToTheTableOfContentsAndTheHomeScreenOpens() {
        FlipboardManager.instance.markFirstLaunch()
        val intent = FlipboardNavigator.getFirstLaunchIntent(RuntimeEnvironment.getApplication())
        val picker = Robolectric.buildActivity(TopicPickerActivity::class.java, intent).setup().get()
        val root = picker.window.decorView
        // Waits until exactly three visible tags are in the tree, since the assertions below index
        // them.
        Backend.settle { tags(root).size == 3 }
        val topics = tags(root)
        assertEquals(setOf("Technology", "Science", "Travel"), topics.map { it.text.toString() }.toSet())

        // Three picks are needed before Continue is enabled; a second tap takes a pick back.
        val continueButton = picker.findViewById<Button>(R.id.topic_picker_continue_button)!!
        click(topics[0])
        click(topics[1])
        // The second tap on topics[1] takes that pick back, leaving one pick. Then topics[1] and
        // topics[2] are tapped again, which makes three picks.
        click(topics[1])
        assertFalse(continueButton.isEnabled)
        click(topics[1])
        click(topics[2])
        assertTrue(continueButton.isEnabled)

        // Continue asks for an account; once the sign-in screen reports success, the picks become sections.
        click(continueButton)
        val login = shadowOf(picker).nextStartedActivityForResult
        assertEquals(AccountLoginActivity::class.java.name, login.intent.component!!.className)
        // Delivers RESULT_OK to the picker as the login screen's answer. That answer is what leads
        // the picker to start the home screen.
        shadowOf(picker).receiveResult(login.intent, Activity.RESULT_OK, null)
        val home = shadowOf(picker).nextStartedActivity
        // Either home activity is accepted; the test does not fix which one starts.
        assertTrue(home.component!!.className in setOf(HomeCarouselActivity::class.java.name, TabletTocActivity::class.java.name))
        val remoteIds = FlipboardManager.instance.user.sections.map { it.remoteId }
        assertTrue(remoteIds.containsAll(listOf("flipboard/topic%2Ftechnology", "flipboard/topic%2Fscience", "flipboard/topic%2Ftravel")))
        assertFalse(FlipboardManager.instance.isFirstLaunch())
    }
}

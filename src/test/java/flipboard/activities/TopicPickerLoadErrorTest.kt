/*
 * Checks that when the topics cannot be fetched, the picker shows its retry button, lists no
 * topics and leaves first launch set. The backend is stopped inside the test before the picker
 * opens. The class's own sandbox keeps the app's client, which holds the stopped server's base
 * URL, apart from other test classes.
 */
package flipboard.activities

import android.view.View
import app.resources.R
import flipboard.service.FlipboardManager
import flipboard.util.FlipboardNavigator
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testing.Backend

@RunWith(RobolectricTestRunner::class)
// Its own sandbox: the app's client keeps the base URL of the stand-in that this test stops.
@Config(application = Backend.App::class, instrumentedPackages = ["sandbox.topicpickererror"])
class TopicPickerLoadErrorTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start(user = null)
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    @Test
    fun topicsThatCannotBeLoadedLeaveARetryButtonAndNoTopics() {
        FlipboardManager.instance.markFirstLaunch()
        // The backend was started in @BeforeClass and is stopped here, before the picker is built,
        // so the picker's topic fetch has no server to reach.
        Backend.stop()
        val intent = FlipboardNavigator.getFirstLaunchIntent(RuntimeEnvironment.getApplication())
        val picker = Robolectric.buildActivity(TopicPickerActivity::class.java, intent).setup().get()
        val retry = picker.findViewById<View>(R.id.topic_picker_retry_button)!!
        // The retry button appears only after the failed fetch is handled, so the test waits for
        // it rather than checking at once.
        Backend.settle { retry.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, retry.visibility)
        assertTrue(TopicPickerActivityTest.tags(picker.window.decorView).isEmpty())
        assertTrue(FlipboardManager.instance.isFirstLaunch())
    }
}

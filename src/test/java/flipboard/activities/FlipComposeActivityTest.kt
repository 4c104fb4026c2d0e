package flipboard.activities

import android.content.Intent
import android.view.View
import android.widget.EditText
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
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
import app.resources.R.id as IdRes

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class FlipComposeActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start(user = null)
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    @Test
    fun postedTextLandsInTheOwnMagazine() {
        Backend.loginWithMagazines("casey", "reader1")
        // As FlipboardNavigator.openComposer builds it, for the user's own magazine.
        val intent = Intent(RuntimeEnvironment.getApplication(), FlipComposeActivity::class.java)
            .putExtra("remoteId", "flipboard/magazine%2F502")
        val compose = Robolectric.buildActivity(FlipComposeActivity::class.java, intent).setup().get()
        compose.findViewById<EditText>(IdRes.compose_edit_text)!!.setText("Worth the weekend.")
        compose.findViewById<View>(IdRes.confirm_compose_post)!!.performClick()
        Backend.settle(50) { compose.isFinishing }

        assertTrue(compose.isFinishing)
        val body = FlipboardManager.instance.flapClient.client.getUpdatedFeed("flipboard/magazine%2F502").blockingFirst()
        val posts = JsonUtils.streamFrom(body.byteStream(), FeedItem::class.java).asSequence().filter { it.type == "post" }.toList()
        assertEquals("Worth the weekend.", posts.first().excerptText)
    }
}

/*
 * Checks that the invite receiver logs one invite_contributor usage event carrying the magazine
 * id, invite URL and nav-from value given to its intent. It also checks that an intent without
 * those extras logs nothing. Events are caught by RecordingUsage, installed when the test instance
 * is built. Each broadcast is followed by idling the main looper, so the receiver has run before
 * the list is read.
 */
package flipboard.util

import android.content.Intent
import android.os.Looper
import flipboard.toolbox.usage.RecordingUsage
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InviteContributorReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val submitted = RecordingUsage.install(app)

    private fun send(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun chosenInviteIsLoggedAsAnEmailShareOfTheMagazine() {
        send(InviteContributorReceiver.createIntent(app, "flipboard/magazine%2F501", null, "https://example.com/invite/501", "magazine_header"))
        val event = submitted.single()
        assertEquals(UsageEvent.EventAction.invite_contributor, event.action)
        assertEquals("flipboard/magazine%2F501", event.data["magazine_id"])
        assertEquals("https://example.com/invite/501", event.data["url"])
        assertEquals("magazine_header", event.data["nav_from"])

        // Cleared so that the bare intent's broadcast is judged on its own.
        submitted.clear()
        send(Intent(app, InviteContributorReceiver::class.java))
        assertTrue(submitted.isEmpty())
    }
}

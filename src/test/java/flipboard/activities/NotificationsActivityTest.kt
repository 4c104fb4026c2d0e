/*
 * Checks that a signed-in user's notifications screen shows the notification texts held by the
 * test backend. The test signs in first, builds and shows the activity, and waits until a
 * notification appears before checking the texts found across the window's view tree.
 */
package flipboard.activities

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.Backend
import testing.texts

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class NotificationsActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = Backend.start()
        @AfterClass @JvmStatic fun down() = Backend.stop()
    }

    @Test
    fun showsTheUsersNotificationsFromTheStandIn() {
        assertTrue(Backend.signIn("casey@example.com", "reader1"))
        val activity = Robolectric.buildActivity(NotificationsActivity::class.java).setup().visible().get()
        // Without this wait the assertions below could run before the fetched notifications are
        // drawn.
        Backend.settle { texts(activity.window.decorView).any { it.contains("started following you") } }
        val shown = texts(activity.window.decorView)
        assertTrue(shown.any { it.contains("started following you") })
        assertTrue(shown.any { it.contains("Markets are the best sight.") })
    }
}

/*
 * Feeds RemoteMessage data maps straight into FlipboardFcmMessagingService.onMessageReceived and
 * inspects the notifications the NotificationManager records. The backend starts with no user
 * account, so a message received before signIn() adds an account posts nothing. One test follows a
 * posted notification's tap intent through package-manager resolution to the section screen, and
 * shows that an https link resolves to a registered browser instead. Another test shows that
 * support-origin and pre-sign-in messages post nothing, while unparsable numbers do not block
 * display. The last test checks that a new token clears the registration flag.
 */
package flipboard.fcm

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import app.push.FcmRegistrar
import com.google.firebase.messaging.RemoteMessage
import flipboard.model.UserService
import flipboard.service.Account
import flipboard.service.FlipboardManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.Backend
import testing.assertOpensTheTechnologySection

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class FlipboardFcmMessagingServiceTest {
    companion object {
        // Logged out: the user has no account until signIn() gives one (the stand-in would give user 1001 theirs).
        @BeforeClass @JvmStatic fun up() = Backend.start(user = null)
        @AfterClass @JvmStatic fun down() = Backend.stop()
    }

    /**
     * JUnit creates a new test-class instance for each test, so each test gets a freshly created
     * service.
     */
    private val service = Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get()

    private fun posted(): List<Notification> {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(manager).allNotifications
    }

    /** Messages are shown to a user with a Flipboard account (others get them queued). */
    private fun signIn() {
        val user = FlipboardManager.instance.user
        // Builds an account for user id 1001 and stores it in the user's accounts map under the
        // account's own key; every message below addresses uid values, and the shown ones use
        // 1001.
        val account = Account(user, UserService().apply { service = "flipboard"; userid = "1001" })
        user.accounts[account.key] = account
    }

    private fun receive(data: Map<String, String>) {
        service.onMessageReceived(RemoteMessage(data))
        // Runs the main looper's queued tasks so that work the service posts to the main thread
        // finishes before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pushMessagesBecomeNotificationsThatOpenTheirLinks() {
        signIn()
        receive(mapOf("uid" to "1001", "title" to "Frost tonight", "alert" to "Cells that charge in the cold",
            "actionURL" to "flipboard://showSection/flipboard/topic%2Ftechnology", "dateSent" to "1765700000"))
        // Posting can lag behind the receive call, so the test waits until at least one
        // notification exists.
        Backend.settle { posted().isNotEmpty() }
        val notification = posted().single()
        assertEquals("Frost tonight", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Cells that charge in the cold", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // The tap: the activity the package manager resolves the link to opens the section's own screen over the home screen.
        val open = shadowOf(notification.contentIntent).savedIntent
        val app = RuntimeEnvironment.getApplication()
        // Resolving with no flags finds the activity registered for this link; that activity is
        // then started by explicit class name so that Robolectric runs its onCreate.
        val target = app.packageManager.resolveActivity(open, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(target.name) as Class<Activity>, Intent(open).setClassName(app, target.name)).create()
        // The resolved activity starts the next screen while it is created, and
        // nextStartedActivity reads that start from the application's shadow.
        val section = shadowOf(app).nextStartedActivity
        assertOpensTheTechnologySection(section)

        // A web link is no link of the app's: the browser takes its tap.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browse")
        // Registering a browser activity with an https VIEW filter gives the package manager a
        // handler outside the app for the web link.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        }
        receive(mapOf("uid" to "1001", "title" to "Read on the web", "alert" to "The battery story",
            "actionURL" to "https://news.example/tech/battery", "dateSent" to "1765700001"))
        // The first notification stays posted, so the wait is for a count of two, and the web one
        // is picked out by its title.
        Backend.settle { posted().size == 2 }
        val web = shadowOf(posted().single { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() == "Read on the web" }.contentIntent).savedIntent
        assertEquals(browser.className, app.packageManager.resolveActivity(web, 0)!!.activityInfo.name)
    }

    @Test
    fun messagesForSupportOrWithoutAnAccountPostNothingAndBadNumbersAreSkipped() {
        // Received before signIn(), so no account exists yet and nothing is posted.
        receive(mapOf("uid" to "a", "title" to "queued", "alert" to "for a local user"))
        signIn()
        receive(mapOf("uid" to "b", "origin" to "support", "title" to "support", "alert" to "handled by the support service"))
        // dateSent and expireAt are not numbers, yet the notification still shows, so bad values
        // are skipped rather than dropping the message.
        receive(mapOf("uid" to "c", "title" to "Still shown", "alert" to "x", "dateSent" to "soon", "expireAt" to "later"))
        Backend.settle { posted().isNotEmpty() }
        assertEquals(listOf("Still shown"), posted().map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() })
    }

    @Test
    fun newTokenDropsTheOldRegistration() {
        // The flag is set by hand first so that the assertion shows onNewToken cleared it.
        FcmRegistrar.fcmRegisteredWithFlap = true
        service.onNewToken("token-2")
        assertFalse(FcmRegistrar.fcmRegisteredWithFlap)
    }
}

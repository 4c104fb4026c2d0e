package flipboard.fcm

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class FlipboardFcmMessagingServiceTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = Backend.start()
        @AfterClass @JvmStatic fun down() = Backend.stop()
    }

    private val service = Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get()

    private fun posted(): List<Notification> {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(manager).allNotifications
    }

    /** Messages are shown to a user with a Flipboard account (others get them queued). */
    private fun signIn() {
        val user = FlipboardManager.instance.user
        val account = Account(user, UserService().apply { service = "flipboard"; userid = "1001" })
        user.accounts[account.key] = account
    }

    private fun receive(data: Map<String, String>) {
        service.onMessageReceived(RemoteMessage(data))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pushMessageBecomesANotificationThatOpensItsSection() {
        signIn()
        receive(mapOf("uid" to "1001", "title" to "New in Travel", "alert" to "Ten quiet towns",
            "actionURL" to "flipboard://showSection/flipboard/topic%2Ftravel", "dateSent" to "1765700000"))
        Backend.settle { posted().isNotEmpty() }
        val notification = posted().single()
        assertEquals("New in Travel", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Ten quiet towns", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(RuntimeEnvironment.getApplication().packageName, open.`package`)

        // The tap: the activity that the package manager resolves the link to opens the section over the home screen.
        val app = RuntimeEnvironment.getApplication()
        val target = app.packageManager.resolveActivity(open, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(target.name) as Class<Activity>, Intent(open).setClassName(app, target.name)).create()
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertEquals(listOf("flipboard/topic%2Ftravel"), started.mapNotNull { it.getStringExtra("extra_section_id") })
    }

    @Test
    fun messagesForSupportOrWithoutAnAccountPostNothingAndBadNumbersAreSkipped() {
        receive(mapOf("uid" to "a", "title" to "queued", "alert" to "for a local user"))
        signIn()
        receive(mapOf("uid" to "b", "origin" to "support", "title" to "support", "alert" to "handled by the support service"))
        receive(mapOf("uid" to "c", "title" to "Still shown", "alert" to "x", "dateSent" to "soon", "expireAt" to "later"))
        Backend.settle { posted().isNotEmpty() }
        assertEquals(listOf("Still shown"), posted().map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() })
    }

    @Test
    fun newTokenDropsTheOldRegistration() {
        FcmRegistrar.fcmRegisteredWithFlap = true
        service.onNewToken("token-2")
        assertFalse(FcmRegistrar.fcmRegisteredWithFlap)
    }
}

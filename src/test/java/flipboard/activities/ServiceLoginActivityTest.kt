/*
 * Drives the service sign-in screen by opening it with or without a "service" extra and feeding
 * its web view client the app URL that a sign-in page loads at its end, carrying a JSON result. A
 * successful answer finishes the screen with RESULT_OK and adds the service's account to the user.
 * The other answers add no account. The test backend is started signed out for the whole class,
 * and the class's own sandbox keeps the app's singletons apart from those of other test classes.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import app.resources.R
import flipboard.service.FlipboardManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import testing.Backend
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
// Its own sandbox: the app's singletons (FlipboardManager, its client's base URL) live once per sandbox.
@Config(application = Backend.App::class, instrumentedPackages = ["sandbox.servicelogin"])
class ServiceLoginActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start(user = null)
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    /**
     * The extra is put only when a service is given, so open(null) builds an intent with no
     * "service" extra at all.
     */
    private fun open(service: String?): ServiceLoginActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ServiceLoginActivity::class.java)
        service?.let { intent.putExtra("service", it) }
        return Robolectric.buildActivity(ServiceLoginActivity::class.java, intent).setup().get()
    }

    /** The service's sign-in page ends by loading the app's own URL with the sign-in result. */
    private fun answer(login: ServiceLoginActivity, json: String): Boolean {
        val webView = login.findViewById<WebView>(R.id.webview)!!
        // The JSON is URL-encoded so its quotes, braces and spaces survive as a single query
        // parameter. The returned Boolean is whatever shouldOverrideUrlLoading reports, and the
        // success test expects it to be true.
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "flipboard://yoyo?json=" + URLEncoder.encode(json, "UTF-8"))
    }

    @Test
    fun aServiceSignInInTheWebPageAddsTheAccount() {
        val login = open("twitter")
        val webView = login.findViewById<WebView>(R.id.webview)!!
        // The page loaded first names the requested service in its URL.
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("service=twitter"))
        assertTrue(answer(login, """{"success": true, "myServices": [{"service": "twitter", "userid": "77", "screenName": "casey_t"}]}"""))
        // The account is added and the screen finished only after work that settle lets run, so
        // the result code is read after this wait.
        Backend.settle { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(login.isFinishing)
        assertEquals("casey_t", FlipboardManager.instance.user.getAccount("twitter")!!.username)
    }

    @Test
    fun aRefusedOrCancelledServiceSignInAddsNoAccount() {
        // A refusal keeps the page open and says why.
        val refused = open("tumblr")
        answer(refused, """{"success": false, "errorcode": 1100, "displaymessage": "Wrong password"}""")
        // Idling the main looper lets the refusal's alert dialog be shown before its message is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(refused.isFinishing)
        assertEquals("Wrong password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertNotEquals(Activity.RESULT_OK, shadowOf(refused).resultCode)
        assertNull(FlipboardManager.instance.user.getAccount("tumblr"))

        // The user cancelling on the page closes it.
        val cancelled = open("tumblr")
        // The success flag is the same as the refusal's, but the errorcode differs and there is no
        // message. Here the screen is finishing right away, with no looper idle needed.
        answer(cancelled, """{"success": false, "errorcode": 1103}""")
        assertTrue(cancelled.isFinishing)
        assertNotEquals(Activity.RESULT_OK, shadowOf(cancelled).resultCode)
        assertNull(FlipboardManager.instance.user.getAccount("tumblr"))

        // Without a service there is nothing to sign in to.
        assertTrue(open(null).isFinishing)
    }
}

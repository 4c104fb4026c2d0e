/*
 * Drives WebViewActivity's address field by typing text and pressing Enter, then reads what its
 * WebView last loaded. It checks three cases in turn. A bare host and path gets an http scheme
 * prepended, and the result is echoed back into the field. A full https address loads unchanged.
 * Text that is not an address becomes a web search, with its space percent-encoded as %20.
 */
package flipboard.activities

import android.content.Intent
import android.view.KeyEvent
import android.webkit.WebView
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.type
import app.resources.R.id as IdRes

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    @Test
    fun enteredAddressLoadsAndOtherTextIsSearched() {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java).putExtra("remoteId", "magazine/1")
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val field = activity.findViewById<EditText>(IdRes.urlInput)!!
        val web = activity.findViewById<WebView>(IdRes.webView)!!
        val send = activity.findViewById<android.view.View>(IdRes.sendButton)!!

        fun enter(text: String) {
            type(field, text)
            // The field must consume Enter, so dispatchKeyEvent has to return true; only an
            // ACTION_DOWN event is sent.
            assertTrue(field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)))
        }
        enter("example.com/page")
        assertEquals("http://example.com/page", shadowOf(web).lastLoadedUrl)
        assertEquals("http://example.com/page", field.text.toString())
        // The send button is enabled once the field holds the loaded address.
        assertTrue(send.isEnabled)

        enter("https://example.org/a")
        assertEquals("https://example.org/a", shadowOf(web).lastLoadedUrl)

        enter("cheap flights")
        assertEquals("https://www.google.com/search?q=cheap%20flights", shadowOf(web).lastLoadedUrl)
    }
}

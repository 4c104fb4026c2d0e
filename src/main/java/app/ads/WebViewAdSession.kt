/*
 * Wraps an ad WebView in a viewability session. The private constructor forces callers through
 * create, which returns null when ErrorHandlerSetup is disabled or when creation throws. A thrown
 * exception goes to the error handler.
 */
package app.ads

import android.webkit.WebView

class WebViewAdSession private constructor(adWebView: WebView) :
    ViewabilitySession() {

    override val session = ErrorHandlerSetup.createAdSession(adWebView)

    companion object Factory {
        val factory get() = this

        fun create(adWebView: WebView): WebViewAdSession? {
            return try {
                if (ErrorHandlerSetup.isEnabled) WebViewAdSession(adWebView) else null
            } catch (e: Exception) {
                ErrorHandlerSetup.errorHandler()(e, null)
                null
            }
        }
    }
}

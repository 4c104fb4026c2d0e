package flipboard.gui

import android.webkit.WebChromeClient

/**
 * The app's base chrome client for its web views; screens extend it to follow page progress and
 * window requests.
 */
open class FlipboardWebChromeClient : WebChromeClient()

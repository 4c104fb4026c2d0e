/*
 * Carries the URL of a link that the reader web view intercepted.
 */
package flipboard.gui

class UrlEvent(
        val url: String
)

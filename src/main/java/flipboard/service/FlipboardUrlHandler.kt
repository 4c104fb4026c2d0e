package flipboard.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.gui.section.SectionNavigator
import flipboard.util.FlipboardNavigator

/**
 * Opens the app's own links inside the app: "flipboard://showSection/<remote id>" opens that
 * section and "flipboard://openUrl?url=<url>" shows the page. Other links are left to the caller.
 */
object FlipboardUrlHandler {
    private const val SCHEME = "flipboard"

    /** Returns true when the link was the app's own and has been opened. */
    @JvmStatic
    fun handleUrl(context: Context, uri: Uri, navFrom: String?, intent: Intent?): Boolean {
        if (uri.scheme != SCHEME) {
            return false
        }
        when (uri.host) {
            "showSection" -> {
                val remoteId = uri.encodedPath?.removePrefix("/")?.takeIf { it.isNotEmpty() } ?: return false
                SectionNavigator.forSectionId(remoteId).open(context, navFrom.orEmpty())
            }
            "openUrl" -> {
                val url = uri.getQueryParameter("url") ?: return false
                FlipboardNavigator.openUrlFragment(context, null, url, navFrom)
            }
            else -> return false
        }
        return true
    }

    @JvmStatic
    fun handleUri(activity: Activity, uri: Uri, navFrom: String?, intent: Intent?): Boolean = handleUrl(activity, uri, navFrom, intent)

    /** Opens the link in the app when it is the app's own, else in the app that views it. */
    @JvmStatic
    fun openUri(activity: Activity, uri: Uri) {
        if (!handleUrl(activity, uri, null, null)) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }
}

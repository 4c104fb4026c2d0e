package actions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.support.api.SupportApi
import flipboard.service.ConfigManager
import flipboard.util.FlipboardNavigator

/**
 * Leaves the current screen for home, help, the app's store page or a web page, and hands push
 * messages and tokens to the support service.
 */
object AppNavigator {
    @JvmStatic
    fun goHome(activity: Activity) {
        FlipboardNavigator.openSectionOrCarousel(activity, "go_home")
    }

    @JvmStatic
    @JvmOverloads
    fun openHelp(activity: Activity, navFrom: String = "settings") {
        FlipboardNavigator.openUrlFragment(activity, null, ConfigManager.config.accountHelpURLString, navFrom)
    }

    @JvmStatic
    fun showFeedback(activity: Activity, navFrom: String) = openHelp(activity, navFrom)

    /** Opens the store page where the app can be updated. */
    @JvmStatic
    fun openPage(activity: Activity, navFrom: String) {
        ConfigManager.config.appDownloadURL?.let { openUrl(activity, it) }
    }

    @JvmStatic
    fun openUrl(activity: Activity, url: String?) {
        if (url != null) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    /** True when the message came from the support service, which handles its own messages. */
    @JvmStatic
    fun handlePushMessage(context: Context, data: Map<String, String>): Boolean = data["origin"] == "support"

    @JvmStatic
    fun storeToken(context: Context, token: String) {
        SupportApi.setPushToken(context, token)
    }
}

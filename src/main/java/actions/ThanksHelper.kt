/*
 * Decides whether the thanks feature is offered and whether the user's thanks account has "all"
 * scope. It reads config, locale, device model and the current user's accounts on every call.
 */
package actions

import android.os.Build
import flipboard.service.Account
import flipboard.service.ConfigManager
import flipboard.service.ConfigServiceRegistry
import flipboard.service.FlipboardManager
import java.util.Locale

object ThanksHelper {
    val instance get() = this

    @JvmStatic
    fun shouldShowThanks(): Boolean {
        // Only the language is compared, so any English default locale passes. After that, either
        // the second config flag or Build.MODEL appearing in the thanks service's whitelist is
        // enough.
        return if (ConfigManager.config.showThanks && Locale.getDefault().language == Locale.US.language) {
            ConfigManager.config.showThanksForNonSamsungDevices || ConfigServiceRegistry.servicesById["thanks"]?.whitelistedDeviceNames?.contains(
                Build.MODEL
            ) == true
        } else {
            false
        }
    }

    fun isAllAccount(): Boolean = thanksAccount?.scope == "all"
    private val thanksAccount: Account? get() = FlipboardManager.instance.user.getAccount("thanks")
}

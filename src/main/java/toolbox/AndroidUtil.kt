package toolbox

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics

/**
 * Device facts the app reads in many places: the device id, the display metrics kept from start,
 * and where the app was installed from.
 */
object AndroidUtil {
    /** Set once at start from the app's resources. */
    @JvmStatic
    var displayMetrics: DisplayMetrics? = null

    /** The platform's per-device id; null when the platform gives none. */
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getDeviceId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /** True when no store (no installing package) is recorded for this app. */
    @JvmStatic
    fun isInstalledFromUnknownSource(context: Context): Boolean {
        val installer = try {
            val packageManager = context.packageManager
            if (Build.VERSION.SDK_INT >= 30) {
                packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(context.packageName)
            }
        } catch (e: Exception) {
            null
        }
        return installer.isNullOrEmpty()
    }
}

/*
 * Controls how the Flipboard entry point appears in the launcher when FlipboardManager reports
 * isBoxer. This happens only while the user wants the icon. updateLauncherAlias may send a
 * one-time install-shortcut broadcast and then enables or resets a launcher activity alias. Both
 * choices depend on whether an enabled flipboard.app package exists, whether this is the first
 * launch, and remote config switches. Two persisted booleans record whether the shortcut was
 * already sent and whether the user wants the icon.
 */
package actions

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Log
import app.common.booleanPreference
import app.resources.R.drawable as IconRes
import app.resources.R.string as StringRes
import flipboard.activities.LaunchActivity
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.util.FlipLog

object ShortcutManager {
    /**
     * Set right after the broadcast is sent, without confirmation that a launcher accepted it, so
     * the shortcut is requested at most once.
     */
    private val hasInstalledShortcutProp = GlobalPrefs.getGlobalSharedPrefs().booleanPreference()
    private var hasInstalledShortcut: Boolean by hasInstalledShortcutProp
    /**
     * Defaults to true, so the icon logic runs unless the flag has been stored as false.
     */
    private val userWantsIconProp = GlobalPrefs.getGlobalSharedPrefs().booleanPreference(defaultValue = true)
    private var userWantsFlipboardIcon: Boolean by userWantsIconProp

    private fun createShortcutIfNeeded(context: Context) {
        // All three must hold: flipboard.app absent, no earlier shortcut request, and the config
        // switch on.
        if (!isFlipboardAppInstalled(context) && !hasInstalledShortcut && ConfigManager.getConfig().installFlipboardShortcutFromBriefing) {
            // Install a shortcut
            val shortcutIntent = Intent(context, LaunchActivity::class.java)
            // These flags make a tap start or reuse the app's task with LaunchActivity on top
            // rather than stacking another copy.
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            shortcutIntent.putExtra("from_custom_shortcut", true)
            // Legacy launcher broadcast; launchers that handle it add a home-screen icon from
            // these extras.
            val intent = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getResources().getString(StringRes.shortcutName))
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, IconRes.shortcutIcon))
            context.sendBroadcast(intent)
            hasInstalledShortcut = true
        }
    }

    @JvmStatic
    fun updateLauncherAlias() {
        try {
            if (FlipboardManager.instance.isBoxer) {
                if (userWantsFlipboardIcon) {
                    val context = FlipboardManager.instance.appContext

                    // No shortcut is requested on the very first launch.
                    if (!FlipboardManager.instance.isFirstLaunch()) {
                        createShortcutIfNeeded(context)
                    }

                    // The briefing launcher alias is only shown while the Flipboard app is absent
                    val desiredAliasState =
                        if (!isFlipboardAppInstalled(context) && !FlipboardManager.instance.isFirstLaunch() && ConfigManager.getConfig().enableFlipboardIconInAppDrawerFromBriefing) {
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        } else {
                            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                        }
                    val componentName = ComponentName(context.packageName, "flipboard.activities.LaunchActivityAliasForBriefing")
                    context.packageManager
                        .setComponentEnabledSetting(componentName, desiredAliasState, PackageManager.DONT_KILL_APP)
                }
            }
        } catch (t: Exception) {
            // Any failure is logged and swallowed, so the alias and shortcut may be left as they
            // were.
            CrashLogger.logException(t)
        }
    }

    fun isFlipboardAppInstalled(context: Context): Boolean {
        try {
            val applicationInfoList: List<ApplicationInfo> = context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            for (applicationInfo in applicationInfoList) {
                // A disabled install counts as absent.
                if (applicationInfo.enabled && applicationInfo.packageName == "flipboard.app") {
                    return true
                }
            }
        } catch (t: Exception) {
            val logger = FlipLog.CREATE_LOGGER
            // Debug logging happens only when this logger is enabled; its tag is the main tag plus
            // the logger name.
            if (logger.getLoggingEnabled()) {
                Log.d(if (logger === FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + logger.name, "Could not check flipboardAppIsInstalled()", t)
            }
            // When the check fails, the app is treated as installed
            return true
        }
        return false
    }
}

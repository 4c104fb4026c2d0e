/*
 * Builds a developer "labs" settings screen in code. It has one row that opens an account token
 * page and four checkboxes that the preference framework saves under fixed keys. The companion
 * reads two of those keys back from GlobalPrefs, so other code can check them without this screen
 * being open. It uses the same false default the checkboxes declare, so an unset key reads the
 * same in both places.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.resources.R.string as StringRes
import flipboard.service.GlobalPrefs
import flipboard.util.FlipboardNavigator

class LabsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Checkboxes attached to this screen read and write their values in the SharedPreferences
        // file with this name.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val screen = preferenceManager.createPreferenceScreen(context)

        val bookmarklet = Preference(context).apply {
            setTitle(StringRes.labs_bookmarklet)
            setOnPreferenceClickListener {
                FlipboardNavigator.openAccountTokenPage(this.context, null, "settings")
                // Returning true marks the click as handled, so the row does nothing beyond
                // opening the token page.
                true
            }
            isIconSpaceReserved = false
        }
        screen.addPreference(bookmarklet)
        val forceDarkMode = CheckBoxPreference(context).apply {
            key = "pref_key_allow_web_view_force_dark_mode"
            title = "Allow WebView force dark mode"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        screen.addPreference(forceDarkMode)
        val useChromeCustomTabs = CheckBoxPreference(context).apply {
            key = "pref_key_use_chrome_custom_tabs"
            title = "Use Chrome Custom Tabs"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        screen.addPreference(useChromeCustomTabs)
        val alwaysAllowRotation = CheckBoxPreference(context).apply {
            key = "pref_key_always_allow_rotation"
            title = "Always allow rotation"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        screen.addPreference(alwaysAllowRotation)
        val enableNglSnapScrolling = CheckBoxPreference(context).apply {
            key = "pref_key_enable_ngl_snap_scrolling"
            title = "Enable NGL snap-scrolling"
            setDefaultValue(false)
            // The message says "enabled" only when newValue is exactly true. Returning true lets
            // the checkbox store newValue, which isNglSnapScrollingEnabled then reads back.
            setOnPreferenceChangeListener { _, newValue ->
                AppRelauncher.showErrorDialog(context, "NGL snap-scrolling ${if (newValue == true) "enabled" else "disabled"}")
                true
            }
            isIconSpaceReserved = false
        }
        screen.addPreference(enableNglSnapScrolling)
        preferenceScreen = screen
    }

    companion object {
        /**
         * This uses the same key as the rotation checkbox. It returns false until that box has
         * been checked and saved.
         */
        val isAlwaysAllowRotation: Boolean
            get() = GlobalPrefs.globalSharedPrefs.getBoolean("pref_key_always_allow_rotation", false)

        val isNglSnapScrollingEnabled: Boolean
            get() = GlobalPrefs.globalSharedPrefs.getBoolean("pref_key_enable_ngl_snap_scrolling", false)
    }
}

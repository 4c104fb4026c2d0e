/*
 * Lists the day/night theme modes as radio entries, checks the one that is active, and on click
 * switches the stored mode and moves the check mark. Every entry's listener shares previousMode,
 * the entry checked last, and uses it to keep a single entry checked.
 */
package app.settings

import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.preference.RadioButtonPreference
import flipboard.util.DayNightManager

class RadioChoiceFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val prefScreen: PreferenceScreen = preferenceManager.createPreferenceScreen(context)
        val context = requireContext()
        val currentMode = DayNightManager.getMode()
        // Every listener shares this through the closure. It stays null when the active mode is
        // not among the shown entries.
        var previousMode: Preference? = null

        DayNightManager.ThemeMode.values().forEach { mode ->
            if(mode.requiresApi29 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return@forEach
            }

            val isEnable = currentMode == mode
            val isEnablePrefs = RadioButtonPreference(context)
            isEnablePrefs.setTitle(mode.displayNameResId)
            isEnablePrefs.setChecked(isEnable)

            if (isEnablePrefs.isChecked) {
                previousMode = isEnablePrefs;
            }

            isEnablePrefs.setOnPreferenceClickListener {
                // Uncheck the previously selected mode so only one stays checked
                if (previousMode != isEnablePrefs) {
                    (previousMode as CheckBoxPreference?)?.setChecked(false);
                    previousMode = isEnablePrefs;
                }

                // setMode is called only on a real change, so clicking the active entry again
                // leaves the mode alone.
                if (DayNightManager.getMode() != mode) {
                    DayNightManager.setMode(mode)
                }

                true
            }

            isEnablePrefs.isIconSpaceReserved = false
            prefScreen.addPreference(isEnablePrefs)
        }


        preferenceScreen = prefScreen
    }
}

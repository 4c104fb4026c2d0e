/*
 * Lists one checkbox per logger name in the FlipLog registry and lets each one flip that logger's
 * enabled flag, with the logger itself, not any stored preference, holding the state.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.util.FlipLog

class LogToggleSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        FlipLog.registry.loggerNames.forEach { loggerName ->
            CheckBoxPreference(requireContext()).apply {
                title = loggerName
                // No key is set, so the check state is not persisted; the logger's state is
                // re-read each time the screen is built.
                isChecked = FlipLog.registry.getOrCreate(loggerName).isEnabled()
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    onLogToggleClick(loggerName, it)
                }
                isIconSpaceReserved = false
            }.let(screen::addPreference)
        }
        preferenceScreen = screen
    }

    private fun onLogToggleClick(loggerName: String, preference: Preference): Boolean {
        val logger = FlipLog.registry.getOrCreate(loggerName)
        // Toggles from the logger's current state rather than from the checkbox value.
        logger.loggingEnabled = !logger.isEnabled()
        return true
    }
}

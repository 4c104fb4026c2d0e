/*
 * Builds a screen of three list preferences that override NGL experiment treatments, saved in the
 * named settings file. Only the 725 override has a change listener: accepting a new value logs the
 * user out through FlipboardManager and then shows the relaunch dialog from AppRelauncher. The
 * other two lists just save the chosen value.
 */
package app.settings

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.onboarding.NglExperiment
import flipboard.service.FlipboardManager

class NglExperimentSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before the preferences are created, so their keys are read and written in this named
        // file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val screen = preferenceManager.createPreferenceScreen(requireContext())
        ListPreference(requireContext()).apply {
            key = "pref_key_ngl_experiment_725_override"
            title = "Override NGL Experiment Treatment (725)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override NGL Experiment Treatment (725)"
            // Labels come from the map's values and stored values from its keys, which relies on
            // both views of one map iterating in matching order to keep each label paired with its
            // key.
            entries = NglExperiment.options.values.toTypedArray()
            entryValues = NglExperiment.options.keys.toTypedArray()
            // The default "0" must be one of the map's keys; otherwise no entry matches and the
            // summary provider shows its not-set text.
            setDefaultValue("0")
            onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    onExperimentOverrideChanged(this, preference, newValue)
                }
            isIconSpaceReserved = false
        }.let(screen::addPreference)
        ListPreference(requireContext()).apply {
            key = "pref_key_prompt_add_local_to_home"
            title = "Override prompting to add local topics to home (707)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override prompting to add local topics to home (707)"
            entries = arrayOf(
                "No Override",
                "Control",
                "Prompt to add local topics to home",
            )
            // Values are not positional: "No Override" stores "0", "Control" stores "1" and the
            // prompt option stores "3".
            entryValues = arrayOf("0", "1", "3")
            setDefaultValue("0")
            isIconSpaceReserved = false
        }.let(screen::addPreference)
        ListPreference(requireContext()).apply {
            key = "pref_key_search_more_topics_override"
            title = "Override no dynamic sections test (739)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override no dynamic sections test (739)"
            entries = arrayOf(
                "No Override",
                "Hint Only",
                "Title change only",
                "Both Hint and Title change",
            )
            // Here too the values do not follow entry position; "Hint Only" stores "3", and so on
            // up to "5".
            entryValues = arrayOf("0", "3", "4", "5")
            setDefaultValue("0")

            isIconSpaceReserved = false
        }.let(screen::addPreference)

        preferenceScreen = screen
    }

    /**
     * Runs before the new value is stored; returning true lets it be saved after the logout, and
     * requireActivity throws if the fragment is no longer attached.
     */
    private fun onExperimentOverrideChanged(
        preference: ListPreference,
        v: Preference?,
        newValue: Any?,
    ): Boolean {
        FlipboardManager.shared.logout(requireActivity())
        AppRelauncher.showErrorDialog(preference.context, "Experiment treatment override changed")
        return true
    }
}

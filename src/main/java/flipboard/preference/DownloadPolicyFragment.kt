/*
 * Builds a single-choice list of download policies as radio-button preferences and saves the
 * chosen policy's key to the network monitor. The stored key is matched against each policy's key.
 * A value that matches none falls back to Enabled, both on the screen and in the companion's
 * summary lookup. All the click listeners share one mutable reference to the checked row, so
 * picking a new row unchecks the old one.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.service.FlipboardManager
import app.resources.R.string as StringRes

class DownloadPolicyFragment : PreferenceFragmentCompat() {
    /**
     * key is the string compared with and written to the network monitor, and displayNameResId is
     * the text used for the row title and the summary.
     */
    private enum class DownloadPolicy(val key: String, val displayNameResId: Int) {
        Enabled("enabled", StringRes.download_policy_enabled),
        OnDemandVideoOnly("ondemand_video_only", StringRes.download_policy_ondemand_video_only),
        OnDemand("ondemand", StringRes.download_policy_ondemand),
        Disabled("disabled", StringRes.download_policy_disabled)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(context)
        val context = requireContext()
        // For example, a stored "ondemand" selects OnDemand, while a stored value equal to none of
        // the four keys selects Enabled.
        val selected = DownloadPolicy.values().firstOrNull { it.key == FlipboardManager.instance.networkMonitor.downloadPolicy } ?: DownloadPolicy.Enabled
        var currentCheckedPreference: CheckBoxPreference? = null
        for (value in DownloadPolicy.values()) {
            val thisApply = RadioButtonPreference(context)
            thisApply.setTitle(value.displayNameResId)
            thisApply.isChecked = value == selected
            if (thisApply.isChecked) {
                currentCheckedPreference = thisApply
            }
            thisApply.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Only one option stays checked: clear the previously checked one
                if (currentCheckedPreference != thisApply) {
                    currentCheckedPreference?.setChecked(false)
                    currentCheckedPreference = thisApply
                }
                // This runs even when the row that is already checked is clicked again, so the
                // same key is simply written again.
                FlipboardManager.instance.networkMonitor.downloadPolicy = value.key
                true
            }
            // Nothing is persisted by the preference framework, so the only saved state is the key
            // written in the click listener.
            thisApply.isPersistent = false
            screen.addPreference(thisApply)
        }
        preferenceScreen = screen
    }

    companion object {
        fun getSummaryRes() = getCurrentDisplayNameResId()

        fun getCurrentDisplayNameResId(): Int {
            // Because this is the same lookup the screen uses, the summary names the row the
            // screen would check.
            val selected = DownloadPolicy.values().firstOrNull { it.key == FlipboardManager.instance.networkMonitor.downloadPolicy } ?: DownloadPolicy.Enabled
            return selected.displayNameResId
        }
    }
}

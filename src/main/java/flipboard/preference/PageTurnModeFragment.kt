/*
 * Offers a choice between Flip and Scroll page turning, shown as two radio-button preferences. The
 * checked row comes from NglExperiment.shouldStartInNgl(): true selects Scroll and false selects
 * Flip. Clicking a row unchecks the previously checked row through a reference shared by all the
 * listeners. The click then saves the toggle, with Scroll meaning on, and submits a usage event.
 * The companion derives its summary from the same call, so the summary and the checked row agree.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.toolbox.usage.UsageEvent
import app.onboarding.NglExperiment
import app.resources.R.string as StringRes

class PageTurnModeFragment : PreferenceFragmentCompat() {
    private enum class PageTurnMode(val displayNameResId: Int) {
        Flip(StringRes.page_turn_mode_flip),
        Scroll(StringRes.page_turn_mode_scroll)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(context)
        val context = requireContext()
        val selected = if (NglExperiment.shouldStartInNgl()) PageTurnMode.Scroll else PageTurnMode.Flip
        var currentCheckedPreference: CheckBoxPreference? = null
        for (value in PageTurnMode.values()) {
            val thisApply = RadioButtonPreference(context)
            thisApply.setTitle(value.displayNameResId)
            thisApply.isChecked = (value == selected)
            if (thisApply.isChecked) {
                currentCheckedPreference = thisApply
            }
            // The listener also fires when the already-checked row is clicked again, so each click
            // saves the toggle and submits another event.
            thisApply.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Only one option stays checked: clear the previously checked one
                if (currentCheckedPreference != thisApply) {
                    currentCheckedPreference?.setChecked(false)
                    currentCheckedPreference = thisApply
                }
                // Scroll maps to true and Flip to false. That one boolean goes to saveNglToggle
                // and also chooses between toggle_on and toggle_off.
                val isNgl = value == PageTurnMode.Scroll
                NglExperiment.saveNglToggle(isNgl)
                val event = UsageEvent.create(
                        if (isNgl) UsageEvent.EventAction.toggle_on else UsageEvent.EventAction.toggle_off,
                        UsageEvent.EventCategory.general)
                // The event type marks this toggle as coming from the settings screen, and submit
                // is called with true.
                event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.ngl_opt_in_settings)
                event.submit(true)
                true
            }
            // The framework stores nothing for these rows, so the choice survives only through
            // saveNglToggle.
            thisApply.isPersistent = false
            screen.addPreference(thisApply)
        }
        preferenceScreen = screen
    }

    companion object {
        fun getSummaryRes() = getDefaultDisplayNameResId()

        fun getDefaultDisplayNameResId(): Int {
            val startInNgl = NglExperiment.shouldStartInNgl()
            val selected = if (startInNgl) PageTurnMode.Scroll else PageTurnMode.Flip
            return selected.displayNameResId
        }
    }
}

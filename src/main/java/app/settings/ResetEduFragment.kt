/*
 * Builds a debug screen of six rows, each clearing one stored "already seen" marker for an
 * education prompt or hint so that it shows again. Three handlers remove keys from
 * globalSharedPrefs, two reset flags through UserCommSeenStore, and the NGL handler goes through
 * NglExperiment. Four handlers confirm with a Snackbar, while the reader-view and paywall rows
 * clear silently. Every handler returns true to consume the click.
 */
package app.settings

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.onboarding.NglExperiment
import actions.UserCommSeenStore
import com.google.android.material.snackbar.Snackbar
import flipboard.service.globalSharedPrefs

class ResetEduFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val prefGroup = preferenceManager.createPreferenceScreen(context)

        // Each row is set up in apply and attached in also; the order of these blocks sets the
        // order on screen.
        Preference(context).apply {
            title = "Reset Reader View Edu state"

            // Each listener ignores whether the row is enabled or checked; a tap always performs
            // the reset.
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                clearReaderViewEdu(it)
            }
            isIconSpaceReserved = false
        }.also {
            prefGroup.addPreference(it)
        }

        Preference(context).apply {
            title = "Reset NGL Edu state"

            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                clearNglEdu(this@ResetEduFragment, it)
            }
            isIconSpaceReserved = false
        }.also {
            prefGroup.addPreference(it)
        }

        Preference(context).apply {
            title = "Reset Paywall Indicator hint state"

            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                clearPaywallHint(it)
            }
            isIconSpaceReserved = false
        }.also {
            prefGroup.addPreference(it)
        }

        Preference(context).apply {
            title = "Reset View History EDU"

            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                clearViewHistoryEdu(this@ResetEduFragment, it)
            }
            isIconSpaceReserved = false
        }.also {
            prefGroup.addPreference(it)
        }

        Preference(context).apply {
            title = "Reset Personalize EDU"

            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                clearPersonalizeEdu(this@ResetEduFragment, it)
            }
            isIconSpaceReserved = false
        }.also {
            prefGroup.addPreference(it)
        }

        Preference(context).apply {
            title = "Reset Search more Topics prompt"

            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                clearSearchTopicsPrompt(this@ResetEduFragment, it)
            }
            isIconSpaceReserved = false
        }.also {
            prefGroup.addPreference(it)
        }

        preferenceScreen = prefGroup
    }

    private fun clearReaderViewEdu(preference: Preference): Boolean {
        // Removing the key, rather than writing false, lets any reader fall back to its own
        // default.
        val prefs = globalSharedPrefs
        val editor = prefs.edit()
        editor.remove("reader_view_visited")
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next read already sees the removal.
        editor.apply()
        return true
    }

    private fun clearNglEdu(pref: ResetEduFragment, preference: Preference): Boolean {
        // Both the displayed-prompt flag and the saved toggle are reset, so the NGL state is
        // cleared on both counts.
        NglExperiment.setEduPromptDisplayed(false)
        NglExperiment.saveNglToggle(null)
        // The fragment's view can be null, for example after it is detached; the Snackbar is then
        // skipped but the reset has already happened.
        view?.let { view ->
            Snackbar.make(view, "NGL Edu state cleared!", Snackbar.LENGTH_SHORT).show()
        }
        return true
    }

    private fun clearPaywallHint(preference: Preference): Boolean {
        val prefs = globalSharedPrefs
        val editor = prefs.edit()
        // Removing this key brings the paywall hint back on its next automatic check.
        editor.remove("pref_key_auto_show_paywall_indicator_hint")
        editor.apply()
        return true
    }

    private fun clearViewHistoryEdu(pref: ResetEduFragment, preference: Preference): Boolean {
        val prefs = globalSharedPrefs
        val editor = prefs.edit()
        // Both view-history keys are removed in one editor, so a single apply writes them
        // together.
        editor.remove("view_history_edu_seen")
        editor.remove("view_history_home_edu_seen")
        editor.apply()
        view?.let { view ->
            Snackbar.make(view, "View History EDU state cleared!", Snackbar.LENGTH_SHORT).show()
        }
        return true
    }

    private fun clearPersonalizeEdu(pref: ResetEduFragment, preference: Preference): Boolean {
        // Passing false marks the user communication identified by this key as unseen again.
        UserCommSeenStore.setHasSeenUserComm("personalize_for_you", false)
        view?.let { view ->
            Snackbar.make(view, "Personalize EDU state cleared!", Snackbar.LENGTH_SHORT).show()
        }
        return true
    }

    private fun clearSearchTopicsPrompt(pref: ResetEduFragment, preference: Preference): Boolean {
        // Same reset path as the personalize row, applied to the search-topics tooltip key.
        UserCommSeenStore.setHasSeenUserComm("search_more_topics_tooltip", false)
        view?.let { view ->
            Snackbar.make(view, "Search more topics prompt state cleared", Snackbar.LENGTH_SHORT).show()
        }
        return true
    }
}

/*
 * Builds a debug settings screen with a Flint category and a GAM category, backed by the shared
 * preferences file named "flipboard_settings". Each text-override row shows the current override
 * as its summary, or "(No override)" when none is set. On click, the row opens a dialog from
 * FlintOverrideSettings or AdDebugOverrides. That dialog's callback recomputes the summary, so the
 * row shows the new value once the dialog is done. Of the two GAM checkboxes, the direct-request
 * one stores its state under its key. The debug-menu one is not persisted and reports each change
 * through AppRelauncher.showErrorDialog.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.service.AdDebugOverrides
import flipboard.service.FlintOverrideSettings

class FlintFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any row is created, so the keyed checkbox below reads and writes this file
        // rather than the default preferences file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val prefs = preferenceManager.createPreferenceScreen(context)
        addFlintCategory(prefs)
        addGamCategory(prefs)
        preferenceScreen = prefs
    }

    private fun adOverrideSummary(): String {
        // A null override falls back to the placeholder text; the same fallback is used by all
        // four summary helpers.
        return FlintOverrideSettings.adOverride ?: "(No override)"
    }

    private fun onAdOverrideClick(item: Preference, clicked: Preference): Boolean {
        FlintOverrideSettings
            .showAdOverrideDialog(item.context) { item.summary = adOverrideSummary() }
        // Returning true consumes the click.
        return true
    }

    private fun orderOverrideSummary(): String {
        return FlintOverrideSettings.orderOverride ?: "(No override)"
    }

    private fun onOrderOverrideClick(item: Preference, clicked: Preference): Boolean {
        FlintOverrideSettings
            .showOrderOverrideDialog(item.context) { item.summary = orderOverrideSummary() }
        return true
    }

    private fun addFlintCategory(prefs: PreferenceScreen) {
        val cat = PreferenceCategory(context)
        cat.title = "Flint"
        cat.isIconSpaceReserved = false
        // The category is attached to the screen before rows are added to it, since a group needs
        // a preference manager before it can take children.
        prefs.addPreference(cat)
        val adOverride = Preference(context)
        adOverride.title = "Ad override"
        adOverride.summary = adOverrideSummary()
        // The listener passes the row itself along, so the handler can update that row's summary
        // later from the dialog callback.
        adOverride.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
            onAdOverrideClick(adOverride, preference)
        }
        adOverride.isIconSpaceReserved = false
        cat.addPreference(adOverride)
        val orderOverride = Preference(context)
        orderOverride.title = "Order override"
        orderOverride.summary = orderOverrideSummary()
        orderOverride.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
            onOrderOverrideClick(orderOverride, preference)
        }
        orderOverride.isIconSpaceReserved = false
        cat.addPreference(orderOverride)
    }

    private fun onGamDebugToggled(
        item: CheckBoxPreference,
        clicked: Preference,
        value: Any?
    ): Boolean {
        // Only a Boolean true reads as "enabled"; any other value, including null, reads as
        // "disabled".
        AppRelauncher.showErrorDialog(
            item.context,
            "GAM debug menu " + if (value == true) "enabled" else "disabled"
        )
        // Returning true accepts the change, so the checkbox flips.
        return true
    }

    private fun gamAdUnitSummary(): String {
        return AdDebugOverrides.getGamUnitIdOverride() ?: "(No override)"
    }

    private fun onGamAdUnitClick(item: Preference, clicked: Preference): Boolean {
        AdDebugOverrides.showUnitIdOverrideDialog(item.context) { item.summary = gamAdUnitSummary() }
        return true
    }

    private fun preRollSummary(): String {
        return AdDebugOverrides.getPrerollAdUnitIdOverride() ?: "(No override)"
    }

    private fun onPreRollOverrideClick(item: Preference, preference: Preference): Boolean {
        AdDebugOverrides.showPrerollAdOverrideDialog(item.context) {
            item.summary = preRollSummary()
        }
        return true
    }

    private fun addGamCategory(prefs: PreferenceScreen) {
        val cat = PreferenceCategory(context)
        cat.title = "GAM"
        cat.isIconSpaceReserved = false
        // Attached before its rows for the same reason as the Flint category.
        prefs.addPreference(cat)

        val enableDirectRequest = CheckBoxPreference(context)
        enableDirectRequest.key = "pref_key_enable_dfp_direct_request"
        enableDirectRequest.title = "Enable GAM direct request"
        // The default applies when the key is absent from the file, so the box starts unchecked
        // until it is toggled.
        enableDirectRequest.setDefaultValue(false)
        enableDirectRequest.isIconSpaceReserved = false
        cat.addPreference(enableDirectRequest)

        val enableDebugMenu = CheckBoxPreference(context)
        enableDebugMenu.key = "pref_key_enable_dfp_debug_menu_in_toolbar"
        enableDebugMenu.title = "Enable GAM debug menu in Toolbar overflow"
        // Without persistence the row never writes its key, and its state is not kept between
        // screens.
        enableDebugMenu.isPersistent = false
        enableDebugMenu.setDefaultValue(false)
        enableDebugMenu.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, value ->
            onGamDebugToggled(enableDebugMenu, preference, value)
        }
        enableDebugMenu.isIconSpaceReserved = false
        cat.addPreference(enableDebugMenu)

        val unitOverride = Preference(context)
        unitOverride.title = "GAM Ad Unit ID Override"
        // Summary is read once here; later changes made outside the dialog callback won't show
        // until the screen is rebuilt.
        unitOverride.summary = gamAdUnitSummary()
        unitOverride.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
            onGamAdUnitClick(unitOverride, preference)
        }
        unitOverride.isIconSpaceReserved = false
        cat.addPreference(unitOverride)

        val preRollOverride = Preference(context)
        preRollOverride.title = "Pre-roll Ad Unit ID Override"
        preRollOverride.summary = preRollSummary()
        preRollOverride.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
            onPreRollOverrideClick(preRollOverride, preference)
        }
        preRollOverride.isIconSpaceReserved = false
        cat.addPreference(preRollOverride)
    }
}

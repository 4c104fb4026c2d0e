/*
 * Builds a debug screen of ad settings in code: a master enable-ads switch, then four categories
 * that are each disabled while that switch is off. Keyed list and checkbox preferences save their
 * own values into the named settings file. The click-only rows hold no value; they open dialogs
 * from FlintOverrideSettings or AdDebugOverrides, then re-read the override so the row's summary
 * shows the new value or "(No override)". Some changes end in AppRelauncher's dialog offering to
 * close and relaunch the app, and the companion keeps the last ad report URL in the global shared
 * preferences.
 */
package app.settings

import android.os.Bundle
import android.widget.Toast
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.common.ViewUtils
import flipboard.service.AdDebugOverrides
import flipboard.service.ConfigManager
import flipboard.service.FlintOverrideSettings
import flipboard.service.GlobalPrefs

class AdsDebugSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Handlers live in the companion and receive the preference they act on, so they touch no
     * fragment state; each listener built below passes its own preference as the first argument.
     */
    companion object {
        /**
         * Falls back to the literal "(No override)" when no override is stored, so a summary is
         * never blank; the other get...Override functions follow the same pattern with their own
         * source.
         */
        @JvmStatic
        fun getAdOverride(): String = FlintOverrideSettings.getAdOverride() ?: "(No override)"

        @JvmStatic
        fun getOrderOverride(): String = FlintOverrideSettings.getOrderOverride() ?: "(No override)"

        /**
         * Returning true marks the click as handled; the summary changes only when the dialog
         * invokes its callback, and then by re-reading the override, not by taking a value from
         * the dialog.
         */
        private fun onAdOverrideClick(preference: Preference, v: Preference?): Boolean {
            FlintOverrideSettings.showAdOverrideDialog(preference.context) {
                preference.summary = getAdOverride()
            }
            return true
        }

        private fun onOrderOverrideClick(preference: Preference, v: Preference?): Boolean {
            FlintOverrideSettings.showOrderOverrideDialog(preference.context) {
                preference.summary = getOrderOverride()
            }
            return true
        }

        /**
         * Same pattern as the Flint handlers above, but both the dialog and the summary's source
         * are AdDebugOverrides.
         */
        private fun onGamAdUnitOverrideClick(preference: Preference, v: Preference?): Boolean {
            AdDebugOverrides.showUnitIdOverrideDialog(preference.context) {
                preference.summary = getGamAdUnitOverride()
            }
            return true
        }

        @JvmStatic
        fun getGamAdUnitOverride(): String = AdDebugOverrides.getGamUnitIdOverride() ?: "(No override)"

        @JvmStatic
        fun getPreRollOverride(): String = AdDebugOverrides.getPreRollOverride() ?: "(No override)"

        private fun onPreRollOverrideClick(preference: Preference, v: Preference?): Boolean {
            AdDebugOverrides.showPrerollAdOverrideDialog(preference.context) {
                preference.summary = getPreRollOverride()
            }
            return true
        }

        @JvmStatic
        fun getFlcpmOverride(): String = AdDebugOverrides.getFlcpmOverride() ?: "(No override)"

        private fun onFlcpmOverrideClick(preference: Preference, v: Preference?): Boolean {
            AdDebugOverrides.showFlcpmOverrideDialog(preference.context) {
                preference.summary = getFlcpmOverride()
            }
            return true
        }

        /**
         * The checkbox has a key and this returns true, so the new value is saved; newValue is
         * compared to true, so a null or non-Boolean value reads as "disabled" in the dialog
         * title.
         */
        private fun onAmazonTestModeChanged(preference: CheckBoxPreference, v: Preference?, newValue: Any?): Boolean {
            AppRelauncher.showErrorDialog(preference.context, "Test mode ${if (newValue == true) "enabled" else "disabled"}")
            return true
        }

        /**
         * The checkbox this serves is not persistent, so accepting the change here only updates
         * its shown check state; the dialog text follows newValue the same way as above.
         */
        private fun onGamDebugMenuChanged(preference: CheckBoxPreference, v: Preference?, newValue: Any?): Boolean {
            AppRelauncher.showErrorDialog(preference.context, "GAM debug menu ${if (newValue == true) "enabled" else "disabled"}")
            return true
        }

        /**
         * The summary is refreshed from resolveBaseUrl rather than from a stored override, so it
         * shows the URL in effect; the relaunch dialog follows in the same callback.
         */
        private fun onFlintBaseUrlClick(preference: Preference, v: Preference?): Boolean {
            FlintOverrideSettings.showBaseUrlDialog(preference.context) {
                preference.summary = FlintOverrideSettings.resolveBaseUrl()
                AppRelauncher.showErrorDialog(preference.context, "Flint base URL changed")
            }
            return true
        }

        /**
         * Reads lastAdReportUrl at click time, so it copies the current stored URL even though the
         * row's summary was fixed when the screen was built; with nothing stored it copies an
         * empty string and still shows the toast.
         */
        private fun onCopyAdReportClick(preference: Preference, v: Preference?): Boolean {
            ViewUtils.copyToClipboard(preference.context, lastAdReportUrl)
            Toast.makeText(preference.context, "Copied!", Toast.LENGTH_LONG).show()
            return true
        }

        /** Where the last ad report went; callers write it through STORE.update(url). */
        val STORE get() = this
        /**
         * Writes through the lastAdReportUrl setter below.
         */
        fun update(url: String) { lastAdReportUrl = url }

        /**
         * Kept in the global shared preferences, not in the file this fragment's preferences use;
         * a missing key reads as an empty string, and apply() makes the value visible to later
         * reads at once while writing to disk in the background.
         */
        var lastAdReportUrl: String
            get() = GlobalPrefs.getGlobalSharedPrefs().getString("last_ad_report_url", "") ?: ""
            set(value) {
                GlobalPrefs.getGlobalSharedPrefs().edit().putString("last_ad_report_url", value).apply()
            }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any keyed preference is created, so their values and defaults go to this
        // named file instead of the default shared preferences.
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val preferenceScreen = preferenceManager.createPreferenceScreen(requireContext())

        val enableAds = SwitchPreferenceCompat(requireContext()).apply {
            // Each category below names this key as its dependency, so turning the switch off
            // disables whole sections at once.
            key = "pref_key_enable_ads"
            title = "Enable ads"
            summary = "(currently only applies to Flipping UI)"
            setDefaultValue(true)
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(enableAds)

        // Assigned before the sections are built, because each category's dependency is resolved
        // by looking the key up in the preference manager's current screen, which must already
        // hold the enable-ads switch.
        this.preferenceScreen = preferenceScreen

        addGeneralSection(preferenceScreen)
        addFlintSection(preferenceScreen)
        addGamSection(preferenceScreen)
        addAmazonSection(preferenceScreen)
    }

    private fun addGeneralSection(preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(requireContext()).apply {
            title = "General"
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(category)
        // Set only after the category is on the screen, when the key can be found in its
        // hierarchy.
        category.dependency = "pref_key_enable_ads"

        CheckBoxPreference(requireContext()).apply {
            key = "pref_key_enable_ad_fetch_toast"
            title = "Enable ad fetch toast"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }.let(category::addPreference)

        ListPreference(requireContext()).apply {
            key = "pref_key_ad_prep_override_flipping"
            title = "Ad Prep Override (Flipping)"
            // SimpleSummaryProvider shows the chosen entry's text as the summary, so the
            // no-override choice also displays the config default.
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Ad Prep Override (Flipping)"
            // The first entry pairs with the value "-1", meaning no override, and embeds the
            // config default; with adPrep 3 the list reads "(No override, default: 3)" followed by
            // 0 to 9.
            entries = arrayOf("(No override, default: ${ConfigManager.getConfig().adPrep})", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
            entryValues = arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }.let(category::addPreference)

        ListPreference(requireContext()).apply {
            key = "pref_key_ad_prep_override_ngl"
            title = "Ad Prep Override (NGL)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Ad Prep Override (NGL)"
            entries = arrayOf("(No override, default: ${ConfigManager.getConfig().adPrepNGL})", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
            entryValues = arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }.let(category::addPreference)

        ListPreference(requireContext()).apply {
            key = "pref_key_ad_insertion_range_override_flipping"
            title = "Ad Insertion Range Override (Flipping)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Ad Insertion Range Override (Flipping)"
            // The shown default is clamped with coerceAtLeast(1), so a config range of 0 or below
            // is displayed as "default: 1"; only the label changes, and the stored value stays
            // "-1".
            entries = arrayOf(
                "(No override, default: ${ConfigManager.getConfig().adInsertionRange.coerceAtLeast(1)})",
                "1", "2", "3", "4", "5",
            )
            entryValues = arrayOf("-1", "1", "2", "3", "4", "5")
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }.let(category::addPreference)

        ListPreference(requireContext()).apply {
            key = "pref_key_ad_insertion_range_override_ngl"
            title = "Ad Insertion Range Override (NGL)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Ad Insertion Range Override (NGL)"
            // Same clamp and "-1" pairing as the Flipping range list above.
            entries = arrayOf(
                "(No override, default: ${ConfigManager.getConfig().adInsertionRangeNGL.coerceAtLeast(1)})",
                "1", "2", "3", "4", "5",
            )
            entryValues = arrayOf("-1", "1", "2", "3", "4", "5")
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }.let(category::addPreference)

        Preference(requireContext()).apply {
            title = "Copy the last ad report's S3 url"
            // Read once when the screen is built; a URL written later appears only after the
            // screen is rebuilt, although a click always copies the latest value.
            summary = lastAdReportUrl
            isIconSpaceReserved = false
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                onCopyAdReportClick(this, it)
            }
        }.let(category::addPreference)
    }

    private fun addGamSection(preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(requireContext()).apply {
            title = "GAM"
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(category)
        category.dependency = "pref_key_enable_ads"

        CheckBoxPreference(requireContext()).apply {
            key = "pref_key_enable_dfp_direct_request"
            title = "Enable GAM direct request"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }.let(category::addPreference)

        CheckBoxPreference(requireContext()).apply {
            key = "pref_key_enable_dfp_debug_menu_in_toolbar"
            title = "Enable GAM debug menu in Toolbar overflow"
            // Not persistent: the check state is never written to the settings file and, with the
            // false default, starts unchecked each time the screen is built.
            isPersistent = false
            setDefaultValue(false)
            onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    onGamDebugMenuChanged(this, preference, newValue)
                }
            isIconSpaceReserved = false
        }.let(category::addPreference)

        Preference(requireContext()).apply {
            title = "GAM Ad Unit ID Override"
            // Read once here; afterwards only the dialog callback in the click handler refreshes
            // it.
            summary = getGamAdUnitOverride()
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                onGamAdUnitOverrideClick(this, it)
            }
            isIconSpaceReserved = false
        }.let(category::addPreference)

        Preference(requireContext()).apply {
            title = "Pre-roll Ad Unit ID Override"
            summary = getPreRollOverride()
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                onPreRollOverrideClick(this, it)
            }
            isIconSpaceReserved = false
        }.let(category::addPreference)

        Preference(requireContext()).apply {
            title = "FLCPM Override"
            summary = getFlcpmOverride()
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                onFlcpmOverrideClick(this, it)
            }
            isIconSpaceReserved = false
        }.let(category::addPreference)
    }

    private fun addAmazonSection(preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(requireContext()).apply {
            title = "Amazon"
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(category)
        category.dependency = "pref_key_enable_ads"

        CheckBoxPreference(requireContext()).apply {
            key = "pref_key_enable_amazon_aps_test_mode"
            title = "Enable Amazon ads test mode"
            setDefaultValue(false)
            onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    onAmazonTestModeChanged(this, preference, newValue)
                }
            isIconSpaceReserved = false
        }.let(category::addPreference)
    }

    private fun addFlintSection(preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(requireContext()).apply {
            title = "Flint"
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(category)
        category.dependency = "pref_key_enable_ads"

        Preference(requireContext()).apply {
            title = "Flint base URL"
            summary = FlintOverrideSettings.resolveBaseUrl()
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                onFlintBaseUrlClick(this, it)
            }
            isIconSpaceReserved = false
        }.let(category::addPreference)

        Preference(requireContext()).apply {
            title = "Ad override"
            summary = getAdOverride()
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                onAdOverrideClick(this, it)
            }
            isIconSpaceReserved = false
        }.let(category::addPreference)

        Preference(requireContext()).apply {
            title = "Order override"
            summary = getOrderOverride()
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                onOrderOverrideClick(this, it)
            }
            isIconSpaceReserved = false
        }.let(category::addPreference)

        ListPreference(requireContext()).apply {
            key = "pref_key_persistent_video_ad_frequency_cap_override"
            title = "Persistent Video Ad Frequency Cap Override"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Persistent Video Ad Frequency Cap Override"
            // Values are seconds: "0" turns the cap off and "-1" leaves
            // showPersistentVideoTimeoutSeconds from the config in force, shown in the first
            // entry.
            entries = arrayOf("(No override, default: ${ConfigManager.getConfig().showPersistentVideoTimeoutSeconds}s)", "Disable frequency cap", "30 seconds", "1 minute (60s)", "5 minutes (300s)", "1 hour (3600s)")
            entryValues = arrayOf("-1", "0", "30", "60", "300", "3600")
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }.let(category::addPreference)
    }
}

/*
 * Builds an internal developer settings screen from code rather than XML, one preference category
 * per section, and sets it as this fragment's preference screen. onCreatePreferences calls each
 * add*Settings builder in a fixed order, and that order is the on-screen category order. Keyed
 * switches, checkboxes and lists persist on their own; click and change listeners instead call the
 * app's managers and pickers. Many of those listeners then show AppRelauncher's dialog after a
 * change. The Jira lookup flow runs network calls in a coroutine scope tied to the fragment's view
 * lifecycle and reports results through toasts and a progress dialog.
 */
package app.settings

import actions.setUpperTitle
import analytics.LocaleManager
import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.resources.R.id as IdRes
import app.resources.R.layout as LayoutRes
import app.resources.R.string as StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dialogs.ProgressDialog
import flipboard.activities.GenericFragmentActivity
import flipboard.app.ConsentManager
import flipboard.app.TabletFeatureFlags
import flipboard.gui.section.GroupFactory
import flipboard.gui.section.SectionNavigator
import flipboard.service.FlapBaseUrlOverrides
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InternalToolsFragment : PreferenceFragmentCompat() {
    companion object {
        /**
         * Reads the flag from the global shared preferences under the same key the tracing switch
         * below uses, returning false when the key is absent.
         */
        fun isServerTracingForced(): Boolean {
            return GlobalPrefs.getGlobalSharedPrefs().getBoolean("force_enable_server_tracing", false)
        }

        /**
         * Returns the explicit override when one is set; when it is null, falls back to the system
         * locale with a note, e.g. "en_US (following system locale)".
         */
        private fun getCurrentLocaleSummary(): String {
            return LocaleManager.localeOverride
                ?: "${LocaleManager.systemLocale} (following system locale)"
        }
    }

    /**
     * Parent job for every coroutine this fragment launches, so they can all be cancelled together
     * in onDestroyView.
     */
    private val job = Job()
    /**
     * Main is the default dispatcher, so launches without an explicit dispatcher run on the UI
     * thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must be set before any keyed preference is attached, so that the switches, checkboxes
        // and lists below read and write the "flipboard_settings" file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val screen = preferenceManager.createPreferenceScreen(requireContext())

        addServerSettings(screen)
        addLocalizationSettings(screen)
        addGeneralSettings(screen)
        addFeedsSettings(screen)
        // Consent is added before GDPR, so the Consent category appears above the GDPR category
        // even though its builder is defined later.
        addConsentSettings(screen)
        addGdprSettings(screen)
        preferenceScreen = screen
    }

    override fun onDestroyView() {
        // cancelChildren stops the running lookups but leaves the job active, so the scope stays
        // usable if the view is created again while the fragment lives on.
        job.cancelChildren()
        super.onDestroyView()
    }

    private fun addServerSettings(screen: PreferenceScreen) {
        val category = PreferenceCategory(requireContext())
        category.title = "Server"
        category.isIconSpaceReserved = false
        screen.addPreference(category)

        val urlPref = Preference(requireContext())
        urlPref.title = "Flap base URL"
        urlPref.summary = FlapBaseUrlOverrides.getBaseUrl()
        urlPref.setOnPreferenceClickListener {
            // The callback runs after the dialog finishes: it refreshes the summary from the
            // current base URL, then shows AppRelauncher's dialog.
            FlapBaseUrlOverrides.showBaseUrlOverrideDialog(urlPref.context) {
                urlPref.summary = FlapBaseUrlOverrides.getBaseUrl()
                AppRelauncher.showErrorDialog(urlPref.context, "Flap base URL changed")
            }
            true
        }
        urlPref.isIconSpaceReserved = false
        category.addPreference(urlPref)

        val tracingPref = SwitchPreferenceCompat(requireContext())
        // No click handler is needed; the switch persists its value under this key, which
        // isServerTracingForced reads.
        tracingPref.key = "force_enable_server_tracing"
        tracingPref.title = "Force enable server tracing"
        tracingPref.setDefaultValue(false)
        tracingPref.isIconSpaceReserved = false
        category.addPreference(tracingPref)

        val networkLogsPref = Preference(requireContext())
        networkLogsPref.title = "Request Logs"
        networkLogsPref.setOnPreferenceClickListener {
            // Passes the title, the fixed value 3 and a "settings" tag to
            // GenericFragmentActivity's intent factory.
            startActivity(GenericFragmentActivity.createIntent(networkLogsPref.context, "Request Logs", 3, "settings"))
            true
        }
        networkLogsPref.isIconSpaceReserved = false
        category.addPreference(networkLogsPref)
    }

    private fun addLocalizationSettings(screen: PreferenceScreen) {
        val category = PreferenceCategory(requireContext())
        category.title = "Localization"
        category.isIconSpaceReserved = false
        screen.addPreference(category)

        val locale = Preference(requireContext())
        locale.title = "Locale Override"
        locale.summary = getCurrentLocaleSummary()
        locale.setOnPreferenceClickListener {
            // Captured before the picker opens, so the relaunch dialog appears only if the picked
            // locale differs; the summary is refreshed either way.
            val oldLocale = LocaleManager.currentLocale
            LocaleManager.showLocalePicker(locale.context) {
                locale.summary = getCurrentLocaleSummary()
                if (LocaleManager.currentLocale != oldLocale) {
                    AppRelauncher.showErrorDialog(locale.context, "Locale changed")
                }
            }
            true
        }
        locale.isIconSpaceReserved = false
        category.addPreference(locale)
    }

    private fun addGeneralSettings(screen: PreferenceScreen) {
        val category = PreferenceCategory(requireContext())
        category.title = "General"
        category.isIconSpaceReserved = false
        screen.addPreference(category)

        val appModeOverridePref = ListPreference(requireContext())
        appModeOverridePref.key = "pref_app_mode_override"
        appModeOverridePref.title = "Application Mode Override"
        appModeOverridePref.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
        appModeOverridePref.dialogTitle = "Application Mode Override"
        // The same strings serve as labels and stored values, so the saved preference is the label
        // text itself, e.g. "Tablet".
        val entries = arrayOf("(Auto-detect)", "Phone", "Tablet")
        appModeOverridePref.entries = entries
        appModeOverridePref.setEntryValues(entries)
        appModeOverridePref.setDefaultValue("(Auto-detect)")
        // The change listener runs before the new value is saved, so the stored string read here
        // is still the old one; returning true lets the change persist.
        appModeOverridePref.setOnPreferenceChangeListener { _, newValue ->
            val currentValue = GlobalPrefs.getGlobalSharedPrefs().getString("pref_app_mode_override", null)
            if (newValue != currentValue) {
                AppRelauncher.showErrorDialog(appModeOverridePref.context, "Application Mode Changed")
            }
            true
        }
        appModeOverridePref.isIconSpaceReserved = false
        category.addPreference(appModeOverridePref)

        val crash = Preference(requireContext())
        crash.title = "Test crash"
        crash.summary = "Throws an exception, crashing the app"
        crash.setOnPreferenceClickListener {
            // Throws from inside the click listener, so the exception propagates out of the UI
            // callback unhandled.
            throw RuntimeException("Test crash")
        }
        crash.isIconSpaceReserved = false
        category.addPreference(crash)

        val showLocalTopicsDialogPref = SwitchPreferenceCompat(requireContext())
        showLocalTopicsDialogPref.key = "pref_key_should_show_location_dialog"
        showLocalTopicsDialogPref.title = "Show local topics dialog"
        showLocalTopicsDialogPref.summary = "on cold app launch"
        // Both arguments are ignored: any toggle triggers the dialog, and returning true accepts
        // the new value.
        showLocalTopicsDialogPref.setOnPreferenceChangeListener { _, _ ->
            AppRelauncher.showErrorDialog(showLocalTopicsDialogPref.context, "Should show local topics dialog changed")
            true
        }
        showLocalTopicsDialogPref.isIconSpaceReserved = false
        category.addPreference(showLocalTopicsDialogPref)

        val dialog = Preference(requireContext())
        dialog.title = "Dialog Viewer"
        // No click listener; tapping navigates through the preference's fragment class name.
        dialog.fragment = DialogTestFragment::class.java.name
        dialog.isIconSpaceReserved = false
        category.addPreference(dialog)

        val jiraSelectSection = Preference(requireContext())
        jiraSelectSection.title = "Jira Selected Section attachment viewer"
        jiraSelectSection.setOnPreferenceClickListener {
            // Prefills the input with the last number submitted through openJiraSectionByNumber.
            val previousJiraNumber = GlobalPrefs.getGlobalSharedPrefs().getString("pref_default_jira_number", "")
            val inflated = View.inflate(jiraSelectSection.context, LayoutRes.jiraNumberDialog, null)
            val editText = inflated.findViewById<EditText>(IdRes.jiraNumberInput).apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                setText(previousJiraNumber)
            }
            // Soft input mode is set on the created dialog before show() so the keyboard opens
            // with it; focus is requested after show. Open and Open in HomeCarousel differ only in
            // the normalSectionNavigation flag.
            MaterialAlertDialogBuilder(jiraSelectSection.context).setUpperTitle("Enter Jira number")
                .setView(inflated)
                .setPositiveButton("Open") { _, _ ->
                    openJiraSectionByNumber(editText.text.toString().trim(), normalSectionNavigation = false)
                }
                .setNeutralButton("Open in HomeCarousel") { _, _ ->
                    openJiraSectionByNumber(editText.text.toString().trim(), normalSectionNavigation = true)
                }
                .setNegativeButton(StringRes.cancel, null)
                .create()
                .apply { window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) }
                .show()
                .also { editText.requestFocus() }
            true
        }
        jiraSelectSection.isIconSpaceReserved = false
        category.addPreference(jiraSelectSection)
    }

    private fun addFeedsSettings(screen: PreferenceScreen) {
        val category = PreferenceCategory(requireContext())
        category.title = "Feeds"
        category.isIconSpaceReserved = false
        screen.addPreference(category)

        val templatePref = Preference(requireContext())
        templatePref.title = "Force section template (temporarily)"
        templatePref.summary = GroupFactory.getForcedTemplate()?.name ?: "(Not forced)"
        templatePref.setOnPreferenceClickListener {
            // The picker passes back the selected template name, which becomes the summary
            // directly.
            GroupFactory.showTemplatePicker(templatePref.context) { selected ->
                templatePref.summary = selected
            }
            true
        }
        templatePref.isIconSpaceReserved = false
        category.addPreference(templatePref)
    }

    private fun addGdprSettings(screen: PreferenceScreen) {
        val category = PreferenceCategory(requireContext())
        category.title = "GDPR Consent"
        category.isIconSpaceReserved = false
        screen.addPreference(category)

        val gdprOverrideFlagPref = ListPreference(requireContext())
        gdprOverrideFlagPref.key = "pref_key_override_enable_gdpr_consent"
        gdprOverrideFlagPref.title = "Override enable GDPR consent"
        gdprOverrideFlagPref.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
        gdprOverrideFlagPref.dialogTitle = "Override enable GDPR consent"
        val values = TabletFeatureFlags.GdprOverride.values()
        gdprOverrideFlagPref.entries = values.map { it.displayName }.toTypedArray()
        // Stored values are enum ordinals as strings, e.g. "0" for the first constant, so
        // reordering GdprOverride's constants changes what existing stored values mean.
        gdprOverrideFlagPref.entryValues = values.map { it.ordinal.toString() }.toTypedArray()
        // The default is NO_OVERRIDE's ordinal string, matching the format of the entry values.
        gdprOverrideFlagPref.setDefaultValue(TabletFeatureFlags.GdprOverride.NO_OVERRIDE.ordinal.toString())
        gdprOverrideFlagPref.isIconSpaceReserved = false
        category.addPreference(gdprOverrideFlagPref)

        val gdprStagingPref = CheckBoxPreference(requireContext())
        gdprStagingPref.key = "pref_key_use_gdpr_staging_environment"
        gdprStagingPref.title = "Use Staging Environment"
        gdprStagingPref.setDefaultValue(false)
        gdprStagingPref.isIconSpaceReserved = false
        category.addPreference(gdprStagingPref)

        val clearGdprData = Preference(requireContext())
        clearGdprData.title = "Clear all GDPR consent data"
        clearGdprData.setOnPreferenceClickListener {
            // Clears consent state through TabletFeatureFlags, then shows AppRelauncher's dialog.
            TabletFeatureFlags.clearConsentPreferences(clearGdprData.context)
            AppRelauncher.showErrorDialog(clearGdprData.context, "Consent data cleared")
            true
        }
        clearGdprData.isIconSpaceReserved = false
        category.addPreference(clearGdprData)
    }

    private fun addConsentSettings(screen: PreferenceScreen) {
        val category = PreferenceCategory(requireContext())
        category.title = "Consent"
        category.isIconSpaceReserved = false
        screen.addPreference(category)

        val ccpaOverrideFlagPref = ListPreference(requireContext())
        ccpaOverrideFlagPref.key = "pref_key_override_enable_ccpa_consent"
        ccpaOverrideFlagPref.title = "Override enable CCPA consent"
        ccpaOverrideFlagPref.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
        ccpaOverrideFlagPref.dialogTitle = "Override enable CCPA consent"
        val values = ConsentManager.CcpaOverride.values()
        ccpaOverrideFlagPref.entries = values.map { it.displayName }.toTypedArray()
        // Same ordinal-string scheme as the GDPR list, so CcpaOverride's constant order must stay
        // stable for stored values to keep their meaning.
        ccpaOverrideFlagPref.entryValues = values.map { it.ordinal.toString() }.toTypedArray()
        ccpaOverrideFlagPref.setDefaultValue(ConsentManager.CcpaOverride.NO_OVERRIDE.ordinal.toString())
        ccpaOverrideFlagPref.isIconSpaceReserved = false
        category.addPreference(ccpaOverrideFlagPref)

        val consentStagingPref = CheckBoxPreference(requireContext())
        consentStagingPref.key = "pref_key_use_consent_staging_environment"
        consentStagingPref.title = "Use Staging Environment"
        consentStagingPref.setDefaultValue(false)
        consentStagingPref.isIconSpaceReserved = false
        category.addPreference(consentStagingPref)

        val clearCcpaData = Preference(requireContext())
        clearCcpaData.title = "Clear all consent data"
        clearCcpaData.setOnPreferenceClickListener {
            // Clears consent state through ConsentManager, then shows AppRelauncher's dialog.
            ConsentManager.clearConsentPrefs(clearCcpaData.context)
            AppRelauncher.showErrorDialog(clearCcpaData.context, "Consent data cleared")
            true
        }
        clearCcpaData.isIconSpaceReserved = false
        category.addPreference(clearCcpaData)
    }

    /**
     * Shows a progress dialog, then looks up the Jira issue off the main thread and opens the
     * section attached to it. Every exit path dismisses the dialog, either here or in
     * tryOpenDebugSectionWithJsonUrl.
     */
    private fun openJiraSectionByNumber(jiraNumber: String, normalSectionNavigation: Boolean) {
        val progressDialog = ProgressDialog(requireActivity(), "Just wait \u23f3")
        progressDialog.show()
        // The number is saved before the lookup starts, so the dialog prefills it next time even
        // if the lookup fails.
        val sharedPref = GlobalPrefs.getGlobalSharedPrefs().edit()
        sharedPref.putString("pref_default_jira_number", jiraNumber)
        sharedPref.apply()

        scope.launch(Dispatchers.IO) { // IO dispatcher for input/output tasks (disk or network I/O, etc.)
            try {
                val jiraService = FlipboardManager.instance.pushManager.client
                val jiraIssue = jiraService.getIssue(jiraNumber)
                // Only an attachment named exactly "selectedSection.json" is used; a null
                // attachment list or no match leaves jsonFileUrl null.
                val jsonFileUrl = jiraIssue.fields.attachments?.find { it.filename == "selectedSection.json" }?.jsonUrl
                if (jsonFileUrl != null) {
                    // On this path the helper owns the dialog and any error toast, so the launch
                    // returns right away to skip the error handling below.
                    tryOpenDebugSectionWithJsonUrl(jsonFileUrl, jiraNumber, progressDialog, normalSectionNavigation)
                    return@launch
                }
                showToastOnMainThread("Error retrieving selected section from given issue")
                progressDialog.dismiss()
            } catch (e: Throwable) {
                // UI related work should be done on the main dispatcher. The dialog is dismissed
                // there even when the lookup was cancelled, and only while it is still added: a
                // dialog fragment already detached (activity recreated) throws on dismiss().
                withContext(NonCancellable + Dispatchers.Main) {
                    if (progressDialog.isAdded) progressDialog.dismissAllowingStateLoss()
                }
                showToastOnMainThread(e.message)
            }
        }
    }

    /**
     * Toasts must be shown on the main thread; requireContext throws if the fragment is no longer
     * attached by the time this runs.
     */
    private suspend fun showToastOnMainThread(text: String?) {
        withContext(Dispatchers.Main) {
            Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs in the caller's coroutine context, which is Dispatchers.IO from
     * openJiraSectionByNumber. Only the toast switches to Main.
     */
    private suspend fun tryOpenDebugSectionWithJsonUrl(
        jsonUrl: String,
        jiraNumber: String,
        dialogToDismiss: ProgressDialog,
        normalSectionNavigation: Boolean
    ) {
        // The try is an expression: success returns early, so errorMessage holds the caught
        // exception's message, which may be null.
        val errorMessage = try {
            val sectionWithItems = FlipboardManager.instance.pushManager.client.getSectionWithItems(jsonUrl)

            // The identifier is synthetic and built from the issue number; for example, jiraNumber
            // "1234" gives "flipboard/synthetic/debug_section_1234".
            val tocSection = SectionNavigator.create(
                identifier = "flipboard/synthetic/debug_section_$jiraNumber",
                feedType = sectionWithItems.tocSection.feedType,
                title = sectionWithItems.tocSection.title ?: "This section didn't have a title",
                sidebar = sectionWithItems.sidebar,
                items = sectionWithItems.items
            )
            tocSection.open(requireContext(), "internalToolsFragment") {
                // true comes from the "Open in HomeCarousel" button and false from "Open", and it
                // is passed on as the mock_home_carousel extra.
                putExtra("mock_home_carousel", normalSectionNavigation)
            }
            dialogToDismiss.dismiss()
            return
        } catch (e: Throwable) {
            e.message
        }
        showToastOnMainThread(errorMessage)
        // Reached only on failure, after the toast for the caught exception's message has been
        // shown.
        dialogToDismiss.dismiss()
    }
}

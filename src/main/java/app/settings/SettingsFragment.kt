/*
 * Builds the app's main settings screen in code. onCreatePreferences creates a screen and fills it
 * one section at a time in a fixed order. Each section adds a category and then rows whose
 * presence depends on account state, build and device flags, consent rules or config. A row opens
 * a sub-fragment by class name, starts an activity, or runs a click handler. Between onCreate and
 * onDestroy, one listener watches both global preference stores and refreshes four rows'
 * summaries, found by their keys, when the values behind them change.
 */
package app.settings

import actions.AppNavigator
import actions.LocationPrompter
import actions.setTitleFromRes
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.common.observeOnMainThread
import app.resources.R.string as StringRes
import observers.ObserverAdapter
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.AboutActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.app.ConsentManager
import flipboard.app.TabletFeatureFlags
import flipboard.preference.CacheSettingsFragment
import flipboard.preference.DownloadPolicyFragment
import flipboard.preference.FLCheckBoxPreference
import flipboard.preference.FLPreference
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.PageTurnModeFragment
import flipboard.service.ConfigManager
import flipboard.service.ContentGuideManager
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.DayNightManager
import flipboard.util.FlipboardNavigator

class SettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Rows left persistent here, such as the fullscreen checkbox, store their values in the
        // SharedPreferences file with this name. Rows marked isPersistent = false store nothing.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val screen = preferenceManager.createPreferenceScreen(context)

        // Sections appear in the order they are added. The account section adds only an empty
        // category when the user is anonymous and isBoxer is true. The developer section adds
        // nothing outside internal packages.
        addAccountSection(screen)
        addNotificationsSection(screen)
        addDisplaySection(screen)
        addSocialSection(screen)
        addDataSection(screen)
        addAboutSection(screen)
        addDeveloperSection(screen)

        preferenceScreen = screen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The single listener is attached to both global stores, so a change to a watched key in
        // either store refreshes the matching summary. onDestroy detaches it from both before the
        // fragment goes away.
        GlobalPrefs.globalSharedPrefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
        GlobalPrefs.globalUserSharedPrefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onDestroy() {
        GlobalPrefs.globalSharedPrefs.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        GlobalPrefs.globalUserSharedPrefs.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        super.onDestroy()
    }

    /**
     * Anonymous users get log in, create account and reset data rows, but only when isBoxer is
     * false. Signed-in users get an account settings row that opens GeneralSettingsFragment and an
     * update account row that starts UpdateAccountActivity.
     */
    private fun addAccountSection(screen: PreferenceScreen) {
        val context = requireContext()
        val category = FLPreferenceCategory(context).apply {
            hideMargins = true
            isIconSpaceReserved = false
        }
        screen.addPreference(category)
        val user = FlipboardManager.requireInstance().user
        if (user.isAnonymous()) {
            if (!FlipboardManager.requireInstance().isBoxer) {
                category.addPreference(Preference(context).apply {
                    setTitle(StringRes.settings_log_in)
                    setSummary(StringRes.settings_log_in_summary)
                    // openLogin(false) opens plain login; the create account row passes true to
                    // open signup. Both return true to mark the click handled.
                    setOnPreferenceClickListener { openLogin(false); true }
                    isIconSpaceReserved = false
                })
                category.addPreference(Preference(context).apply {
                    setTitle(StringRes.settings_create_account)
                    setSummary(StringRes.settings_create_account_summary)
                    setOnPreferenceClickListener { openLogin(true); true }
                    isIconSpaceReserved = false
                })
                category.addPreference(Preference(context).apply {
                    setTitle(StringRes.settings_reset_data)
                    // The helper always returns true, so its result is passed straight back as
                    // "handled".
                    setOnPreferenceClickListener { showResetDataDialogAndTrack(context) }
                    isIconSpaceReserved = false
                })
            }
        } else {
            category.addPreference(Preference(context).apply {
                setTitle(StringRes.settings_account)
                fragment = GeneralSettingsFragment::class.java.name
                isIconSpaceReserved = false
            })
            category.addPreference(Preference(context).apply {
                setTitle(StringRes.settings_update_account)
                intent = Intent(context, UpdateAccountActivity::class.java)
                isIconSpaceReserved = false
            })
        }
    }

    /**
     * Logs an enter event for the reset alert and shows a confirmation dialog. It logs an exit
     * event on any dismissal, with success set to 1 only when the confirm button was tapped. For
     * example, Cancel or back gives success 0. It always returns true so a click listener can
     * return it directly.
     */
    private fun showResetDataDialogAndTrack(context: Context): Boolean {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
            submit(true)
        }
        // The confirm handler and the dismiss listener both capture this flag. The button handler
        // runs before the dialog dismisses, so the exit event sees it already set.
        var positiveButtonTapped = false
        MaterialAlertDialogBuilder(context).apply {
            setTitleFromRes(StringRes.reset_data_dialog_title)
            setMessage(StringRes.reset_data_dialog_message)
            setPositiveButton(StringRes.reset_data_dialog_confirm) { _, _ ->
                positiveButtonTapped = true
                FlipboardManager.requireInstance().resetSession(activity)
            }
            setNegativeButton(StringRes.cancel_button, null)
            setOnDismissListener {
                UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert).apply {
                    set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
                    set(UsageEvent.CommonEventData.success, if (positiveButtonTapped) 1 else 0)
                    submit(true)
                }
            }
        }.show()
        return true
    }

    /**
     * Works only when the host activity is a FlipboardActivity; otherwise the click does nothing.
     */
    private fun openLogin(forSignup: Boolean) {
        (activity as? FlipboardActivity)?.let {
            AccountLoginActivity.startForResult(it, "settings", null, forSignup, false, false, false, false, 1337) {
                // If the fragment has lost its context by the time the result arrives, the
                // callback returns without acting.
                val context = context ?: return@startForResult
                if (it.isSuccess()) {
                    val intent = LaunchActivity.createStartIntent(context, "settings")
                    // NEW_TASK with CLEAR_TASK removes the current task's activities, so after a
                    // successful login or signup the app starts fresh from LaunchActivity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Both rows only navigate and show a summary, so they are not persistent. Their keys let
     * preferenceChangeListener refresh their summaries when "mobile_data", "cache_location" or
     * "cache_size" change.
     */
    private fun addDataSection(screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle(StringRes.settings_data_section)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)
        val context = requireContext()
        category.addPreference(Preference(context).apply {
            key = "pref_key_reduce_data_usage"
            isPersistent = false
            setTitle(StringRes.settings_reduce_data_usage)
            setSummary(DownloadPolicyFragment.getSummaryRes())
            fragment = DownloadPolicyFragment::class.java.name
            isIconSpaceReserved = false
        })
        category.addPreference(FLPreference(context).apply {
            key = "pref_key_content_cache"
            isPersistent = false
            setTitle(StringRes.settings_content_cache)
            setSummary(CacheSettingsFragment.getCacheSummary())
            fragment = CacheSettingsFragment::class.java.name
            url = "550"
            isIconSpaceReserved = false
        })
    }

    /**
     * Holds muted authors, blocked users, an optional location row and the content guide row. Only
     * muted authors and content guide get their summaries updated after creation, each by its own
     * callback rather than by preferenceChangeListener.
     */
    private fun addSocialSection(screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle(StringRes.settings_content_section)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)
        val context = requireContext()
        category.addPreference(Preference(context).apply {
            setTitle(StringRes.settings_muted_authors)
            setSummary(getMutedAuthorsSummary())
            // When MuteActivity returns, the summary is recomputed, since the mute count may have
            // changed there. This row has no key, so the shared listener does not cover it.
            setOnPreferenceClickListener {
                (activity as? FlipboardActivity)?.startActivityWithCallback(Intent(context, MuteActivity::class.java), 1338) { _, _, _ ->
                    setSummary(getMutedAuthorsSummary())
                }
                true
            }
            isIconSpaceReserved = false
        })
        category.addPreference(Preference(context).apply {
            setTitle(StringRes.settings_blocked_users)
            intent = Intent(context, ManageBlockedUsersActivity::class.java)
            isIconSpaceReserved = false
        })
        // The location row needs both a FlipboardActivity host, because its click casts activity
        // to that type, and location monitoring being enabled.
        if (activity is FlipboardActivity && LocationPrompter.isLocationMonitoringEnabled()) {
            category.addPreference(Preference(context).apply {
                setTitle(StringRes.settings_location)
                setOnPreferenceClickListener {
                    LocationPrompter.showLocationPrompt(this@SettingsFragment.activity as FlipboardActivity, "settings")
                    // Returning false reports the click as unhandled. The row has no fragment or
                    // intent, so nothing more happens.
                    false
                }
                isIconSpaceReserved = false
            })
        }
        category.addPreference(FLPreference(context).apply {
            setTitle(StringRes.settings_content_guide)
            url = "394"
            fragment = EditionFragment::class.java.name
            // The subscription starts while the row is being built. Each value fetchGuide emits is
            // handled on the main thread and sets the summary to the current edition name. Until
            // the first value, the row has no summary.
            ContentGuideManager.fetchGuide()
                    .observeOnMainThread()
                    .doOnNext {
                        setSummary(getContentGuideSummary())
                    }
                    .subscribe(ObserverAdapter())
            isIconSpaceReserved = false
        })
    }

    /**
     * Chooses a string by mute count: 0 uses the "none" text, 1 the singular format, and any other
     * count the plural format with that count. For example, 3 gives the plural text filled with 3.
     */
    private fun getMutedAuthorsSummary(): String {
        val mutedCount = FlipboardManager.requireInstance().user.newUserStateSnapshot().state.muteCount
        return when (mutedCount) {
            0 -> getString(StringRes.settings_muted_authors_none)
            1 -> getString(StringRes.settings_muted_authors_singular_format, 1)
            else -> getString(StringRes.settings_muted_authors_plural_format, mutedCount)
        }
    }

    /**
     * Falls back to the "none" text when getCurrentEdition returns null.
     */
    private fun getContentGuideSummary(): String {
        return ContentGuideManager.getCurrentEdition()?.displayName ?: getString(StringRes.settings_content_guide_none)
    }

    private fun addDisplaySection(screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle(StringRes.settings_display_section)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)
        // The display mode row is added only when isBoxer and isTabletMode are both false. The
        // listener looks it up with ?., so its absence is harmless.
        if (!FlipboardManager.requireInstance().isBoxer && !FlipboardManager.requireInstance().isTabletMode) {
            category.addPreference(Preference(context).apply {
                key = "pref_key_display_mode"
                isPersistent = false
                setTitle(StringRes.settings_display_mode)
                setSummary(PageTurnModeFragment.getSummaryRes())
                fragment = PageTurnModeFragment::class.java.name
                isIconSpaceReserved = false
            })
        }
        Preference(context).apply {
            key = "pref_key_display_theme"
            isPersistent = false
            setTitle(StringRes.settings_theme)
            // The theme summary comes from the current day/night mode; preferenceChangeListener
            // refreshes it when "pref_key_day_night_mode" changes.
            setSummary(DayNightManager.getMode().displayNameResId)
            fragment = RadioChoiceFragment::class.java.name
            isIconSpaceReserved = false
        }.let { pref ->
            category.addPreference(pref)
        }
        val context = requireContext()
        category.addPreference(FLCheckBoxPreference(context).apply {
            key = "fullscreen"
            setTitle(StringRes.settings_fullscreen)
            setDefaultValue(false)
            url = "549"
            // A checkbox toggles and saves its value before this click listener runs, so
            // applyFullscreenFlag sees the new value. Nothing happens here if the host is not a
            // FlipboardActivity.
            setOnPreferenceClickListener {
                (activity as? FlipboardActivity)?.applyFullscreenFlag()
                true
            }
            isIconSpaceReserved = false
        })
    }

    /**
     * Returns with no category at all unless isInternalPackage is true. Otherwise it adds six
     * rows, each opening a debug fragment by class name, one of which is LabsFragment.
     */
    private fun addDeveloperSection(screen: PreferenceScreen) {
        if (!FlipboardManager.requireInstance().isInternalPackage) {
            return
        }
        val category = PreferenceCategory(context).apply {
            setTitle(StringRes.settings_developer_section)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)
        val toolsPreference = Preference(context).apply {
            title = "Tools"
            fragment = InternalToolsFragment::class.java.name
            isIconSpaceReserved = false
        }
        category.addPreference(toolsPreference)
        val resetEduHintsPreference = Preference(context).apply {
            title = "Edu & Hints"
            fragment = ResetEduFragment::class.java.name
            isIconSpaceReserved = false
        }
        category.addPreference(resetEduHintsPreference)
        val adsPreference = Preference(context).apply {
            title = "Ads"
            fragment = AdsDebugSettingsFragment::class.java.name
            isIconSpaceReserved = false
        }
        category.addPreference(adsPreference)
        val labsPreference = Preference(context).apply {
            title = "Labs"
            fragment = LabsFragment::class.java.name
            isIconSpaceReserved = false
        }
        category.addPreference(labsPreference)
        val experimentsPreference = Preference(context).apply {
            title = "Experiments"
            fragment = NglExperimentSettingsFragment::class.java.name
            isIconSpaceReserved = false
        }
        category.addPreference(experimentsPreference)
        val logsPreference = Preference(context).apply {
            title = "Debug Logs"
            fragment = LogToggleSettingsFragment::class.java.name
            isIconSpaceReserved = false
        }
        category.addPreference(logsPreference)
    }

    private fun addNotificationsSection(screen: PreferenceScreen) {
        val context = requireContext()
        val category = FLPreferenceCategory(context).apply {
            hideMargins = true
            isIconSpaceReserved = false
        }
        screen.addPreference(category)
        // The notifications row needs both the grouped push settings in config and the user's push
        // settings to be non-null.
        if (ConfigManager.getConfig().pushNotificationSettingsGrouped != null && FlipboardManager.requireInstance().user.getPushNotificationSettings() != null) {
            category.addPreference(FLPreference(context).apply {
                setTitle(StringRes.settings_notifications)
                fragment = PushSettingsFragment::class.java.name
                url = "537"
                isIconSpaceReserved = false
            })
        }
        category.addPreference(Preference(context).apply {
            setTitle(StringRes.settings_widget)
            fragment = WidgetSettingsFragment::class.java.name
            isIconSpaceReserved = false
        })
        // At most one consent row is added. The CCPA row takes precedence, and the privacy consent
        // row appears only when CCPA does not apply and TabletFeatureFlags.isAvailable() is true.
        if (ConsentManager.getCcpaApplies()) {
            category.addPreference(Preference(context).apply {
                setTitle(StringRes.settings_ccpa_consent)
                setOnPreferenceClickListener {
                    (activity as? FlipboardActivity)?.let(ConsentManager::tryShowConsentPrivacyManager)
                    true
                }
                isIconSpaceReserved = false
            })
        } else if (TabletFeatureFlags.isAvailable()) {
            category.addPreference(Preference(context).apply {
                setTitle(StringRes.settings_privacy_consent)
                setOnPreferenceClickListener {
                    (activity as? FlipboardActivity)?.let(TabletFeatureFlags::showPrivacyManager)
                    true
                }
                isIconSpaceReserved = false
            })
        }
    }

    private fun addAboutSection(screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle(StringRes.settings_about_section)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)
        category.addPreference(Preference(context).apply {
            setTitle(StringRes.settings_help)
            setOnPreferenceClickListener {
                // activity?.let skips opening help when the fragment is detached.
                activity?.let(AppNavigator::openHelp)
                true
            }
            isIconSpaceReserved = false
        })
        category.addPreference(Preference(context).apply {
            setTitle(StringRes.settings_about)
            val prefix = getString(StringRes.settings_version)
            // The summary is the localized version prefix, a space, the version name, a comma and
            // space, then the version code.
            setSummary(prefix + " " + FlipboardManager.requireInstance().getAppVersionName() + ", " + FlipboardManager.requireInstance().getAppVersionCode())
            intent = Intent(context, AboutActivity::class.java)
            isIconSpaceReserved = false
        })
        category.addPreference(Preference(context).apply {
            setTitle(StringRes.settings_privacy_policy)
            setOnPreferenceClickListener {
                // Opens the privacy policy URL from config in a URL fragment titled with the same
                // row title.
                FlipboardNavigator.openUrlFragment(context, getString(StringRes.settings_privacy_policy), ConfigManager.getConfig().privacyPolicyURLString, "settings")
                true
            }
            isIconSpaceReserved = false
        })
    }

    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly, so this field
     * keeps it alive while registered. Each watched key maps to one row key, whose summary is
     * recomputed from its source. findPreference with ?. skips rows that were not added. A null
     * key, which Android sends when a store is cleared, and unlisted keys are ignored.
     */
    private val preferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            null -> return@OnSharedPreferenceChangeListener
            "pref_key_day_night_mode" ->
                findPreference<Preference>("pref_key_display_theme")?.setSummary(DayNightManager.getMode().displayNameResId)
            "pref_key_ngl_toggle" ->
                findPreference<Preference>("pref_key_display_mode")?.setSummary(PageTurnModeFragment.getSummaryRes())
            "mobile_data" ->
                findPreference<Preference>("pref_key_reduce_data_usage")?.setSummary(DownloadPolicyFragment.getSummaryRes())
            "cache_location", "cache_size" ->
                findPreference<Preference>("pref_key_content_cache")?.setSummary(CacheSettingsFragment.getCacheSummary())
            else -> return@OnSharedPreferenceChangeListener
        }
    }

    companion object
}

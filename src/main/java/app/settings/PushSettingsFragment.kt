/*
 * Shows push-notification switches in content and social categories, with each category's keys
 * taken from the config map. The switches read and edit the user's pushNotificationSettings map in
 * place. Each toggle writes the new state into settingStates, sets hasChanged and logs a subscribe
 * or unsubscribe event. onDestroy sends the map back to the user only when something changed.
 * onCreate logs an enter event for this screen.
 */
package app.settings

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.service.FlipboardManager
import flipboard.service.ConfigManager
import flipboard.toolbox.usage.UsageEvent
import app.resources.R.string as StringRes

class PushSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Read once at construction; when null, every switch starts off and put does nothing, though
     * hasChanged is still set on toggle.
     */
    private val settingStates: MutableMap<String, Boolean>? =
        FlipboardManager.instance.user.pushNotificationSettings

    /**
     * Set by any toggle, even one that is switched back, so onDestroy writes whenever a switch was
     * tapped.
     */
    private var hasChanged = false

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val prefGroup = preferenceManager.createPreferenceScreen(context)

        // A null grouped config adds no categories and leaves the screen empty.
        ConfigManager.getConfig().pushNotificationSettingsGrouped?.apply {
            addSettingsGroup(
                prefGroup,
                StringRes.push_notification_settings_group_title_content,
                get("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT")
            )
            addSettingsGroup(
                prefGroup,
                StringRes.push_notification_settings_group_title_social,
                get("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL")
            )
        }

        preferenceScreen = prefGroup
    }

    private fun addSettingsGroup(
        prefs: PreferenceScreen,
        titleStringResId: Int,
        settingsNames: List<String>?
    ) {
        // A null or empty key list skips the group, so no category heading appears without
        // switches under it.
        if (settingsNames.isNullOrEmpty()) {
            return
        }

        val prefCategory = PreferenceCategory(prefs.context).apply {
            setTitle(titleStringResId)
            isIconSpaceReserved = false
        }
        prefs.addPreference(prefCategory)

        for (key in settingsNames) {

            val switchPref = SwitchPreferenceCompat(prefs.context).apply {
                // The row title is looked up by key; it is later reused to build the event type.
                title = FlipboardManager.instance.getConfigOverride(key)
                // Keys missing from the map show as off.
                isChecked = settingStates?.get(key) ?: false
                isIconSpaceReserved = false

                // A click listener runs after the switch has toggled itself, so isChecked already
                // holds the new state.
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    onSettingToggled(this@PushSettingsFragment, key, this, preference)
                }
            }
            prefCategory.addPreference(switchPref)
        }
    }

    private fun onSettingToggled(
        pushSettingsFragment: PushSettingsFragment,
        key: String,
        switchPref: SwitchPreferenceCompat,
        preference: Preference
    ): Boolean {
        // Writes into the user's map directly; the server copy only changes in onDestroy.
        settingStates?.put(key, switchPref.isChecked)
        pushSettingsFragment.hasChanged = true

        val eventAction = if (switchPref.isChecked) {
            UsageEvent.EventAction.subscribe
        } else {
            UsageEvent.EventAction.unsubscribe
        }

        // The event type comes from the title, lowercased with spaces turned into underscores,
        // e.g. "Breaking News" gives "breaking_news".
        UsageEvent.create(eventAction, UsageEvent.EventCategory.push_message)
            .set(UsageEvent.CommonEventData.type, switchPref.title.toString().lowercase()
                .replace(" ", "_")).submit()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.notification_settings).submit()
    }

    override fun onDestroy() {
        // Skips the write when no switch was touched, so just opening and closing the screen sends
        // nothing.
        if (hasChanged) {
            FlipboardManager.instance.user.setPushNotificationSettings(settingStates)
        }
        super.onDestroy()
    }
}

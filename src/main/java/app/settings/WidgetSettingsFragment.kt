/*
 * Builds a widget settings screen with an optional pin-to-home row and a single-choice list of
 * update intervals. The pin row appears only on API 26 or higher when the launcher supports pin
 * requests. Tapping it logs an event and asks AppWidgetManager to pin the medium widget, with a
 * broadcast to FlipboardWidgetPinBroadcastReceiver as the success callback. The interval list
 * mirrors FlipboardWidgetManager.updateInterval and sets it to NEVER when no interval is stored.
 * selectedPreference tracks the checked row so that a tap can uncheck the previous one.
 */
package app.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.common.PendingIntentFlags.withMutabilityFlag
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.RadioButtonPreference
import flipboard.toolbox.usage.UsageEvent
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.FlipboardWidgetPinBroadcastReceiver
import app.resources.R.string as StringRes

class WidgetSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Checked interval row; it is cast to CheckBoxPreference when unchecked, so it must hold such
     * a row or null.
     */
    private var selectedPreference: Preference? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val prefs = preferenceManager.createPreferenceScreen(context)

        addWidgetPinCategory(prefs)
        addUpdateIntervalOptions(prefs)

        preferenceScreen = prefs
    }

    private fun addWidgetPinCategory(prefs: PreferenceScreen) {
        // returns early below API 26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val context = requireContext()

        val prefCategory = FLPreferenceCategory(context).apply {
            hideMargins = true
            isIconSpaceReserved = false
        }
        // The category is added before the support check, so it stays on the screen even when the
        // pin row is left out.
        prefs.addPreference(prefCategory)

        val appWidgetManager = context.getSystemService(AppWidgetManager::class.java)
        // Covers both a null manager and a launcher without pin support, since only an exact true
        // continues.
        if (appWidgetManager?.isRequestPinAppWidgetSupported != true) return

        val pinPreference = Preference(context).apply {
            setTitle(StringRes.pin_widget_to_home)

            onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                pinWidget(context, appWidgetManager, preference)
            }

            isIconSpaceReserved = false
        }
        prefCategory.addPreference(pinPreference)
    }

    private fun pinWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        preference: Preference
    ): Boolean {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(
                UsageEvent.CommonEventData.type,
                UsageEvent.EventDataType.pin_widget_to_home
            )
            .submit()

        // Request code 0 with FLAG_UPDATE_CURRENT means repeat taps reuse one PendingIntent for
        // the receiver instead of creating new ones.
        val successCallback = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, FlipboardWidgetPinBroadcastReceiver::class.java),
            withMutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT, false)
        )

        // Only asks the launcher to pin; the user still confirms, and the broadcast fires only if
        // the pin succeeds.
        appWidgetManager.requestPinAppWidget(
            ComponentName(context, FlipboardWidgetMedium::class.java),
            null,
            successCallback
        )
        return true
    }

    private fun addUpdateIntervalOptions(prefs: PreferenceScreen) {
        val context = requireContext()
        val prefCategory = PreferenceCategory(context).apply {
            setTitle(StringRes.widget_update_cadence)
            isIconSpaceReserved = false
        }
        prefs.addPreference(prefCategory)
        val widgetManager = FlipboardWidgetManager.Companion

        // With no stored interval the value is set to NEVER first, so the row comparison below has
        // a definite value to match.
        if (!widgetManager.widgetSharedPrefs.contains("pref_key_widget_update_interval_millis")) {
            widgetManager.updateInterval =
                FlipboardWidgetManager.Companion.UpdateInterval.NEVER
        }
        // Rows follow the enum's declaration order.
        for (interval in FlipboardWidgetManager.Companion.UpdateInterval.values()) {
            val optionPref = RadioButtonPreference(context).apply {
                setTitle(interval.displayNameResId)
                // The row whose interval equals the manager's current value starts checked and
                // becomes selectedPreference.
                isChecked = widgetManager.updateInterval == interval
                if (isChecked) {
                    selectedPreference = this
                }
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    onUpdateIntervalSelected(this, interval, preference)
                }
                isIconSpaceReserved = false
            }
            prefCategory.addPreference(optionPref)
        }
    }

    private fun onUpdateIntervalSelected(
        pref: RadioButtonPreference,
        interval: FlipboardWidgetManager.Companion.UpdateInterval,
        preference: Preference
    ): Boolean {
        // Only a different row unchecks the previous one; tapping the checked row leaves it
        // checked.
        if (selectedPreference != pref) {
            (selectedPreference as CheckBoxPreference?)?.isChecked = false
            selectedPreference = pref
        }
        // The interval is written on every tap, including a tap on the row that is already
        // selected.
        FlipboardWidgetManager.updateInterval = interval
        return true
    }
}

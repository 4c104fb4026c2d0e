/*
 * Stores the user's day/night theme choice in the global shared preferences and hands it to
 * AppCompat: setMode saves the enum's ordinal and then calls applyMode, which reads the ordinal
 * back through getMode.
 */
package flipboard.util

import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import flipboard.service.GlobalPrefs
import resources.R

/**
 * Handles in-app day/night mode functionality
 */
object DayNightManager {
    enum class ThemeMode(val displayNameResId: Int, val mode: Int, val requiresApi29: Boolean = false) {
        SYSTEM(R.string.day_night_mode_system, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, true),
        LIGHT(R.string.day_night_mode_light, AppCompatDelegate.MODE_NIGHT_NO),
        DARK(R.string.day_night_mode_dark, AppCompatDelegate.MODE_NIGHT_YES)
    }

    fun getMode(): ThemeMode {
        // With nothing stored, Android 10 (Q) and later follow the system theme, while older
        // versions use light.
        var defaultMode = ThemeMode.LIGHT

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            defaultMode = ThemeMode.SYSTEM

        // The stored ordinal indexes values(), so reordering the enum would change which mode a
        // saved preference selects.
        return ThemeMode.values()[GlobalPrefs.getGlobalSharedPrefs().getInt("pref_key_day_night_mode", defaultMode.ordinal)]
    }

    fun setMode(value: ThemeMode) {
        GlobalPrefs.getGlobalSharedPrefs().edit {
            putInt(
                "pref_key_day_night_mode",
                value.ordinal
            )
        }
        applyMode()
    }

    /**
     * Apply mode according to shared preferences
     */
    fun applyMode() {
        AppCompatDelegate.setDefaultNightMode(getMode().mode)
    }
}

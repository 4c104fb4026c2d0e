package screens

import flipboard.service.GlobalPrefs

/**
 * A switch that makes a phone use the tablet layout.
 */
object LayoutSwitch {
    private const val KEY = "pref_force_tablet_layout"

    @JvmStatic
    fun isEnabled(): Boolean = GlobalPrefs.getGlobalSharedPrefs().getBoolean(KEY, false)
}

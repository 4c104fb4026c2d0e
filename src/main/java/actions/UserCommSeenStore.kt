/*
 * Stores, per user comm id, whether it has been seen as a boolean in the global shared prefs; ids
 * never stored read as false.
 */
package actions

import flipboard.service.GlobalPrefs

object UserCommSeenStore {
    private fun prefKey(id: String) = "has_seen_user_comm_$id"

    fun hasSeenUserComm(id: String) = GlobalPrefs.globalSharedPrefs.getBoolean(prefKey(id), false)

    fun setHasSeenUserComm(id: String, value: Boolean) {
        GlobalPrefs.globalSharedPrefs.edit().putBoolean(prefKey(id), value).apply()
    }
}

package flipboard.service

import android.content.Context
import android.content.SharedPreferences

object GlobalPrefs {
    /**
     * Each store is opened lazily on first access, so the app context must be available by then.
     */
    @JvmStatic
    val globalSharedPrefs: SharedPreferences by lazy { FlipboardManager.instance.getAppContext().getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE) }
    @JvmStatic
    val globalUserSharedPrefs: SharedPreferences by lazy { FlipboardManager.instance.getAppContext().getSharedPreferences("user_settings", Context.MODE_PRIVATE) }
    /**
     * Kept in its own file, separate from the two settings stores above.
     */
    @JvmStatic
    val globalNoBackupSharedPrefs: SharedPreferences by lazy { FlipboardManager.instance.getAppContext().getSharedPreferences("flipboard_settings_no_backup", Context.MODE_PRIVATE) }
}

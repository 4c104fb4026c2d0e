/*
 * Gives app-wide access to three private SharedPreferences files, each opened lazily through the
 * application context of FlipboardManager.requireInstance on first read. The @JvmStatic getters
 * and the top-level properties and function all forward to the object's three properties, so every
 * path shares the same instances.
 */
package flipboard.service

import android.content.Context
import android.content.SharedPreferences

object GlobalPrefs {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads open the file once.
     */
    @get:JvmName("globalSharedPrefsValue")
    val globalSharedPrefs: SharedPreferences by lazy { FlipboardManager.requireInstance().appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE) }
    @get:JvmName("globalUserSharedPrefsValue")
    val globalUserSharedPrefs: SharedPreferences by lazy { FlipboardManager.requireInstance().appContext.getSharedPreferences("user_settings", Context.MODE_PRIVATE) }
    @get:JvmName("globalNoBackupSharedPrefsValue")
    val globalNoBackupSharedPrefs: SharedPreferences by lazy { FlipboardManager.requireInstance().appContext.getSharedPreferences("flipboard_settings_no_backup", Context.MODE_PRIVATE) }

    @JvmStatic
    fun getGlobalSharedPrefs(): SharedPreferences = globalSharedPrefs

    @JvmStatic
    fun getGlobalUserSharedPrefs(): SharedPreferences = globalUserSharedPrefs

    @JvmStatic
    fun getGlobalNoBackupSharedPrefs(): SharedPreferences = globalNoBackupSharedPrefs

    /**
     * Alias of getGlobalSharedPrefs; both return the flipboard_settings instance.
     */
    @JvmStatic
    fun getPrefs(): SharedPreferences = globalSharedPrefs

    @JvmStatic
    fun getUserSharedPrefs(): SharedPreferences = globalUserSharedPrefs
}

/**
 * Top-level forwarders compile into a separate file class, so reusing the object's JVM getter
 * names does not clash.
 */
@get:JvmName("globalSharedPrefsValue")
val globalSharedPrefs: SharedPreferences get() = GlobalPrefs.globalSharedPrefs

@get:JvmName("globalUserSharedPrefsValue")
val globalUserSharedPrefs: SharedPreferences get() = GlobalPrefs.globalUserSharedPrefs

@get:JvmName("globalNoBackupSharedPrefsValue")
val globalNoBackupSharedPrefs: SharedPreferences get() = GlobalPrefs.globalNoBackupSharedPrefs

fun getGlobalSharedPrefs(): SharedPreferences = GlobalPrefs.globalSharedPrefs

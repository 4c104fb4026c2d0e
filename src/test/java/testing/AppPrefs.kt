package testing

import flipboard.service.GlobalPrefs
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric gives each test a new application (with empty preference files) but keeps the JVM's statics, so
 * GlobalPrefs' stores, opened once, stay those of the first test's application while the screens under test write
 * through their own context. [useCurrentApp] (in a @Before) points GlobalPrefs' stores at the current application's
 * files, as in a fresh process.
 */
object AppPrefs {
    fun useCurrentApp() {
        val app = RuntimeEnvironment.getApplication()
        mapOf("globalSharedPrefs" to "flipboard_settings", "globalUserSharedPrefs" to "user_settings",
            "globalNoBackupSharedPrefs" to "flipboard_settings_no_backup").forEach { (property, file) ->
            val lazy = GlobalPrefs::class.java.getDeclaredField("$property\$delegate").apply { isAccessible = true }.get(null)
            lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, app.getSharedPreferences(file, 0))
        }
    }
}

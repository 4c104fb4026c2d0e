package settings

import android.content.SharedPreferences

/**
 * Brings the saved preferences up to the layout this version reads. Each step runs once: the
 * version reached is saved, and steps at or below it are skipped on later starts.
 */
object PrefsMigration {
    private const val KEY_VERSION = "prefs_version"

    /** The steps in order; step i moves prefs from version i to version i + 1. */
    private val steps: List<(SharedPreferences.Editor, SharedPreferences) -> Unit> = listOf(
        // 0 -> 1: no key has moved yet; the version is recorded so later steps know where to start.
        { _, _ -> }
    )

    @JvmStatic
    fun init(prefs: SharedPreferences) {
        val from = prefs.getInt(KEY_VERSION, 0)
        if (from >= steps.size) {
            return
        }
        val editor = prefs.edit()
        for (version in from until steps.size) {
            steps[version](editor, prefs)
        }
        editor.putInt(KEY_VERSION, steps.size).apply()
    }
}

package tools

import android.os.SystemClock

/**
 * Counts the times the app came to the foreground in this process and when it last did.
 */
object ForegroundTracker {
    @JvmStatic
    var foregroundCount: Int = 0
        private set

    /** Elapsed realtime of the last foreground, 0 before the first. */
    @JvmStatic
    var lastForegroundAt: Long = 0
        private set

    @JvmStatic
    @Synchronized
    fun onForeground() {
        foregroundCount++
        lastForegroundAt = SystemClock.elapsedRealtime()
    }
}

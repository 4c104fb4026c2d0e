package flipboard.util

import android.os.SystemClock

/**
 * Whether a usage session is running: one starts when the app comes to the foreground and ends
 * when it goes to the background.
 */
object SessionState {
    @JvmStatic
    var isActive: Boolean = false
        private set

    /** Start of the running session (elapsed realtime), or of the last one. */
    @JvmStatic
    var startedAt: Long = 0
        private set

    @JvmStatic
    fun update(active: Boolean) {
        if (active && !isActive) {
            startedAt = SystemClock.elapsedRealtime()
        }
        isActive = active
    }
}

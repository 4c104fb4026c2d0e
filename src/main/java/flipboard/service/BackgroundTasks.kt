package flipboard.service

import flipboard.toolbox.usage.UsageEvent

/**
 * What runs when the app goes to the background: the usage events still queued (the exit event
 * among them) are sent, or kept on disk for later if they can't be.
 */
object BackgroundTasks {
    @JvmStatic
    fun run() {
        UsageEvent.usageManager.networkBecameAvailable()
    }
}

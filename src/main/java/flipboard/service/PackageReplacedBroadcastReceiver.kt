package flipboard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * A [BroadcastReceiver] for package-replaced broadcasts; it takes no action.
 */
class PackageReplacedBroadcastReceiver : BroadcastReceiver() {

    /**
     * Receiving the broadcast does nothing; any effect comes only from the app process being
     * started for it.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Intentionally left blank.
    }
}

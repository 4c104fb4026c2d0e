/*
 * Logs a screen_view analytics event naming the screen and the activity class it was shown in.
 */
package analytics

import android.app.Activity
import android.os.Bundle
import flipboard.service.FlipboardManager

/** Reports the screens the user sees to analytics. */
object ScreenTracker {
    /**
     * screen_class is the runtime simple class name, so a subclass reports its own name.
     */
    fun trackScreen(activity: Activity, screenName: String) {
        val params = Bundle()
        params.putString("screen_name", screenName)
        params.putString("screen_class", activity.javaClass.simpleName)
        FlipboardManager.instance.firebaseAnalytics.logEvent("screen_view", params)
    }
}

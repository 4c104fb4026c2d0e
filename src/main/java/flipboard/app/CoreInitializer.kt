package flipboard.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.usage.FlipboardUsageManager
import flipboard.json.JsonUtils
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import flipboard.widget.FlipboardWidgetManager

/**
 * Sets up what the app needs before its first screen: the log preferences, the one
 * FlipboardManager of the process, the usage manager that every usage event goes to, and the
 * manager's start (app state, network and remote file watching), and the home-screen widgets' manager. Every entry point (activity,
 * service, widget) calls initialize first; only the first call does the work.
 */
object CoreInitializer {
    @Volatile
    private var initialized = false

    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        if (initialized) {
            return
        }
        val appContext = context.applicationContext ?: context
        FlipLog.initialize(appContext)
        JsonUtils.registerUnknownElementTypes()
        val mainLooper = Looper.getMainLooper()
        val manager = FlipboardManager(appContext, Handler(mainLooper), mainLooper.thread, null)
        UsageEvent.usageManager = FlipboardUsageManager(appContext, manager.networkManager.client)
        manager.start()
        FlipboardWidgetManager(appContext)
        initialized = true
    }
}

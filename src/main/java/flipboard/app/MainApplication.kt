package flipboard.app

import android.app.Application

/**
 * The process's Application: the place where FlipboardManager is made, through CoreInitializer.
 */
open class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CoreInitializer.initialize(this)
    }
}

package flipboard.service

import java.util.Properties

/**
 * The app's fixed properties, read once from the "app.properties" asset when it exists; each
 * property has a default for when it is not set there.
 */
class AppProperties private constructor(properties: Properties) {
    /** Whether logging out also ends the session on the server. */
    val invalidateSessionWhenUserLogsOut: Boolean =
        properties.getProperty("invalidateSessionWhenUserLogsOut", "true").toBoolean()

    companion object {
        private val instance: AppProperties by lazy {
            val properties = Properties()
            try {
                FlipboardManager.requireInstance().appContext.assets.open("app.properties").use { properties.load(it) }
            } catch (e: java.io.IOException) {
            }
            AppProperties(properties)
        }

        @JvmStatic
        fun get(): AppProperties = instance
    }
}

package settings

import flipboard.service.GlobalPrefs

/**
 * How the Button commerce links and VAST video ads are set up: the Button application id for
 * release and for debug builds, and switches that are on unless turned off.
 */
object ButtonSettings {
    const val prodConfig = "app-release"
    const val debugConfig = "app-debug"

    private const val KEY_BUTTON_ENABLED = "button_enabled"
    private const val KEY_VAST_ENABLED = "vast_enabled"
    private const val KEY_SIMILAR_ARTICLES_DELAY = "similar_articles_delay"

    val instance: ButtonSettings get() = this

    @JvmStatic
    fun isEnabled(): Boolean = GlobalPrefs.getGlobalSharedPrefs().getBoolean(KEY_BUTTON_ENABLED, true)

    fun isVastEnabled(): Boolean = GlobalPrefs.getGlobalSharedPrefs().getBoolean(KEY_VAST_ENABLED, true)

    /** Seconds to wait before a similar article is fetched for an opened item; negative turns it off. */
    fun similarArticlesDelay(): Long = GlobalPrefs.getGlobalSharedPrefs().getLong(KEY_SIMILAR_ARTICLES_DELAY, 5L)
}

package settings

import flipboard.service.GlobalPrefs

/**
 * How web views are set up at start. Whole-document drawing (needed to capture a full page) is
 * on unless turned off; it can be limited to users with a connected account.
 */
object WebViewSettings {
    private const val KEY_SLOW_DRAW_DISABLED = "webview_slow_draw_disabled"
    private const val KEY_REQUIRES_ACCOUNT = "webview_slow_draw_requires_account"

    @JvmStatic
    fun requiresAccountCheck(): Boolean = GlobalPrefs.getGlobalSharedPrefs().getBoolean(KEY_REQUIRES_ACCOUNT, false)

    @JvmStatic
    fun isSlowDrawDisabled(): Boolean = GlobalPrefs.getGlobalSharedPrefs().getBoolean(KEY_SLOW_DRAW_DISABLED, false)
}

/*
 * Tracks the signals that decide whether the user counts as happy, plus a one-shot flag for the
 * rate-me prompt. recordAppLaunch, recordCrash and recordDetailView store launch times, the last
 * crash time and a detail-view count in preferences. isHappyUser compares those values with
 * thresholds from ConfigManager. setFlag sets the flag and consumeFlag reads and clears it, both
 * synchronized on the object.
 */
package actions

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.text.format.DateUtils
import app.common.getStringSetPref
import flipboard.model.ConfigSetting
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.util.BitmapUtil

object UserEngagement {

    private const val KEY_ACTIVE_USER_APP_LAUNCHES = "active_user_key_app_launches"

    private const val KEY_HAPPY_USER_LAST_CRASH = "happy_user_key_last_crash"
    private const val KEY_HAPPY_USER_DETAIL_VIEWS_SINCE_LAST_CRASH = "happy_user_key_detail_views_since_last_crash"

    private var flag = false

    /**
     * Returns the current flag value and clears it.
     */
    @JvmStatic
    @Synchronized
    fun consumeFlag(): Boolean {
        val oldVal = flag
        flag = false
        return oldVal
    }

    /** The flag asks for the rate-me prompt. */
    fun setShowRateMe(value: Boolean) = setFlag(value)

    @JvmStatic
    @Synchronized
    fun setFlag(value: Boolean) {
        flag = value
    }

    private fun countAppLaunches(): Int {
        // Number of stored launch timestamps, or 0 when none are stored.
        return getStringSetPref(GlobalPrefs.getGlobalSharedPrefs(), KEY_ACTIVE_USER_APP_LAUNCHES)?.size ?: 0
    }

    /**
     * A happy user has gone long enough without a crash, has enough detail views since then
     * and has launched the app often enough in the configured period.
     */
    @JvmStatic
    fun isHappyUser(): Boolean {
        val prefs: SharedPreferences = FlipboardManager.instance.prefs

        val config: ConfigSetting = ConfigManager.getConfig()

        // Storing now on the first check makes the days-without-crash test count from that call,
        // so a new user passes it at once only if the configured minimum is 0.
        var lastCrashMillis = prefs.getLong(KEY_HAPPY_USER_LAST_CRASH, 0L)
        // No crash recorded yet: start counting from now
        if (lastCrashMillis == 0L) {
            lastCrashMillis = System.currentTimeMillis()
            FlipboardManager.instance.prefs.edit().putLong(KEY_HAPPY_USER_LAST_CRASH, lastCrashMillis).apply()
        }

        val millisSinceLastUncaughtException = System.currentTimeMillis() - lastCrashMillis
        val detailViewsSinceLastUncaughtException = prefs.getInt(KEY_HAPPY_USER_DETAIL_VIEWS_SINCE_LAST_CRASH, 0)
        val appLaunches = countAppLaunches()

        // Example: a 7-day minimum needs at least 604,800,000 ms since the last crash. The locale
        // check applies only when happyUserHasOwnLocale is set.
        return (millisSinceLastUncaughtException >= config.happyUserMinimumDaysSinceLastCrash * DateUtils.DAY_IN_MILLIS)
                && (detailViewsSinceLastUncaughtException >= config.happyUserMinimumDetailViewsSinceLastCrash)
                && (!config.happyUserHasOwnLocale || BitmapUtil.hasOwnLocale())
                && appLaunches >= config.activeUserMinimumAppUsesLastPeriod
    }

    /**
     * Records the current launch time and drops launches older than
     * activeUserMinimumAppUsesPeriod days.
     */
    @JvmStatic
    fun recordAppLaunch() {
        val prefs: SharedPreferences = GlobalPrefs.getGlobalSharedPrefs()

        val uses = getStringSetPref(prefs, KEY_ACTIVE_USER_APP_LAUNCHES) ?: emptySet()
        val config = ConfigManager.getConfig()

        // Timestamps are kept as strings because preference sets hold strings. Example with a
        // 7-day period: launches 1, 3 and 10 days old keep the first two, and adding now gives 3.
        val existing = uses.map { it.toLong() }
        val recent = existing.filter { timestamp ->
            val currentTime = System.currentTimeMillis()
            val diff = currentTime - timestamp
            diff < config.activeUserMinimumAppUsesPeriod * DateUtils.DAY_IN_MILLIS
        }
        val newSet = recent.map { it.toString() }.toMutableSet().apply {
            add(System.currentTimeMillis().toString())
        }

        FlipboardManager.instance.prefs.edit().putStringSet(KEY_ACTIVE_USER_APP_LAUNCHES, newSet).apply()
    }


    @JvmStatic
    @SuppressLint("CommitPrefEdits")
    fun recordCrash() {
        // commit writes synchronously, so the crash time and the cleared detail-view count are
        // stored before the call returns. The removed key reads back as 0.
        FlipboardManager.instance.prefs.edit()
                .putLong(KEY_HAPPY_USER_LAST_CRASH, System.currentTimeMillis())
                .remove(KEY_HAPPY_USER_DETAIL_VIEWS_SINCE_LAST_CRASH)
                .commit()
    }

    /**
     * Counts one more detail view since the last crash.
     */
    @JvmStatic
    fun recordDetailView() {
        val prefs = FlipboardManager.instance.prefs
        // Reads the current count, defaulting to 0, and writes back one more.
        prefs.edit().putInt(KEY_HAPPY_USER_DETAIL_VIEWS_SINCE_LAST_CRASH,
                prefs.getInt(KEY_HAPPY_USER_DETAIL_VIEWS_SINCE_LAST_CRASH, 0) + 1)
                .apply()
    }
}

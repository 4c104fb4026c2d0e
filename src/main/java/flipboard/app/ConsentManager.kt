package flipboard.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import androidx.preference.PreferenceManager
import app.common.getStringPref
import flipboard.service.GlobalPrefs

/**
 * The user's US (CCPA) privacy choice, kept as the IAB US privacy string in the default
 * preferences: version "1", notice given, opted out of sale, covered by the LSPA ("1YNN").
 */
object ConsentManager {
    private const val US_PRIVACY_KEY = "IABUSPrivacy_String"

    enum class CcpaOverride(val displayName: String) {
        NO_OVERRIDE("(No override)"),
        FORCE_ENABLE("Force enable"),
        FORCE_DISABLE("Force disable")
    }

    @get:JvmName("usPrivacyStringValue")
    val usPrivacyString: String?
        get() = getUsPrivacyString()

    @JvmStatic
    fun getUsPrivacyString(): String? {
        val context = flipboard.service.FlipboardManager.requireInstance().appContext
        return PreferenceManager.getDefaultSharedPreferences(context).getString(US_PRIVACY_KEY, null)
    }

    /** The user's recorded choice, or nothing while no US privacy string has been recorded. */
    @JvmStatic
    fun getUsPrivacyData(): io.reactivex.rxjava3.core.Observable<UsPrivacyData.Entry> = io.reactivex.rxjava3.core.Observable.fromCallable { listOfNotNull(getUsPrivacyString()) }
        .flatMapIterable { it }
        .map { UsPrivacyData(it).entry }

    /**
     * The pref holds a CcpaOverride ordinal as a string. Without an override, CCPA applies once a
     * US privacy string has been recorded.
     */
    @JvmStatic
    fun getCcpaApplies(): Boolean {
        val value = (GlobalPrefs.globalSharedPrefs.getStringPref("pref_key_override_enable_ccpa_consent") ?: "0").toInt()
        return when (value) {
            CcpaOverride.FORCE_ENABLE.ordinal -> true
            CcpaOverride.FORCE_DISABLE.ordinal -> false
            else -> getUsPrivacyString() != null
        }
    }

    /** Asks whether the user opts out of the sale of their data, and records the answer. */
    @JvmStatic
    fun tryShowConsentPrivacyManager(activity: Activity) {
        if (activity.isFinishing) {
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(app.resources.R.string.settings_ccpa_consent)
            .setPositiveButton(android.R.string.yes) { _, _ -> setOptOut(activity, true) }
            .setNegativeButton(android.R.string.no) { _, _ -> setOptOut(activity, false) }
            .show()
    }

    private fun setOptOut(context: Context, optOut: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(US_PRIVACY_KEY, if (optOut) "1YYN" else "1YNN")
            .apply()
    }

    @JvmStatic
    fun clearConsentPrefs(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(US_PRIVACY_KEY).apply()
    }
}

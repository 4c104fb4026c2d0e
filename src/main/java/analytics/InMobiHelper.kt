/*
 * Initialises the InMobi SDK and, once init reports success, pushes MD5, SHA-1 and SHA-256 hashes
 * of the normalized Flipboard account e-mail to the unified ID service. It then fetches the
 * unified IDs and caches them as one string in global user preferences. The last pushed e-mail is
 * persisted too, so a push happens only when the e-mail changes, and a fetch only while no IDs are
 * cached. init must run first, since pushUnifiedIds returns early until sdkInitialized is set.
 */
package analytics

import actions.CrashLogger
import actions.md5
import actions.sha1
import actions.sha256
import android.annotation.SuppressLint
import android.content.Context
import app.common.stringPreference
import com.inmobi.ads.exceptions.SdkNotInitializedException
import com.inmobi.sdk.InMobiSdk
import com.inmobi.unifiedId.InMobiUnifiedIdService
import com.inmobi.unifiedId.InMobiUserDataModel
import com.inmobi.unifiedId.InMobiUserDataTypes
import flipboard.json.JsonUtils
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import org.json.JSONObject

/**
 * Helpers for interaction with the In Mobi Unified ID API.
 *
 * Pushes the hashed, normalized e-mail of the Flipboard account and stores the fetched unified IDs.
 */
public object InMobiHelper {
    /**
     * Held only in memory and set only by a successful init callback, so it is false again after a
     * process restart until init completes.
     */
    private var sdkInitialized = false
    private val EMAIL_REGEX = Regex("\\s*([^+@]+)\\+*.*(@(?:gmail|google)\\.com)\\s*")

    private val lastEmailPushedToInMobiPref = GlobalPrefs.getGlobalUserSharedPrefs().stringPreference("last_email_pushed_to_inmobi")
    private var lastEmailPushedToInMobi: String? by lastEmailPushedToInMobiPref

    private val unifiedIdsStringPref = GlobalPrefs.getGlobalUserSharedPrefs().stringPreference("unified_ids_string")
    var unifiedIdsStringForFlint: String? by unifiedIdsStringPref

    private fun onSdkInit(error: Error?) {
        if (error == null) {
            sdkInitialized = true
            // Always uses the e-mail of the Flipboard account
            pushUnifiedIds(FlipboardManager.instance.user.getAccount("flipboard")?.userService?.email)
        }
    }

    @JvmStatic
    fun reset() {
        // Both preferences are cleared before the service call, so they stay cleared even when the
        // SDK is not initialised and the exception is swallowed.
        try {
            lastEmailPushedToInMobi = null
            unifiedIdsStringForFlint = null
            InMobiUnifiedIdService.reset()
        } catch (e: SdkNotInitializedException) {
        }
    }

    @JvmStatic
    fun pushUnifiedIds(email: String?) {
        if (!sdkInitialized || ConfigManager.getConfig().disableInMobiUnifiedId) return
        if (email != null) {
            // Compares the raw e-mail, not the normalized one, so a change in case alone still
            // counts as a new e-mail.
            if (email != lastEmailPushedToInMobi) {
                // Clearing the cached IDs here lets the fetch below run for the new e-mail.
                reset()
                val normalizedEmail = normalizeEmail(email)
                InMobiUnifiedIdService.push(InMobiUserDataModel.Builder()
                        .emailId(InMobiUserDataTypes.Builder()
                                .md5(normalizedEmail.md5())
                                .sha1(normalizedEmail.sha1())
                                .sha256(normalizedEmail.sha256())
                                .build())
                        .build())
                lastEmailPushedToInMobi = email
            }
            if (unifiedIdsStringForFlint == null && lastEmailPushedToInMobi != null) {
                InMobiUnifiedIdService.fetchUnifiedIds { unifiedIdsJson, error ->
                    handleFetchResponse(unifiedIdsJson, error)
                }
            }
        }
    }

    private fun handleFetchResponse(unifiedIdsJson: JSONObject?, error: Error?) {
        if (error == null && unifiedIdsJson != null) {
            try {
                val json = JsonUtils.fromJson(unifiedIdsJson.toString(), InMobiFetchResponse::class.java)
                // Each ID becomes "src,envelope" and expiry is dropped. For example, two IDs give
                // "a,x;b,y", and a null ufids list stores null.
                unifiedIdsStringForFlint = json?.ufids?.joinToString(";") { "${it.src},${it.envelope}" }
            } catch (e: Throwable) {
                unifiedIdsStringForFlint = null
                CrashLogger.logException(e, "There was an error unwrapping InMobi unified ID's $unifiedIdsJson")
            }
        }
    }

    public fun init(context: Context) {
        val consentObject = JSONObject().apply {
            put("InMobiSdk.IM_GDPR_CONSENT_AVAILABLE", false)
            put("gdpr", "0")
        }
        InMobiSdk.init(context, "YOUR_INMOBI_ACCOUNT_ID", consentObject) {
            onSdkInit(it)
        }
    }

    @SuppressLint("DefaultLocale")
    fun normalizeEmail(email: String): String {
        val loweredCaseTrimmedEmail = email.toLowerCase()
        val obfuscations = EMAIL_REGEX.matchEntire(loweredCaseTrimmedEmail)
        return if (obfuscations != null) {
            val (_, beforeAt, afterAt) = obfuscations.groupValues
            if (beforeAt.isBlank() || afterAt.isBlank()) {
                loweredCaseTrimmedEmail.trim()
            } else {
                beforeAt.replace(".", "") + afterAt
            }
        } else loweredCaseTrimmedEmail.trim()
    }

    internal data class InMobiIds(val src: String, val envelope: String, val expiry: String)

    private data class InMobiFetchResponse(val ufids: List<InMobiIds>?)
}

/*
 * Runs the GDPR consent flow through the Sourcepoint GDPRConsentLib and keeps its result for the
 * rest of the app. tryGetGdprConsentData decides whether to load the library, buildConsentClient
 * wires its callbacks, and onConsentUiReady shows the consent view as a bottom sheet on phones or
 * a fullscreen dialog otherwise. onConsentReceived stores the outcome in memory and in user prefs,
 * pushes it to InMobi and posts it on consentStringRelay. The flags consentUiShowing,
 * sourcepointLoading and consentUiShown are shared by all callbacks and keep loads and dialogs
 * from overlapping.
 */
package flipboard.app

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import analytics.FullscreenDialogFragment
import app.common.getStringPref
import app.resources.R.style as DialogTheme
import actions.CrashLogger
import com.inmobi.sdk.InMobiSdk
import com.sourcepoint.gdpr_cmplibrary.ConsentLibException
import com.sourcepoint.gdpr_cmplibrary.GDPRConsentLib
import com.sourcepoint.gdpr_cmplibrary.GDPRUserConsent
import dialogs.DialogCallback
import dialogs.PrivacyManagerFragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.CancelableBottomSheetDialog
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.getConfigSetting
import flipboard.util.FlipLog
import org.json.JSONObject
import app.rx.EventBus
import androidx.preference.PreferenceManager

object TabletFeatureFlags {
    private val log = FlipLog.getOrCreate("gdpr_manager")

    enum class GdprOverride(val displayName: String) {
        NO_OVERRIDE("(No override)"),
        FORCE_ENABLE("Force enable"),
        FORCE_DISABLE("Force disable")
    }

    /**
     * Receives the consent string after each successful consent response, or an empty string when
     * none is held.
     */
    val consentStringRelay = EventBus<String>()
    /**
     * True while a consent or privacy-manager view is up; cleared on dismiss, finish, response,
     * error, or when the activity is no longer visible.
     */
    private var consentUiShowing = false
    /**
     * Set when a load starts and cleared only by onConsentReceived or onConsentError, so at most
     * one load runs at a time.
     */
    private var sourcepointLoading = false
    /**
     * Set once a consent view has been displayed and never cleared here, so tryGetGdprConsentData
     * returns false for the rest of the process after that.
     */
    private var consentUiShown = false
    var consentString: String? = null
        private set
    var gdprApplies: Boolean = false
        private set

    /**
     * Shows a cancelable progress dialog that each callback dismisses. updateOnly is true only for
     * the privacy manager path and makes the phone bottom sheet cancelable.
     */
    private fun buildConsentClient(activity: FlipboardActivity, updateOnly: Boolean = false): GDPRConsentLib {
        activity.createProgressOptions().setCancelable(true).show()

        // The lambdas below capture these locals, so the finish callback can dismiss whichever
        // dialog onConsentUiReady created for this client.
        var gdprConsentBottomSheetDialog: CancelableBottomSheetDialog? = null
        var gdprConsentMessageDialog: PrivacyManagerFragment? = null

        // The two builder configurations are chosen only by isBoxer; their arguments are passed as
        // written.
        val consentToolBuilder = if (FlipboardManager.instance.isBoxer) {
            GDPRConsentLib.newBuilder(1142, "android.briefing", 9347, "PRIVACY_MANAGER_ID_BRIEFING", activity)
        } else {
            GDPRConsentLib.newBuilder(1142, "android.flipboard", 6368, "PRIVACY_MANAGER_ID", activity)
        }

        consentToolBuilder.setTargetingParam("GDPR", "True")
        consentToolBuilder.setStagingCampaign(GlobalPrefs.globalSharedPrefs.getBoolean("pref_key_use_gdpr_staging_environment", false))

        consentToolBuilder.setOnConsentUIReady { consentView ->
            onConsentUiReady(activity, updateOnly, consentView,
                { gdprConsentBottomSheetDialog = it },
                { gdprConsentMessageDialog = it })
        }
        consentToolBuilder.setOnConsentUIFinished { onConsentUiFinished(gdprConsentBottomSheetDialog, gdprConsentMessageDialog, it) }
        consentToolBuilder.setOnConsentReady { onConsentReceived(activity, it) }
        consentToolBuilder.setOnError { onConsentError(activity, it) }
        // Anonymous users get no auth id, so their consent is not tied to a uid.
        if (!FlipboardManager.instance.user.isAnonymous()) {
            consentToolBuilder.setAuthId(FlipboardManager.instance.user.uid)
        }
        return consentToolBuilder.build()
    }

    private fun onConsentUiReady(
        activity: FlipboardActivity,
        updateOnly: Boolean,
        consentView: View,
        setBottomSheet: (CancelableBottomSheetDialog?) -> Unit,
        setMessageDialog: (PrivacyManagerFragment?) -> Unit
    ) {
        log.debug { "(GDPR) onConsentUIReady" }
        // Returning without showing when the activity is hidden resets consentUiShowing so a later
        // showPrivacyManager call can run.
        activity.dismissProgressDialog()
        // if the activity is no longer visible, don't go on to show the consent dialog
        if (!activity.isVisible) {
            consentUiShowing = false
            return
        }
        consentUiShown = true
        if (FlipboardManager.instance.isPhone()) {
            // show as bottom sheet
            val rootView = activity.rootView
            // The sheet is sized to the full root view height, and the peek height below matches
            // it so the sheet opens fully expanded.
            val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rootView.height)
            consentView.layoutParams = params
            consentView.setBackgroundColor(Color.TRANSPARENT)
            val bottomSheetDialog = CancelableBottomSheetDialog(activity, DialogTheme.BottomSheetDialogTheme)
            bottomSheetDialog.setContentView(consentView)
            bottomSheetDialog.setDraggable(false)
            bottomSheetDialog.setCanceledOnTouchOutside(false)
            // Only the privacy manager can be cancelled with back; the first-time prompt has to be
            // finished inside the consent view.
            bottomSheetDialog.setCancelable(updateOnly)
            bottomSheetDialog.behavior.setPeekHeight(activity.rootView.height)
            bottomSheetDialog.setOnDismissListener { consentUiShowing = false }
            bottomSheetDialog.show()
            setBottomSheet(bottomSheetDialog)
        } else {
            val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            consentView.layoutParams = layoutParams
            consentView.setBackgroundColor(Color.TRANSPARENT)

            val messageDialog = FullscreenDialogFragment(consentView)
            // The non-phone dialog is never cancelable; it closes through onConsentUiFinished or
            // its own dismissal.
            messageDialog.isCancelable = false
            messageDialog.setDialogCallback(object : DialogCallback() {
                override fun onDismiss(dialog: DialogFragment) {
                    consentUiShowing = false
                }
            })
            messageDialog.show(activity.supportFragmentManager, "gdpr_manager")
            setMessageDialog(messageDialog)
        }
    }

    private fun onConsentUiFinished(gdprConsentBottomSheetDialog: CancelableBottomSheetDialog?, gdprConsentMessageDialog: PrivacyManagerFragment?, consentView: View?) {
        log.debug("(GDPR) onConsentUIFinished")
        // Either reference may be null, depending on which form factor branch ran, so both are
        // dismissed null-safely.
        consentUiShowing = false
        gdprConsentBottomSheetDialog?.dismiss()
        gdprConsentMessageDialog?.dismiss()
    }

    private fun onConsentReceived(activity: FlipboardActivity, consent: GDPRUserConsent) {
        activity.dismissProgressDialog()

        consentUiShowing = false
        sourcepointLoading = false

        // gdprApplies is true only when the TC data value is exactly 1. When it is false,
        // consentString keeps its previous value.
        gdprApplies = consent.TCData["IABTCF_gdprApplies"] == 1
        // The retrieved flag depends only on whether the library returned a string, not on whether
        // GDPR applies.
        setConsentRetrieved(consent.consentString != null)
        if (gdprApplies) {
            consentString = consent.consentString
        }

        updateInMobiConsent()
        consentStringRelay.post(consentString ?: "")
    }

    private fun onConsentError(activity: FlipboardActivity, error: ConsentLibException) {
        // Clearing both flags lets a later tryGetGdprConsentData call try again; consentUiShown is
        // left as it was.
        activity.dismissProgressDialog()
        consentUiShowing = false
        sourcepointLoading = false
        CrashLogger.logException(error, "SourcePoint GDPR Library failed to load")
    }

    private fun isGdprEnabled(): Boolean {
        // The override pref holds an ordinal of GdprOverride as a string. For example, "1" forces
        // on, "2" forces off, and a missing value becomes "0", which defers to the server config.
        val value = (getStringPref(GlobalPrefs.globalSharedPrefs, "pref_key_override_enable_gdpr_consent") ?: "0").toInt()
        return when (value) {
            GdprOverride.FORCE_ENABLE.ordinal -> true
            GdprOverride.FORCE_DISABLE.ordinal -> false
            else -> !getConfigSetting().disableConsentGDPR
        }
    }

    /**
     * Stored per user in globalUserSharedPrefs, so a different user starts without retrieved
     * consent.
     */
    private fun hasConsentRetrieved(): Boolean {
        return GlobalPrefs.globalUserSharedPrefs.getBoolean("pref_key_gdpr_consent_retrieved", false)
    }

    private fun setConsentRetrieved(retrieved: Boolean) {
        val userSharedPrefsEditor = GlobalPrefs.globalUserSharedPrefs.edit()
        userSharedPrefsEditor.putBoolean("pref_key_gdpr_consent_retrieved", retrieved)
        userSharedPrefsEditor.apply()
    }

    /**
     * Loads the consent library unless GDPR is disabled, consent was already retrieved (and no
     * reload is forced), or the consent UI was already shown or is still loading.
     * Returns true if the Consent library is called.
     */
    fun tryGetGdprConsentData(activity: FlipboardActivity, forceReload: Boolean = false): Boolean {
        log.debug {
            "(GDPR) [${activity.localClassName}] tryGetGdprConsentData, GDPR enabled: ${isGdprEnabled()}" +
                    ", GDPR String: $consentString,  Flipboard uid: ${FlipboardManager.instance.user.isLoggedIn()}"
        }

        // Checks run in order: GDPR disabled, consent already stored (unless forceReload), a view
        // already shown this process, or a load in progress each return false without building a
        // client.
        return if (!isGdprEnabled() || (!forceReload && hasConsentRetrieved()) || consentUiShown
            || sourcepointLoading) {
            false
        } else {
            // Set before run() so a second call made before any callback fires is rejected.
            sourcepointLoading = true
            log.debug("(GDPR) loading Sourcepoint")
            val gdprConsentClient = buildConsentClient(activity)
            gdprConsentClient.run()
            true
        }
    }

    fun tryShowGdprPrompt(activity: FlipboardActivity, forceReload: Boolean = false) = tryGetGdprConsentData(activity, forceReload)

    /** The privacy consent setting is offered where GDPR applies. */
    fun isAvailable() = isGdprEnabled()

    fun showPrivacyManager(activity: FlipboardActivity) {
        log.debug("(GDPR) [${activity.localClassName}] tryShowGdprPrivacyManager")
        // gdprApplies is only set by onConsentReceived, so the privacy manager opens only after a
        // consent response in this process reported that GDPR applies.
        if (isGdprEnabled() && gdprApplies && !consentUiShowing) {
            consentUiShowing = true
            val gdprConsentClient = buildConsentClient(activity, true)
            gdprConsentClient.showPm()
        }
    }

    /**
     * Removes the library's own keys and every IABTCF_ key from the default shared prefs. The
     * per-user retrieved flag and the in-memory consentString and gdprApplies are left unchanged.
     */
    fun clearConsentPreferences(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        editor.remove("sp.gdpr.consentUUID")
        editor.remove("sp.gdpr.metaData")
        editor.remove("sp.gdpr.euconsent")
        editor.remove("sp.gdpr.authId")
        editor.remove("sp.gdpr.userConsent")
        editor.apply()

        // Keys are read from a snapshot taken after the first apply, and each IABTCF_ key is
        // removed with its own editor.
        prefs.all.keys.filter { key ->
            key.startsWith("IABTCF_")
        }.forEach { key ->
            val editor2 = prefs.edit()
            editor2.remove(key)
            editor2.apply()
        }
    }

    fun shouldShowGdprConsent(): Boolean {
        // Unlike tryGetGdprConsentData, this ignores the in-memory load and shown flags and also
        // requires a logged-in user.
        return isGdprEnabled() && !hasConsentRetrieved() && FlipboardManager.instance.user.isLoggedIn()
    }

    /**
     * Example: gdprApplies false and consentString null send {"gdpr_consent_available": false,
     * "gdpr": "0"} with no gdpr_consent key.
     */
    private fun updateInMobiConsent() {
        val jsonObject = JSONObject()
        jsonObject.put("gdpr_consent_available", !consentString.isNullOrBlank())
        jsonObject.put("gdpr", if (gdprApplies) "1" else "0")

        consentString?.let {
            jsonObject.put("gdpr_consent", it)
        }
        InMobiSdk.updateGDPRConsent(jsonObject);
    }
}

/*
 * Reads the Play install referrer, until a stored flag marks it read, and turns it into
 * attribution data and a lengthened share link. readInstallReferrer waits for the first loading
 * indicator ShowEvent and only then opens the referrer connection. When setup returns OK, the
 * listener passes the referrer query and install begin time to handleReferrerQuery, sets the flag
 * and ends the connection. handleReferrerQuery lengthens any flipit link found within an hour of
 * install begin and publishes it through referralUrlRequest. It also logs a usage event from the
 * utm parameters and stores campaign details in global prefs.
 */
package flipboard.service

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import flipboard.model.LengthenURLResponse
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import app.common.LoadingIndicatorTracker
import app.common.subscribeOnIo
import java.util.concurrent.TimeUnit
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import observers.ObserverAdapter
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import reporting.ErrorReporter

object InstallReferrerHandler {
    /**
     * Watches loading events from readInstallReferrer until the first ShowEvent;
     * finishReferrerRead disposes and clears it.
     */
    private var referrerSubscription: Disposable? = null

    /**
     * Being a BehaviorSubject, it replays the latest lengthened response to anyone who subscribes
     * later.
     */
    private val referral = BehaviorSubject.create<LengthenURLResponse>()

    /** The lengthened flip.it link of the install referrer, once it is known. */
    @JvmField
    val referralUrlRequest: Observable<LengthenURLResponse> = referral.hide()

    private val log = FlipLog.createWithDefaults("install_referrer")

    private val referrerValidMillis = TimeUnit.HOURS.toMillis(1)

    private fun startReferrerConnection(context: Context) {
        val referrerClient = InstallReferrerClient.newBuilder(context).build()
        referrerClient.startConnection(InstallReferrerListener(referrerClient))
    }

    private fun handleReferrerQuery(
        query: String,
        installBeginTimestampMillis: Long
    ) {
        log.d("query string: $query")
        // The referrer is a bare query string; attach it to a Play Store URL to read its parameters.
        val install: HttpUrl = "https://play.google.com/store/apps/details?$query".toHttpUrlOrNull() ?: return
        val nowMillis = System.currentTimeMillis()
        // The window is inclusive: with install begin at 1,000,000 ms the link is lengthened up to
        // 4,600,000 ms; after that, attribution and prefs are still written.
        val validUntilMillis = installBeginTimestampMillis + referrerValidMillis
        val isValidReferrer = nowMillis <= validUntilMillis
        val flipit = install.queryParameter("flipit")
        if (isValidReferrer && !flipit.isNullOrBlank()) {
            log.d("flip.it URL: $flipit")
            // A response goes to onLengthenedUrl and a failure to onFlipitError; the request is
            // subscribed through subscribeOnIo.
            FlipboardManager.instance.apiClient.lengthenUrl(flipit)
                    .subscribeOnIo()
                    .doOnNext { onLengthenedUrl(it) }
                    .doOnError { onFlipitError(it) }
                    .subscribe(ObserverAdapter())
        }
        val campaign = install.queryParameter("utm_campaign")
        val source = install.queryParameter("utm_source")
        val method = install.queryParameter("utm_medium")
        // Any exception from building or submitting the event is swallowed, so the prefs below are
        // still written.
        try {
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.install_attribution, UsageEvent.EventCategory.app)
            usageEvent.set(UsageEvent.CommonEventData.target_id, campaign)
            usageEvent.set(UsageEvent.CommonEventData.type, install.queryParameter("utm_content"))
            usageEvent.set(UsageEvent.CommonEventData.item_type, install.queryParameter("utm_term"))
            usageEvent.set(UsageEvent.CommonEventData.source, source)
            usageEvent.set(UsageEvent.CommonEventData.method, method)
            usageEvent.set(UsageEvent.CommonEventData.url, flipit)
            usageEvent.submit()
        } catch (ignore: Exception) {}

        // With medium seneca and a non-blank source, the stored installed version is cleared and
        // replaced by the source.
        if ("seneca" == method && !source.isNullOrBlank()) {
            val manager = FlipboardManager.instance
            manager.clearInstalledVersion()
            val prefs = getGlobalSharedPrefs().edit()
            prefs.putString("installed_version", source)
            prefs.apply()
        }
        // Update flags for this install / initial launch.
        val prefs = getGlobalSharedPrefs().edit()
        if ("briefing" == source) {
            prefs.putBoolean("from_briefing", true)
        }
        // A null campaign clears the key, since SharedPreferences treats putString with null as a
        // removal.
        prefs.putString("campaign", campaign)
        prefs.apply()
    }

    /**
     * Publishes to referralUrlRequest before persisting the response text and recording it with
     * ErrorReporter.
     */
    private fun onLengthenedUrl(it: LengthenURLResponse) {
        log.d("lengthen URL response: $it")
        referral.onNext(it)
        val prefs = getGlobalSharedPrefs().edit()
        prefs.putString("key_playstore_flipit_redirect", it.toString())
        prefs.apply()
        ErrorReporter.record(it)
        ErrorReporter.report()
    }

    private fun onFlipitError(it: Throwable) {
        ErrorReporter.reportError(it)
    }

    private class InstallReferrerListener(
        private val referrerClient: InstallReferrerClient
    ) : InstallReferrerStateListener {
        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            // Only OK is handled; any other code leaves the read flag false, so a later
            // readInstallReferrer call tries again.
            when (responseCode) {
                InstallReferrerClient.InstallReferrerResponse.OK -> {
                    log.d("InstallReferrer connected")
                    val response = referrerClient.installReferrer
                    val installReferrerClickTimestampSeconds = response.installBeginTimestampSeconds
                    val queryString = response.installReferrer
                    if (!queryString.isNullOrBlank()) {
                        // Seconds become milliseconds so handleReferrerQuery can compare against
                        // System.currentTimeMillis.
                        val installReferrerClickTimestampMillis =
                                TimeUnit.SECONDS.toMillis(installReferrerClickTimestampSeconds)
                        handleReferrerQuery(
                                queryString,
                                installReferrerClickTimestampMillis
                        )
                    }
                    // Set even when the referrer string was blank, so later readInstallReferrer
                    // calls return early.
                    val prefs = GlobalPrefs.getGlobalNoBackupSharedPrefs().edit()
                    prefs.putBoolean("pref_install_referrer_is_read", true)
                    prefs.apply()
                    referrerClient.endConnection()
                }
            }
        }

        override fun onInstallReferrerServiceDisconnected() {}
    }

    private fun isLoadedEvent(
        event: LoadingIndicatorTracker.LoadingEvent
    ): Boolean {
        return event is LoadingIndicatorTracker.LoadingEvent.ShowEvent
    }

    private fun finishReferrerRead(
        context: Context,
        event: LoadingIndicatorTracker.LoadingEvent
    ) {
        // The event itself is not used; disposing right after starting the connection makes the
        // read happen for one ShowEvent only.
        startReferrerConnection(context)
        referrerSubscription?.dispose()
        referrerSubscription = null
    }

    fun readInstallReferrer(context: Context) {
        val doNotDoReadI19r =
                GlobalPrefs.getGlobalNoBackupSharedPrefs().getBoolean("pref_install_referrer_is_read", false)
        if (doNotDoReadI19r) {
            return
        }

        referrerSubscription = LoadingIndicatorTracker.events
                .filter { isLoadedEvent(it) }
                .doOnNext { finishReferrerRead(context, it) }
                .subscribeWith(ObserverAdapter())
    }
}

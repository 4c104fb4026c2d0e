/*
 * Configures and starts the Comscore analytics SDK with a single publisher client, then keeps one
 * persistent label in step with the user's US privacy choice. start has to run first, because it
 * registers the publisher configuration that applyConsent later looks up by id. start then
 * subscribes to the privacy data on the IO scheduler. Each emitted entry updates the label, and
 * stream errors go to the crash logger.
 */
package analytics

import actions.CrashLogger
import android.content.Context
import app.common.observeOnIo
import com.comscore.Analytics
import com.comscore.PublisherConfiguration
import flipboard.app.BuildConfig
import flipboard.app.ConsentManager
import flipboard.util.FlipLog
import flipboard.app.UsPrivacyData
import observers.ObserverAdapter

object ComscoreHelper {
    private val log = FlipLog.createWithDefaults("ComscoreHelper")

    private fun applyConsent(entry: UsPrivacyData.Entry?) {
        entry?.let {
            val publisherConfiguration = Analytics.getConfiguration().getPublisherConfiguration("YOUR_COMSCORE_PUBLISHER_ID")
            if (publisherConfiguration != null) {
                // Only rejectedAll gives "0" and every other entry gives "1". A null entry is
                // skipped above, so the label keeps its earlier value.
                publisherConfiguration.setPersistentLabel("cs_ucfr", if (entry == UsPrivacyData.Entry.rejectedAll) "0" else "1")
                Analytics.notifyHiddenEvent()
            }
        }
    }

    private fun logError(cause: Throwable) {
        CrashLogger.logException(cause, null)
    }

    fun start(context: Context) {
        val staging = BuildConfig.BUILD_TYPE == "staging"

        if (staging) {
            log.d("Start Comscore library")
        }

        val pubConfig = PublisherConfiguration.Builder()
                .publisherId("YOUR_COMSCORE_PUBLISHER_ID")
                .build()

        val comscoreConfig = Analytics.getConfiguration()
        comscoreConfig.addClient(pubConfig)

        // Validation mode is switched on only for staging builds.
        if (staging) {
            comscoreConfig.enableImplementationValidationMode()
        }

        Analytics.start(context)

        ConsentManager.getUsPrivacyData()
                .observeOnIo()
                .doOnNext {
                    applyConsent(it)
                }
                .doOnError {
                    logError(it)
                }
                .subscribe(ObserverAdapter())
    }
}

/*
 * Supplies the app-specific side of usage reporting: device, user, network, version and session
 * fields for events, JSON reading and writing, a Firebase forwarder and a crash reporter.
 * Construction registers the object as the companion's instance and starts a daily timer that
 * renews the session id. It also renews the id once immediately and forwards network-available
 * events to the base class. The session id is built from launch counters kept in preferences, so
 * every renewal also counts as a launch.
 */
package app.usage

import actions.logToServer
import experiments.Experiments
import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.Log
import app.common.FileUtil
import app.common.StringUtils
import app.common.isDarkTheme
import app.onboarding.NglExperiment
import flipboard.io.NetworkAvailable
import flipboard.json.JsonUtils
import flipboard.service.ConfigManager
import flipboard.service.ContentGuideManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import flipboard.util.FlipLog
import flipboard.json.JsonIterator
import okhttp3.OkHttpClient
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

/**
 * Passes the companion's sendToFirebase and logToServer to the base constructor as function
 * references.
 */
class FlipboardUsageManager(appContext: Context, httpClient: OkHttpClient) : UsageManager(
        appContext, httpClient, FlipboardUsageManager.Companion::sendToFirebase, ::logToServer) {

    /**
     * Built on first use from a fixed version name and code, chosen by isBoxer, plus the
     * internal-package flag.
     */
    private val versionString: String by lazy {
        UsageManager.constructAppVersionString(
                if (FlipboardManager.instance.isBoxer) "3.3.8" else "4.2.90",
                if (FlipboardManager.instance.isBoxer) 3174 else 5210,
                FlipboardManager.instance.isInternalPackage,
                false)
    }
    /**
     * Null only until init calls renewSessionId. After that it changes on each timer run.
     */
    private var sessionId: String? = null

    companion object {
        /**
         * Set in init, so reportCrash needs a constructed manager. A later construction replaces
         * it.
         */
        lateinit var instance: FlipboardUsageManager

        /**
         * Builds a crash_report event from the last section, item, URL and screen recorded in
         * crashInfo. The exception class is stored as type and the thread name as target_id, and
         * the event is added straight to the cache.
         */
        fun reportCrash(thread: Thread, ex: Throwable) =
            UsageEvent.create(UsageEvent.EventAction.crash_report, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.section_id,
                            FlipboardManager.instance.crashInfo.lastSectionId)
                    .set(UsageEvent.CommonEventData.item_id,
                            FlipboardManager.instance.crashInfo.lastItemId)
                    .set(UsageEvent.CommonEventData.url,
                            FlipboardManager.instance.crashInfo.lastItemSourceUrl)
                    .set(UsageEvent.CommonEventData.nav_from,
                            FlipboardManager.instance.crashInfo.lastEnteredScreen)
                    .set(UsageEvent.CommonEventData.type, ex.javaClass.name)
                    .set(UsageEvent.CommonEventData.target_id, thread.name)
                    .let {
                        FlipboardUsageManager.instance.addToCache(listOf(it))
                    }

        /**
         * Copies each event_data entry into a Bundle, keeping Int, Long, String, Float and Double
         * types and turning anything else into its string. Null event_data gives an empty Bundle.
         */
        fun sendToFirebase(event: UsageEvent) {
            val extras = Bundle()
            event.event_data?.entries?.forEach({ entry ->
                val (key, value) = entry

                when (value) {
                    is Int -> extras.putInt(key, value)
                    is Long -> extras.putLong(key, value)
                    is String -> extras.putString(key, value)
                    is Float -> extras.putFloat(key, value)
                    is Double -> extras.putDouble(key, value)
                    else -> extras.putString(key, value.toString())
                }
            })

        // The analytics event name joins category and action with an underscore.
        FlipboardManager.instance.analytics.logEvent("${event.event_category}_${event.event_action}", extras)
        }
    }

    private val log = FlipLog.createWithDefaults("usage")

    init {
        FlipboardUsageManager.instance = this

        val nowDate = Calendar.getInstance()
        // Minutes since midnight plus one, in milliseconds, with seconds ignored: at 23:30 this is
        // (1410 * 60 + 60) * 1000 = 84,660,000.
        val nowInMilliseconds = (((nowDate.get(Calendar.HOUR_OF_DAY) * 60 + nowDate.get(Calendar.MINUTE)) * 60 + 60) * 1000).toLong()
        val dayInMilliseconds: Long = (24 * 60 * 60 * 1000).toLong()
        val showUsageTimer = Timer("usage")
        // The first run comes after a day minus that value, which is 1,740,000 ms (29 minutes) in
        // the example. After that it runs every 24 hours on the timer's own thread.
        showUsageTimer.schedule(object : TimerTask() {
            override fun run() {
                renewSessionId()
            }
        }, dayInMilliseconds - nowInMilliseconds, dayInMilliseconds)
        // Renewing here as well means a session id exists before the first event is built.
        renewSessionId()

        // Only NetworkAvailable events reach the base class's networkBecameAvailable.
        FlipboardManager.instance.networkMonitor.networkEvents()
                .filter({ it is NetworkAvailable })
                .subscribe({ networkBecameAvailable() })

    }

    override final fun getUdid() = FlipboardManager.instance.udid
    override final fun getUserId() = FlipboardManager.instance.user.uid.toLong()
    override final fun getContentGuideEdition() = (ContentGuideManager.getCurrentEdition()?.locale ?: ContentGuideManager.getLocale())
    override final fun getAppMode() = FlipboardManager.instance.getDeviceType()
    override final fun getActivatedVersion() = FlipboardManager.instance.getInstalledVersion()
    override final fun getRunningExperiments() = Experiments.getRunningExperiments()
    override final fun getNetwork() = FlipboardManager.instance.networkMonitor.getNetworkType()
    /**
     * Returns true when the from_briefing pref is set, and null rather than false otherwise.
     * getVariant follows the same value-or-null pattern with "ngl".
     */
    override final fun getFromBriefing() = (if (FlipboardManager.instance.getPrefs().getBoolean("from_briefing", false)) true else null)
    override final fun getVariant() = (if (NglExperiment.instance.shouldStartInNgl()) "ngl" else null)
    override final fun getProductType() = (if (FlipboardManager.instance.isBoxer) UsageEvent.ProductType.briefing_plus else UsageEvent.ProductType.android)
    override final fun getSessionId() = sessionId
    override final fun getVersion() = versionString
    /**
     * These two atomically raise and lower the network monitor's shared uploadCount.
     */
    override final fun startingUpload() { FlipboardManager.instance.networkMonitor.uploadCount.incrementAndGet() }
    override final fun finishedUpload() { FlipboardManager.instance.networkMonitor.uploadCount.decrementAndGet() }
    override final fun getReferringCampaign() = FlipboardManager.instance.prefs.getString("campaign", null)

    override final fun getNetworkOperatorName() = (FlipboardManager.instance.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName
    override final fun isInDarkTheme() = FlipboardManager.instance.appContext.isDarkTheme()
    /**
     * Internal packages send to the beta host from the config, and all others to the regular one.
     */
    override final fun getUsageUrl(): String? {
        val config = ConfigManager.getConfig()
        return if (FlipboardManager.instance.isInternalPackage)
            config.betaUsageV2Host
        else
            config.usageV2Host
    }

    /**
     * Session ids are of the format "YY-DDD-SS":
     *
     * It's the year, the day of the year, and the launch count modulo 100.
     * This method is called once at startup and then daily.
     */
    fun renewSessionId() {
        log.d { "Renewing session ID" }
        // Both counters persist in preferences and grow by one on every call, including the daily
        // timer runs. currentVersionLaunchCount is stored but not used in the id.
        val prefs = FlipboardManager.instance.getPrefs()

        var launches = prefs.getInt("launchCount", 0)
        var currentVersionLaunches = prefs.getInt("currentVersionLaunchCount", 0)
        launches++
        currentVersionLaunches++
        val editor = prefs.edit()
        editor.putInt("launchCount", launches)
        editor.putInt("currentVersionLaunchCount", currentVersionLaunches)
        editor.apply()

        val calendar = Calendar.getInstance()
        // With year % 100 = 7, day 45 and 123 launches, the id is "07-045-23".
        sessionId = StringUtils.format("%02d-%03d-%02d",
                (calendar.get(Calendar.YEAR) % 100),
                calendar.get(Calendar.DAY_OF_YEAR),
                (launches % 100))
    }

    override final fun onUsageEventsSent(usageEvents: MutableList<UsageEvent>) {
        // Skips all per-event work when logging is off. Otherwise it logs each event's category
        // and action, then its pretty-printed JSON.
        if (log.isLoggingEnabled) {
            for (usageEvent in usageEvents) {
                log.d { "${usageEvent.event_category} / ${usageEvent.event_action} :" }
                log.d { FileUtil.prettyJson(this.serialize(usageEvent)) }
            }
        }
    }

    // Parse usage events from an InputStream
    override fun readValues(inputStream: InputStream): MutableList<UsageEvent> {
        // Streams UsageEvent objects from the input and reads them all into one mutable list.
        val events = JsonUtils.streamFrom(inputStream, UsageEvent::class.java)
        return JsonIterator.readAll(events).toMutableList()
    }

    // Write a usage event as JSON to a stream
    override fun serialize(usageEvent: Any, outputStream: OutputStream) {
        JsonUtils.writeToStream(usageEvent, outputStream)
    }

    // Serialize a usage event
    override fun serialize(usageEvent: Any): String {
        return JsonUtils.toJson(usageEvent)
    }
}

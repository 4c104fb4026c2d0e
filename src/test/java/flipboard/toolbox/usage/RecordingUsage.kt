/*
 * Replaces the static usage manager with one that records instead of uploading. Its submit
 * callback keeps each event's action, category and a copy of its data in a list that install
 * returns. Every other hook answers null, zero, false, a fixed version string or an empty result,
 * so nothing is read from the device or written out. Tests call install before triggering the code
 * under test, then read or clear the list.
 */
package flipboard.toolbox.usage

import android.content.Context
import okhttp3.OkHttpClient
import java.io.InputStream
import java.io.OutputStream

/** Installs a usage manager that uploads nothing and keeps each submitted event, for tests. */
object RecordingUsage {
    class Submitted(val action: UsageEvent.EventAction?, val category: UsageEvent.EventCategory?, val data: Map<String, Any?>)

    fun install(context: Context): MutableList<Submitted> {
        val submitted = mutableListOf<Submitted>()
        UsageEvent.usageManager = object : UsageManager(context, OkHttpClient(),
                { submitted += Submitted(it.event_action, it.event_category, HashMap(it.event_data!!)) }, { _, _ -> }) {
            override fun getUdid(): String? = null
            override fun getUserId() = 0L
            override fun getContentGuideEdition(): String? = null
            override fun getAppMode(): Any? = null
            override fun getActivatedVersion(): Any? = null
            override fun getRunningExperiments(): Any? = null
            override fun getNetwork(): Any? = null
            override fun getFromBriefing(): Boolean? = null
            override fun getVariant(): String? = null
            override fun getProductType() = UsageEvent.ProductType.android
            override fun getSessionId(): String? = null
            override fun getVersion() = "test"
            override fun startingUpload() {}
            override fun finishedUpload() {}
            override fun getReferringCampaign(): String? = null
            override fun getNetworkOperatorName(): String? = null
            override fun isInDarkTheme() = false
            override fun getUsageUrl(): String? = null
            override fun onUsageEventsSent(usageEvents: MutableList<UsageEvent>) {}
            override fun readValues(inputStream: InputStream): MutableList<UsageEvent> = mutableListOf()
            override fun serialize(usageEvent: Any, outputStream: OutputStream) {}
            override fun serialize(usageEvent: Any) = ""
        }
        return submitted
    }
}

/*
 * Events flow from submit into an in-memory list guarded by its own monitor. Every twentieth
 * event, or a call to networkBecameAvailable, moves the whole list into a batch that one
 * background thread uploads. Each upload first takes and deletes what the cache file holds, sends
 * it with the batch as newline-separated serialized events, and on any failure writes all of them
 * back to the file. Subclasses supply the per-event properties, the url, the serialization and the
 * upload callbacks.
 */
package flipboard.toolbox.usage

import android.content.Context
import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Executors

/**
 * Collects the usage events the app submits and uploads them in batches to the usage host. Events
 * that can't be sent are kept in a cache file and sent with the next batch. The app supplies the
 * properties that go with every event (who, which version, which network) and the JSON format.
 */
abstract class UsageManager(
    private val appContext: Context,
    private val httpClient: OkHttpClient,
    private val sendToFirebase: (UsageEvent) -> Unit,
    private val logToServer: (Throwable, String?) -> Unit,
) {
    private val pending = ArrayList<UsageEvent>()
    private val cacheLock = Any()
    /**
     * One thread, so uploads run one at a time in the order they were queued and never read or
     * rewrite the cache alongside each other.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val cacheFile: File
        get() = File(appContext.filesDir, "usage-cache")

    abstract fun getUdid(): String?
    abstract fun getUserId(): Long
    abstract fun getContentGuideEdition(): String?
    abstract fun getAppMode(): Any?
    abstract fun getActivatedVersion(): Any?
    abstract fun getRunningExperiments(): Any?
    abstract fun getNetwork(): Any?
    abstract fun getFromBriefing(): Boolean?
    abstract fun getVariant(): String?
    abstract fun getProductType(): UsageEvent.ProductType
    abstract fun getSessionId(): String?
    abstract fun getVersion(): String
    abstract fun startingUpload()
    abstract fun finishedUpload()
    abstract fun getReferringCampaign(): String?
    abstract fun getNetworkOperatorName(): String?
    abstract fun isInDarkTheme(): Boolean
    abstract fun getUsageUrl(): String?
    abstract fun onUsageEventsSent(usageEvents: MutableList<UsageEvent>)
    abstract fun readValues(inputStream: InputStream): MutableList<UsageEvent>
    abstract fun serialize(usageEvent: Any, outputStream: OutputStream)
    abstract fun serialize(usageEvent: Any): String

    /**
     * Renames the JVM getter, which would otherwise be getProductType and clash with the abstract
     * method of that name.
     */
    @get:JvmName("productTypeValue")
    val productType: UsageEvent.ProductType
        get() = getProductType()

    /** Queues the event; a full batch is uploaded. */
    fun submit(event: UsageEvent, shouldRecycle: Boolean) {
        try {
            // A failure in this hook is reported and swallowed, so the event is still queued.
            sendToFirebase(event)
        } catch (e: Exception) {
            logToServer(e, "usage firebase")
        }
        val batch = synchronized(pending) {
            pending.add(event)
            // This return leaves submit itself, since synchronized is inline: with 19 queued
            // events nothing is uploaded; the 20th copies all 20 into a batch and empties the list
            // under the lock.
            if (pending.size < BATCH_SIZE) return
            ArrayList(pending).also { pending.clear() }
        }
        executor.execute { upload(batch) }
    }

    /** Uploads what is queued and what the cache holds; call when the network comes back. */
    fun networkBecameAvailable() {
        // Runs even with nothing queued, because upload still sends whatever the cache file holds.
        val batch = synchronized(pending) { ArrayList(pending).also { pending.clear() } }
        executor.execute { upload(batch) }
    }

    /** Keeps events to send later. */
    fun addToCache(events: List<UsageEvent>) {
        synchronized(cacheLock) {
            // Opened in append mode, so events from several failed uploads accumulate, one per
            // line.
            FileOutputStream(cacheFile, true).use { out ->
                for (event in events) {
                    serialize(event, out)
                    out.write('\n'.code)
                }
            }
        }
    }

    private fun readCache(): MutableList<UsageEvent> = synchronized(cacheLock) {
        if (!cacheFile.exists()) return mutableListOf()
        val events = try {
            FileInputStream(cacheFile).use { readValues(it) }
        } catch (e: Exception) {
            mutableListOf()
        }
        // Deleted after every read attempt, including one that failed to parse, so the same cached
        // events are not sent twice.
        cacheFile.delete()
        events
    }

    private fun upload(batch: MutableList<UsageEvent>) {
        // Cached events come first, then the new batch.
        val events = readCache().apply { addAll(batch) }
        if (events.isEmpty()) return
        val url = getUsageUrl()
        // Without a usage url nothing is sent; every event goes back to the cache for a later
        // upload.
        if (url.isNullOrEmpty()) {
            addToCache(events)
            return
        }
        startingUpload()
        try {
            val body = ByteArrayOutputStream().also { out -> events.forEach { serialize(it, out); out.write('\n'.code) } }.toByteArray()
            val request = Request.Builder().url(url).post(body.toRequestBody("application/json".toMediaType())).build()
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) onUsageEventsSent(events) else addToCache(events)
            }
        } catch (e: Exception) {
            Log.w("usage", "usage upload failed", e)
            addToCache(events)
        } finally {
            // Runs after every startingUpload, whether the request succeeded, failed or threw.
            finishedUpload()
        }
    }

    /**
     * In constructAppVersionString internal wins over beta, so both flags true still give
     * "4.2.90-internal (5210)".
     */
    companion object {
        private const val BATCH_SIZE = 20

        /** For example "4.2.90 (5210)", with "-internal" or "-beta" for those builds. */
        @JvmStatic
        fun constructAppVersionString(versionName: String, versionCode: Int, internal: Boolean, beta: Boolean): String =
            versionName + (if (internal) "-internal" else if (beta) "-beta" else "") + " ($versionCode)"
    }
}

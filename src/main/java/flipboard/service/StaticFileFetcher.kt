package flipboard.service

import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable
import java.io.File

/** The static files the server publishes, by their file name. */
enum class StaticFile(val filename: String) {
    CONTENT_GUIDE("contentGuide.json")
}

/**
 * Fetches a static file, sending the Last-Modified date of the copy kept in the cache so that an
 * unchanged file comes back as 304 and the cached copy is used.
 */
class StaticFileFetcher private constructor(private val staticFile: StaticFile) {

    private val cacheFile: File
        get() = File(FlipboardManager.requireInstance().appContext.cacheDir, "static-" + staticFile.filename)

    private val stampFile: File
        get() = File(cacheFile.path + ".stamp")

    /** A fresh copy as an UncachedByteArrayBody; the cached copy as a flagged ByteArrayBody. */
    fun load(): Observable<FlaggedRequestBody> {
        val lastModified = if (stampFile.exists() && cacheFile.exists()) stampFile.readText() else null
        // The edition the user chose in the settings, else the system's.
        return FlipboardManager.requireInstance().flapClient.client
            .getStaticFileResponse(staticFile.filename, null, lastModified, ContentGuideManager.getLanguage(), ContentGuideManager.getLocale(), emptyMap())
            .map { response ->
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    val bytes = body.bytes()
                    cacheFile.writeBytes(bytes)
                    response.headers()["Last-Modified"]?.let { stampFile.writeText(it) }
                    log.debug("[%s] fetched %d bytes", staticFile.filename, bytes.size)
                    UncachedByteArrayBody(bytes)
                } else if (response.code() == 304 && cacheFile.exists()) {
                    ByteArrayBody(cacheFile.readBytes(), true)
                } else {
                    DefaultFlaggedRequestBody()
                }
            }
    }

    companion object {
        @JvmField
        val log: FlipLog = FlipLog.getOrCreate("static_files")

        @JvmStatic
        fun get(staticFile: StaticFile): StaticFileFetcher = StaticFileFetcher(staticFile)
    }
}

/*
 * Records API request/response pairs as JSON files in a cache subdirectory for debugging. The
 * interceptor lets each request proceed and then, for API requests that produced a response,
 * builds a RequestLogEntry from a peeked copy of the body. Any IOException from the call is
 * rethrown only after logging. writeLogFile saves each entry and then prunes the directory to the
 * newest MAX_LOG_FILES by modification time. readLogEntries reads the directory back, newest
 * first.
 */
package flipboard.io

import android.util.Log
import androidx.collection.ArrayMap
import flipboard.json.JsonUtils
import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager
import flipboard.util.FlipLog
import okhttp3.Interceptor
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Comparator
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

object RequestLogger {
    /**
     * Gives callers an instance accessor; it returns this object itself.
     */
    val instance get() = this

    /**
     * A plain file occupying the directory's name is deleted first, because otherwise mkdirs could
     * not create the directory.
     */
    private val logDir: File = File(FlipboardManager.instance.appContext.cacheDir, "requestLogs").apply {
        if (this.isFile) {
            this.delete()
        }
        this.mkdirs()
    }

    val interceptor: Interceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()

            val logEntry = RequestLogEntry()
            logEntry.url = originalRequest.url.toString()
            // Taken before proceed, so the file name records when the request started.
            logEntry.startTimeUTC = System.currentTimeMillis()

            var response: Response? = null
            var exception: IOException? = null
            // The IOException is held rather than thrown so the entry can be written before the
            // exception reaches the caller.
            try {
                // try the request
                response = chain.proceed(originalRequest)
                // Replaces the original URL with the one on the final request, which can differ
                // after redirects or changes made further down the chain.
                logEntry.url = response.request.url.toString()
            } catch (e: IOException) {
                // exceptions are re-thrown below
                exception = e
            }

            // Non-API requests and failed calls with no response skip logging entirely and just
            // return or rethrow.
            if (logEntry.isFlipboardApiRequest && response != null) {
                // Wrapped in a try-catch to guarantee that parsing errors don't prevent response
                // from being returned to the client.
                try {
                    logEntry.flJobId = FlipboardManager.instance.networkMonitor.getFlJobId(response)
                    logEntry.httpMethod = originalRequest.method

                    // read data from response

                    if (exception != null) {
                        logEntry.response = ArrayMap<String, Any>().apply {
                            put("exception", exception)
                        }
                    } else {
                        // The peekBody call below buffers up to the whole body without consuming
                        // it, so the response returned to the caller can still be read in full.
                        logEntry.statusCode = response.code

                        // inspect content

                        response.peekBody(Int.MAX_VALUE.toLong()).let { responseBody ->

                            // capture the number of bytes before trying to decompress the response
                            // body, so this reflects the network request size
                            logEntry.responseSizeBytes = responseBody.contentLength()

                            // decompress compressed response
                            var `in`: InputStream = responseBody.byteStream()
                            // An encoding other than gzip or deflate is left undecoded here rather
                            // than rejected, unlike openResponseStream.
                            val contentEncoding = response.header("Content-Encoding")
                            if (contentEncoding != null) {
                                if (contentEncoding.equals("gzip", true)) {
                                    `in` = GZIPInputStream(`in`)
                                } else if (contentEncoding.equals("deflate", true)) {
                                    `in` = InflaterInputStream(`in`)
                                }
                            }

                            // updateFeed bodies are read as a sequence of JSON objects, each
                            // parsed as a Map and collected under "streamed".
                            if (logEntry.url.contains("updateFeed")) {

                                val jsonIterator = JsonUtils.fromJsonStreaming(
                                    `in`,
                                    Map::class.java)

                                try {
                                    val list = ArrayList<Any>()
                                    while (jsonIterator.hasNext()) {
                                        list.add(jsonIterator.next())
                                    }

                                    logEntry.response =
                                        ArrayMap<String, Any>().apply {
                                            put("streamed", list)
                                        }
                                } catch (e: OutOfMemoryError) {
                                    // Only OutOfMemoryError is handled here; the entry gets a
                                    // placeholder instead of the partial list, and other errors
                                    // fall to the outer catch.
                                    if (FlipLog.main.isEnabled) {
                                        Log.e(FlipLog.registry.tag, "Out of memory parsing network request response for debugging", e)
                                    }

                                    logEntry.response =
                                        ArrayMap<String, Any>().apply {
                                            put(
                                                "client-side error",
                                                "out of memory while parsing for this log entry"
                                            )
                                        }
                                } finally {
                                    // Closes the iterator on success and on failure.
                                    jsonIterator.close()
                                }
                            } else {
                                // Every other body is parsed as a single JSON object into a Map.
                                @Suppress("UNCHECKED_CAST")
                                logEntry.response = JsonUtils.readFromStreamType(
                                    `in`,
                                    Map::class.java) as Map<String, Any>
                            }
                        }
                    }
                } catch (e: Exception) {
                    if (FlipLog.main.isEnabled) {
                        Log.d(
                            FlipLog.registry.tag,
                            "Request was: " + logEntry.url,
                            e
                        )
                    }

                    // Any parsing failure replaces the response with the exception's message, and
                    // the entry is still marked finished and written.
                    logEntry.response =
                        ArrayMap<String, Any>().apply { put("client-side error", e.message) }
                }

                logEntry.finished = true

                writeLogFile(logEntry)
            }

            // re-throw any exception that occurred
            if (exception != null) {
                throw exception
            }

            // Reaching this line means proceed returned without throwing, so response is set.
            return response!!
        }
    }

    @Synchronized
    private fun writeLogFile(entry: RequestLogEntry) {
        // For example, a request started at 1000 and logged at 1250 is written to
        // "1000-1250.json"; an existing file with that name is deleted first.
        val fileName = entry.startTimeUTC.toString() + "-" + System.currentTimeMillis() + ".json"
        val logFile = File(logDir, fileName)
        logFile.delete()
        JsonUtils.writeToFile(entry, logFile)

        // Sorting newest first and dropping the first MAX_LOG_FILES leaves only the oldest files
        // to delete: with 51 files present, the single oldest is removed.
        val logDirFiles = logDir.listFiles()
        if (logDirFiles != null) {
            for (logFileToDelete in logDirFiles
                .sortedWith(LogFileComparator())
                .drop(MAX_LOG_FILES)) {

                logFileToDelete.delete()
            }
        }
    }

    fun readLogEntries(): List<RequestLogEntry> {
        // A missing or unreadable directory gives an empty list, and files that read back as null
        // are skipped.
        val logFiles = logDir.listFiles() ?: return emptyList()
        return logFiles
            .sortedWith(LogFileOrderComparator())
            .mapNotNull { logFile ->
                JsonUtils.readFromFile(logFile, RequestLogEntry::class.java)
            }
    }

    class LogFileComparator : Comparator<File> {
        override fun compare(f0: File, f1: File): Int {
            // The arguments are reversed, so newer files sort first: f0 modified at 100 and f1 at
            // 200 give a positive result, putting f1 ahead of f0.
            return compareValues(f1.lastModified(), f0.lastModified())
        }
    }

    class LogFileOrderComparator : Comparator<File> {
        override fun compare(f0: File, f1: File): Int {
            // Gives the same newest-first order as LogFileComparator.
            return compareValues(f1.lastModified(), f0.lastModified())
        }
    }

    /**
     * The number of newest log files writeLogFile keeps after each write.
     */
    private const val MAX_LOG_FILES = 50
}

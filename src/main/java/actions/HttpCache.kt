/*
 * Downloads and caches HTTP content through one lazily built OkHttp client backed by a disk cache.
 * fetchBytes hands a URL to fetchBytesObservable on the IO scheduler, which runs a blocking
 * request and wraps the bytes and content type, or null on failure, in a Result. getFromCache and
 * hasInCache send FORCE_CACHE requests, so they answer from disk only. fetchResponseObservable
 * streams a raw body to the caller. The cache directory comes from getCacheDir, which picks
 * external or internal storage from the cache-location setting and can delete the unused one.
 */
package actions

import android.content.Context
import android.util.Log
import android.util.Pair
import rx.Result
import flipboard.preference.CacheSettingsFragment
import flipboard.service.FlipboardManager
import flipboard.util.FlipLog
import flipboard.util.HeaderInterceptor
import java.io.File
import java.io.IOException
import io.reactivex.rxjava3.core.Observable
import app.common.FileUtil
import app.common.subscribeOnIo
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

object HttpCache {
    /**
     * Created on first use with a size limit of 1024 × 1024 × 32 = 33,554,432 bytes; passing true
     * deletes the directory in whichever storage location is not chosen.
     */
    private val diskCache: Cache by lazy {
        Cache(FlipboardManager.getInstance().appContext.getCacheDir("download-cache", true), 1024 * 1024 * 32L)
    }

    /**
     * Built from the network monitor's client through newBuilder, so it keeps that client's
     * settings and adds the header interceptor, the URL interceptor and the disk cache.
     */
    private val client: OkHttpClient by lazy {
        FlipboardManager.getInstance().networkMonitor.httpClient.newBuilder().also { builder ->
            builder.interceptors().add(HeaderInterceptor())
            builder.addInterceptor(object : Interceptor {
                @Throws(IOException::class)
                override fun intercept(chain: Interceptor.Chain): Response {
                    val original = chain.request()
                    // Rebuild the request from its own URL
                    val requestBuilder = original.newBuilder()
                    val url = original.url.toString()
                    requestBuilder.url(url)
                    val request = requestBuilder.build()
                    return chain.proceed(request)
                }
            })
            builder.cache(cache)
        }.build()
    }

    /**
     * Every use of the cache goes through this getter, so the first access, whether from building
     * the client or from clearCache, creates the disk cache.
     */
    private val cache: Cache
        get() = diskCache

    @JvmStatic
    fun clearCache() {
        // Removes every entry from the disk cache.
        cache.evictAll()
    }

    /**
     * Async call to download a file.
     */
    @JvmStatic
    fun fetchBytes(url: String): Observable<Result<Pair<ByteArray?, String?>?>> {
        // The outer just and flatMap move the work onto the IO scheduler before
        // fetchBytesObservable adds its own subscribeOnIo.
        return Observable.just(url).subscribeOnIo().flatMap(HttpCache::fetchBytesDefault)
    }

    private fun fetchBytesDefault(url: String): Observable<Result<Pair<ByteArray?, String?>?>> {
        return fetchBytesObservable(url, client)
    }

    fun fetchBytesObservable(url: String, client: OkHttpClient): Observable<Result<Pair<ByteArray?, String?>?>> {
        return Observable.just(url).subscribeOnIo().map { s -> getBytesOptional(client, s) }
    }

    private fun getBytesOptional(client: OkHttpClient, url: String): Result<Pair<ByteArray?, String?>?> {
        return Result(getBytes(url, client))
    }

    /**
     * Runs a blocking call, so it must run off the main thread, as the observables above arrange.
     * It returns the body bytes and the content type's string form only for a successful response
     * with a body; otherwise it closes the response and returns null. An IOException is logged
     * under FlipLog's tag, suffixed with the log name when the log is not the main one.
     */
    private fun getBytes(url: String, client: OkHttpClient): Pair<ByteArray?, String?>? {
        try {
            val response = client.newCall(Request.Builder().url(url).build()).execute()
            if (response.isSuccessful) {
                val body = response.body
                if (body != null) {
                    val bytes = body.bytes()
                    val mimeType = body.contentType().toString()
                    body.close()
                    return Pair<ByteArray?, String?>(bytes, mimeType)
                }
            }
            response.close()
        } catch (e: IOException) {
            val log = FlipLog.defaultLog()
            if (log.isEnabled) {
                Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                    "getBytes failed for url: $url", e)
            }
        }
        return null
    }

    /**
     * Uses the readable external files directory unless the setting is INTERNAL_STORAGE or no
     * readable external directory exists, in which case the app's private internal directory is
     * used. The directory not chosen is treated as old, and with deleteOld it is deleted on a
     * background thread.
     */
    fun Context.getCacheDir(cacheDirName: String, deleteOld: Boolean): File {
        val cacheLocation = CacheSettingsFragment.getCacheLocation()
        val internalStorageCacheDir = getDir(cacheDirName, Context.MODE_PRIVATE)
        var cacheDir = getExternalFilesDir(cacheDirName)
        if (cacheDir != null && !cacheDir.canRead()) {
            // cannot read from this directory, ignore it
            cacheDir = null
        }
        var oldCacheDir: File? = null

        if (cacheDir != null && cacheLocation != CacheSettingsFragment.CacheLocation.INTERNAL_STORAGE) {
            oldCacheDir = internalStorageCacheDir
        } else {
            oldCacheDir = cacheDir
            cacheDir = internalStorageCacheDir
        }

        if (deleteOld) {
            val tempCacheDir = oldCacheDir
            FlipboardManager.getInstance().postInBackground {
                FileUtil.delete(tempCacheDir)
            }
        }
        return cacheDir
    }

    /**
     * Reads a file out of the cache.
     *
     * @param url the url of the item to retrieve
     * @return a Pair of the bytes of the cached item and the MIME-type, or `null` if retrieval fails
     */
    @JvmStatic
    fun getFromCache(url: String): Pair<ByteArray?, MediaType?>? {
        return readFromCache(url, client)
    }

    /**
     * FORCE_CACHE makes OkHttp answer only from the cache. On a miss it returns a 504 response
     * with an empty body, which the empty-bytes check turns into null. The status code itself is
     * not checked, and the bytes are read before the body is closed.
     */
    fun readFromCache(url: String, client: OkHttpClient): Pair<ByteArray?, MediaType?>? {
        try {
            val body = client.newCall(Request.Builder().cacheControl(CacheControl.FORCE_CACHE)
                .url(url).build()).execute().body
            if (body != null) {
                val bytes = body.bytes()
                body.close()
                if (bytes.isNotEmpty()) {
                    return Pair<ByteArray?, MediaType?>(bytes, body.contentType())
                }
            }
        } catch (e: IOException) {
            val log = FlipLog.defaultLog()
            if (log.isEnabled) {
                Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                    "getFromCache failed for url: $url", e)
            }
        }
        return null
    }

    /**
     * Load content for a given url as a [ResponseBody].
     *
     * @return An Observable of the ResponseBody.
     */
    fun fetchResponseObservable(url: String, client: OkHttpClient): Observable<ResponseBody> {
        // A null body or a failed call becomes an IOException error on the stream. The body is
        // left open, so the subscriber owns it and must close it.
        return Observable.just(url).subscribeOnIo().map { u -> fetchResponse(client, u) ?: throw IOException("no response for $u") }
    }

    /**
     * An IOException is printed and turned into a null result.
     */
    private fun fetchResponse(client: OkHttpClient, url: String): ResponseBody? {
        var body: ResponseBody? = null
        try {
            body = client.newCall(Request.Builder().url(url).build()).execute().body
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return body
    }

    /**
     * Checks if the cache contains the url.
     *
     * @return `true` if the cache contains the url, `false` otherwise.
     */
    // The names ImageLoader uses for hasInCache, fetchResponseObservable and getCacheDir.
    fun isCached(url: String, client: OkHttpClient) = hasInCache(url, client)

    @Suppress("UNCHECKED_CAST")
    fun fetch(url: String, client: OkHttpClient) = fetchResponseObservable(url, client) as Observable<ResponseBody>

    fun cacheDirectory(context: Context, cacheDirName: String, deleteOld: Boolean) = context.getCacheDir(cacheDirName, deleteOld)

    /**
     * Requests the URL with FORCE_CACHE and reports whether the response succeeded, so a cache
     * miss, which OkHttp answers with a 504, gives false. The response is closed, and then only
     * its status is read. The request builder throws IllegalArgumentException for a malformed URL;
     * that exception is caught and also gives false.
     */
    fun hasInCache(url: String, client: OkHttpClient): Boolean {
        var hasInCache = false
        var response: Response? = null
        try {
            response = client.newCall(Request.Builder().cacheControl(CacheControl.FORCE_CACHE)
                .url(url).build()).execute()
            response.close()
            hasInCache = response.isSuccessful
        } catch (e: IOException) {
            val log = FlipLog.defaultLog()
            if (log.isEnabled) {
                Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                    "hasInCache failed for url: $url", e)
            }
        } catch (e: IllegalArgumentException) {
            val log = FlipLog.defaultLog()
            if (log.isEnabled) {
                Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                    "hasInCache failed for url: $url", e)
            }
        }

        return hasInCache
    }
}

/*
 * Wraps one OkHttpClient and tracks connectivity state: enabled, Wi-Fi, metered, paused and the
 * persisted mobile-data setting. A connectivity broadcast receiver and pause/resume feed
 * updateState, which emits NetworkAvailable or NetworkUnavailable on stateSubject only when a
 * state field changes. An application interceptor placed first in the chain answers requests with
 * a synthetic 503 while the network is paused, unless requests are counted by
 * backgroundRequestTransformer. openResponseStream and newAcceptEncodingHeaders work as a pair:
 * one asks for gzip or deflate, and the other decodes those encodings by hand. Many one-line
 * members expose the same few fields under other names.
 */
package flipboard.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import app.common.LoadingIndicatorTracker
import app.common.ViewUtils
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import app.rx.EventBus
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Encapsulates the [OkHttpClient] instance. Also detects Wi-Fi availability and other network state changes.
 */
class NetworkClient(
    private val prefs: SharedPreferences,
    val log: (String) -> Unit,
    private  val disableNetworkingWhenPaused: () -> Boolean,
    interceptors: List<Interceptor>,
    networkInterceptors: List<Interceptor>,
    context: Context,
    timeoutSeconds: Long
) {
    private var enabled = true
    private var wifi = false
    private var metered = false
    /**
     * Starts paused unless LoadingIndicatorTracker.isShowing is true at construction time.
     */
    private var paused = !LoadingIndicatorTracker.isShowing
    /**
     * Null until init loads the preference. The getters compare it against "disabled", "ondemand"
     * and "ondemand_video_only"; any other value lets mobile data count as available.
     */
    private var mobileData: String? = null

    val mobileDataSetting: String?
        get() = mobileData

    /**
     * Read by the pause interceptor; a count above zero lets requests through while paused.
     */
    val backgroundRequestCount = java.util.concurrent.atomic.AtomicInteger()

    /**
     * Counts the requests running through the returned transformer, so that they still get
     * through while the network is paused.
     */
    fun <T : Any> backgroundRequestTransformer(requestType: String): ObservableTransformer<T, T> {
        return ObservableTransformer<T, T> { upstream ->
            upstream
                .doOnSubscribe {
                    // doFinally runs on complete, error or dispose, so each subscribe is matched
                    // by exactly one decrement.
                    val startCount = backgroundRequestCount.addAndGet(1)
                    log("Starting background request, count is $startCount ($requestType)")
                }
                .doFinally {
                    val endCount = backgroundRequestCount.decrementAndGet()
                    log("Ending background request, count is $endCount ($requestType)")
                }
        }
    }

    /** Generate an identifier for a request job. */
    @Synchronized
    fun generateJobId(): String {
        // The id is "a-" plus 8 characters drawn from the 36-character alphabet, 10 characters in
        // all, which matches the builder's initial capacity.
        val jobId = StringBuilder(10)
        jobId.append("a-")
        val countBeforeAlphabet = 8
        for (i in 0 until countBeforeAlphabet) {
            jobId.append(jobIdAlphabet[random.nextInt(jobIdAlphabet.length)])
        }
        return jobId.toString()
    }

    /** Get the job ID response header. */
    fun getFlJobId(response: Response?): String? {
        return response?.header("FL-JOB-ID")
    }

    val client: OkHttpClient

    /** The page a login web view is loading now, if any. */
    var currentUrl: String? = null

    private val stateSubject = EventBus<SealedBase>()
    private val random = java.util.Random()
    private val jobIdAlphabet = "abcdefghijklmnopqrstuvwxyz0123456789"

    val isMetered: Boolean
        get() = metered

    /**
     * Checks availability before Wi-Fi, so a disabled network reports "none" even if the wifi flag
     * is still set.
     */
    val connectionType: String
        get() = if (!isNetworkAvailable) {
            "none"
        } else if (isWifiConnected) {
            "wifi"
        } else {
            "mobile"
        }

    val stateObservable: Observable<SealedBase>
        get() = stateSubject.events()

    @Synchronized
    fun updateState(enabled: Boolean, paused: Boolean, wifi: Boolean) {
        // Identical repeated updates, such as duplicate connectivity broadcasts, emit nothing; any
        // change emits the combined availability rather than the field that changed.
        if (this.enabled != enabled || this.paused != paused || this.wifi != wifi) {
            this.enabled = enabled
            this.paused = paused
            this.wifi = wifi
            if (isConnectedAndActive) {
                stateSubject.emit(NetworkAvailable(isWifiConnected))
            } else {
                stateSubject.emit(NetworkUnavailable())
            }
        }
    }

    fun setMetered(metered: Boolean) {
        this.metered = metered
    }

    fun setMobileDataSetting(mobileData: String?) {
        // An unchanged value returns before touching prefs or emitting. A changed value is
        // persisted, with null removing the key, and an event is emitted even when availability
        // itself is unchanged.
        if (this.mobileData == mobileData) {
            return
        }
        this.mobileData = mobileData
        if (mobileData == null) {
            prefs.edit().remove("mobile_data").apply()
        } else {
            prefs.edit().putString("mobile_data", mobileData).apply()
        }
        if (isConnectedAndActive) {
            stateSubject.emit(NetworkAvailable(isWifiConnected))
        } else {
            stateSubject.emit(NetworkUnavailable())
        }
    }

    val isEnabled: Boolean
        get() = enabled

    val isBackgroundPaused: Boolean
        get() = paused

    val isConnectedAndActive: Boolean
        get() = isNetworkAvailable && !isPaused

    /**
     * With enabled true, wifi false and mobileData "disabled", this is false; with mobileData
     * "ondemand" it is true, because only "disabled" blocks mobile data here.
     */
    val isNetworkAvailable: Boolean
        get() = enabled && (wifi || "disabled" != mobileData)

    val isOnDemandOrDisabled: Boolean
        get() = !isWifiConnected && ("ondemand" == mobileData || "disabled" == mobileData)

    val isOnDemandVideoOnly: Boolean
        get() = !isWifiConnected && "ondemand_video_only" == mobileData

    val isPaused: Boolean
        get() = paused

    val isWifiConnected: Boolean
        get() = enabled && wifi

    // The forms callers read the same state in: "connected" is a network being there at all.
    val isConnected: Boolean get() = enabled
    @JvmName("isConnectedOf") fun isConnected() = enabled
    fun isConnectedValue() = enabled
    fun isOnline() = enabled
    val isOffline: Boolean get() = !enabled
    @JvmName("isOfflineOf") fun isOffline() = !enabled
    /**
     * True on any enabled non-Wi-Fi connection whatever the mobile-data setting, unlike
     * isNetworkAvailable.
     */
    val isCellular: Boolean get() = enabled && !wifi
    val isWifi: Boolean get() = isWifiConnected
    @JvmName("isWifiOf") fun isWifi() = isWifiConnected
    @JvmName("isPausedOf") fun isPaused() = paused
    @JvmName("isMeteredOf") fun isMetered() = metered
    @JvmName("connectionTypeOf") fun connectionType() = connectionType
    fun getNetworkType() = connectionType
    fun getReduceDataUseSetting() = mobileDataSetting
    fun isAvailable() = isNetworkAvailable
    fun shouldLoadOnDemand() = isOnDemandOrDisabled
    fun isMobileOnDemand() = isOnDemandOrDisabled
    var downloadPolicy: String?
        get() = mobileDataSetting
        set(value) = setMobileDataSetting(value)
    val httpClient: OkHttpClient get() = client
    @JvmName("httpClientOf") fun httpClient() = client
    /**
     * requestCount and uploadCount return the same counter object as backgroundRequestCount.
     */
    val requestCount get() = backgroundRequestCount
    val uploadCount get() = backgroundRequestCount
    /**
     * Each read generates a fresh random id.
     */
    val jobId: String get() = generateJobId()
    fun events() = stateObservable
    fun networkEvents() = stateObservable
    fun observeNetwork() = stateObservable

    init {
        // This runs after the property initializers above, so stateSubject already exists when it
        // emits. Because mobileData starts as null, any non-null stored value or the "enabled"
        // default differs from it, so the value is written back to prefs and one event is emitted.
        setMobileDataSetting(prefs.getString("mobile_data", "enabled"))

        val clientBuilder = OkHttpClient.Builder()

        clientBuilder.cookieJar(ApiCookieJar())

        // Add our custom interceptors
        val pauseInterceptor = object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                // Note BackgroundRequestTransformer
                val backgroundRequestLocalCount = backgroundRequestCount.get()

                val originalRequest: Request = chain.request()
                // A paused request is blocked only when disableNetworkingWhenPaused returns true
                // and the background count read on entry is zero or less. For example, paused with
                // a count of 1 proceeds, while paused with a count of 0 gets the 503 and never
                // reaches the server.
                if (isPaused && disableNetworkingWhenPaused()) {
                    log.invoke("Background request count is $backgroundRequestLocalCount (${originalRequest.url})")
                    if (isPaused && backgroundRequestLocalCount <= 0) {
                        return Response.Builder().apply {
                            code(503)
                            protocol(Protocol.HTTP_2)
                            message("Our network is paused")
                            body(
                                "Our network is paused".toResponseBody(null)
                            )
                            request(chain.request())
                        }.build()
                    }
                }
                return chain.proceed(originalRequest)
            }
        }
        // Index 0 puts the pause check ahead of the caller-supplied interceptors, so a blocked
        // request never reaches them.
        clientBuilder.interceptors().add(0, pauseInterceptor)
        clientBuilder.interceptors().addAll(interceptors)

        clientBuilder.networkInterceptors().addAll(networkInterceptors)
        // timeoutSeconds is used as the HTTP/2 ping interval; no connect, read or write timeout is
        // set on the builder.
        clientBuilder.pingInterval(timeoutSeconds, TimeUnit.SECONDS)
        client = clientBuilder.build()

        val networkChangeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                    var cm: ConnectivityManager? = null
                    try {
                        cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    } catch (ignore: Exception) {
                    }
                    if (cm != null) {
                        // The metered flag is set directly and emits no event, so subscribers only
                        // learn about it on the next state change.
                        setMetered(cm.isActiveNetworkMetered)

                        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
                        val wifiConnected = activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_WIFI
                        // Any active network counts as enabled. The current paused value is passed
                        // through, so connectivity changes never pause or resume.
                        val enabled = activeNetwork != null
                        updateState(enabled, isBackgroundPaused, wifiConnected)
                    } else {
                        // Assume a connection without Wi-Fi when the connectivity service is unavailable
                        updateState(true, isBackgroundPaused, false)
                    }
                }
            }
        }
        val networkChangeIntentFilter = IntentFilter()
        networkChangeIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        context.registerReceiver(networkChangeReceiver, networkChangeIntentFilter)
    }

    /**
     * Opens the body of the response, decompressing gzip or deflate content.
     */
    fun openResponseStream(response: Response?): InputStream {
        // A call on the main thread only prints a stack trace and then continues.
        if (ViewUtils.isMainThread()) {
            IOException("warning: opening connection on UI thread").printStackTrace()
        }
        if (response == null) {
            throw IOException("null response")
        }
        val entity: ResponseBody = response.body ?: throw IOException("null response entity")

        log.invoke("request input ${response.request.url}")
        var `in`: InputStream = entity.byteStream()
        val contentEncoding = response.header("Content-Encoding")
        // Without a Content-Encoding header the raw byte stream is returned; any encoding other
        // than gzip or deflate throws. The caller owns and must close the returned stream.
        if (contentEncoding != null) {
            if (contentEncoding.equals("gzip", ignoreCase = true)) {
                `in` = GZIPInputStream(`in`)
            } else if (contentEncoding.equals("deflate", ignoreCase = true)) {
                `in` = InflaterInputStream(`in`)
            } else {
                throw IOException("unknown content encoding: $contentEncoding")
            }
        }
        return `in`
    }

    fun logWebRequest(url: String) {
        // Requests to the beacon service prefix are not logged; all other URLs are.
        if (!url.startsWith("https://beacon.service.example/")) {
            log.invoke("web request: $url")
        }
    }

    fun newAcceptEncodingHeaders(): Request.Builder {
        return Request.Builder().apply {
            // Setting Accept-Encoding by hand turns off OkHttp's transparent decompression, so
            // bodies from these builders must be decoded, for example through openResponseStream.
            header("Accept-Encoding", "gzip, deflate")
        }
    }

    fun resume() {
        // Keeps enabled and wifi as they are and changes only paused, so an event is emitted only
        // if the network was actually paused.
        updateState(enabled, false, wifi)
    }

    fun pause() {
        updateState(enabled, true, wifi)
    }

    companion object
}

/*
 * Builds and issues ad-related network requests through three Retrofit clients of one interface,
 * plus a cached raw OkHttp client for brand safety key files. Each client is built lazily from the
 * shared HTTP client. Two of them run a chain of interceptors that append device, locale,
 * advertising ID and identity query parameters and then record the final URL. getClient picks
 * between those two by the caller's briefing-auth flag. Each fetch method either returns an
 * override observable when one is set, or forwards its arguments plus the running experiments to
 * the chosen client. Shared mutable state is the cached advertising ID with its retry count,
 * guarded by the object's lock, and the rotating index into ad override values.
 */
package flipboard.service

import android.os.Build
import android.util.Log
import actions.LocationPrompter
import adtargeting.AdTargeting
import ads.AdHelper
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import experiments.Experiments
import app.common.ViewUtils
import app.common.subscribeOnIo
import flipboard.app.TabletFeatureFlags
import flipboard.app.ConsentManager
import flipboard.json.JsonUtils
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import flipboard.util.BitmapUtil
import flipboard.util.FlipLog
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import io.reactivex.rxjava3.core.Observable
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.Retrofit

object AdManager {
    /**
     * Cached after the first successful Play Services lookup and never fetched again; it and
     * limitAdTracking are read and written only inside the synchronized block of
     * commonHeadersInterceptor.
     */
    private var advertisingId: String? = null
    private var limitAdTracking = false
    /**
     * Counts lookups that threw; after three, no further lookup is tried. A lookup that returns
     * null info does not count, so it is retried on the next request.
     */
    private var retryCount = 0
    /**
     * Position in the comma-separated ad override list; advanced on every fetchSectionAd call that
     * has an override.
     */
    private var overrideIndex = 0

    /**
     * Read by briefingInterceptor on each request; if it is null or returns null, user_id is left
     * off the briefing URL, and app_version behaves the same way.
     */
    var userIdProvider: (() -> String?)? = null
        private set
    var appVersionProvider: (() -> String?)? = null
        private set

    /**
     * When set and returning non-null, fetchSectionAd returns its observable instead of calling
     * the network.
     */
    private var sectionOverride: (() -> Observable<FlintObject>?)? = null
    /**
     * Used two ways: fetchAdForEvent returns its result in place of the network call, while
     * fetchSectionAd only invokes it and discards the result.
     */
    private var eventOverride: ((String, String) -> Observable<FlintObject>?)? = null

    // Optional replacement for the results of fetchAd
    private var valueOverride: ((String) -> Observable<FlintObject>?)? = null

    /**
     * Despite its name, it mostly appends query parameters: locale, device, model, udid and
     * os_version (release 14 on SDK 34 gives 14/34). It then adds the advertising ID pair and,
     * when one is available, a User-Agent header.
     */
    private val commonHeadersInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val url = chain.request().url.newBuilder().apply {
                addQueryParameter("locale", Locale.getDefault().toString())
                val instance = FlipboardManager.requireInstance()
                addQueryParameter("device", instance.flapClient.device)
                addQueryParameter("model", instance.flapClient.model)
                addQueryParameter("udid", instance.getUdid())
                addQueryParameter("os_version", "${Build.VERSION.RELEASE}/${Build.VERSION.SDK_INT}")
                // The blocking ID lookup runs while holding the lock, so concurrent requests wait
                // for it and then read the same cached pair.
                val (cachedId, limited) = synchronized(AdManager) {
                    if (advertisingId == null && retryCount < 3) {
                        try {
                            val advertisingIdInfo =
                                AdvertisingIdClient.getAdvertisingIdInfo(instance.appContext)
                            if (advertisingIdInfo != null) {
                                advertisingId = advertisingIdInfo.getId()
                                limitAdTracking = advertisingIdInfo.isLimitAdTrackingEnabled()
                            }
                        } catch (e: Exception) {
                            if (FlipLog.ErrorLog.getLoggingEnabled()) {
                                Log.w(FlipLog.getTag(), "Play Services not available", e)
                            }
                            retryCount++
                        }
                    }
                    advertisingId to limitAdTracking
                }
                // Both parameters are added only once an ID has been obtained; until then neither
                // is sent.
                cachedId?.let {
                    if (!limited) {
                        addQueryParameter("advertising_id", it)
                    } else {
                        // With tracking limited, a constant UUID is sent instead of the device's
                        // ID.
                        addQueryParameter("advertising_id", UUID(0L, 0L).toString())
                    }
                    addQueryParameter("limit_ad_tracking", limited.toString())
                }
            }.build()
            val build = chain.request().newBuilder().url(url)
            // The header is set only when ViewUtils returns a user agent in the pair's first slot.
            ViewUtils.getUserAgent(FlipboardManager.requireInstance().getContext()).first?.let { defaultUserAgentString ->
                val formattedUserAgent = BitmapUtil.formatFlipboardAndroidUserAgent(defaultUserAgentString)
                build.header("User-Agent", formattedUserAgent)
            }
            return chain.proceed(build.build())
        }
    }

    /**
     * Adds the signed-in user's uid and the client's appInfo; lazy, so it is built on first use of
     * flipboardClient.
     */
    private val flipboardInterceptor by lazy {
        object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val url = chain.request().url.newBuilder().apply {
                    val instance = FlipboardManager.requireInstance()
                    addQueryParameter("user_id", instance.getUser().uid)
                    addQueryParameter("ver", instance.flapClient.appInfo)
                }.build()
                return chain.proceed(chain.request().newBuilder().url(url).build())
            }
        }
    }

    /**
     * Adds fixed briefing flags and the optional provider values; here ver is a constant string,
     * unlike the appInfo sent by the other chain.
     */
    private val briefingInterceptor by lazy {
        object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val url = chain.request().url.newBuilder().apply {
                    addQueryParameter("isFlipboardInstalled", "true")
                    userIdProvider?.invoke()?.let {
                        addQueryParameter("user_id", it)
                    }
                    addQueryParameter("ver", "0.73")
                    appVersionProvider?.invoke()?.let {
                        addQueryParameter("app_version", it)
                    }
                    addQueryParameter("user_id_type", "flipboard_briefing_access_token")
                }.build()
                return chain.proceed(chain.request().newBuilder().url(url).build())
            }
        }
    }

    /**
     * Records each request URL in the crash info. It is placed last in both chains, so it sees the
     * URL after the earlier interceptors have appended their parameters.
     */
    private val loggingInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            FlipboardManager.requireInstance().crashInfo.trackNetworkUrl(request.url.toString())
            return chain.proceed(request)
        }
    }

    /**
     * Copies the shared client's builder and appends interceptors after any it already has.
     * Application interceptors run in the order added: common, briefing, logging.
     */
    private val briefingClient: LocationPrompterClient by lazy {
        val builder = FlipboardManager.requireInstance().networkManager.httpClient.newBuilder()
        val interceptors = builder.interceptors()
        interceptors.add(commonHeadersInterceptor)
        interceptors.add(briefingInterceptor)
        interceptors.add(loggingInterceptor)
        createRetrofitBuilder(builder.build())
            .build()
            .create(LocationPrompterClient::class.java)
    }

    /**
     * Same chain as briefingClient, except the middle interceptor sends the signed-in user's uid
     * and appInfo.
     */
    private val flipboardClient: LocationPrompterClient by lazy {
        val builder = FlipboardManager.requireInstance().networkManager.httpClient.newBuilder()
        val interceptors = builder.interceptors()
        interceptors.add(commonHeadersInterceptor)
        interceptors.add(flipboardInterceptor)
        interceptors.add(loggingInterceptor)
        createRetrofitBuilder(builder.build())
            .build()
            .create(LocationPrompterClient::class.java)
    }

    /**
     * Fixed base URL and none of the extra interceptors, so no device, identity or advertising
     * parameters are appended.
     */
    private val adApiClient: LocationPrompterClient by lazy {
        val builder = FlipboardManager.requireInstance().networkManager.httpClient.newBuilder()
        createRetrofitBuilder(builder.build(), "https://adapi.newsapp.example/")
            .build()
            .create(LocationPrompterClient::class.java)
    }

    /**
     * Separate client with its own disk cache of 10 * 1024 * 1024 = 10,485,760 bytes in an app
     * directory, used only for brand safety key files.
     */
    private val brandSafetyClient: OkHttpClient by lazy {
        val builder = FlipboardManager.requireInstance().networkManager.httpClient.newBuilder()
        val cacheDir = FlipboardManager.requireInstance()
            .getContext()
            .getDir("brand-safety-cache", 0)
        builder.cache(Cache(cacheDir, 10 * 1024 * 1024L))
        builder.build()
    }

    /**
     * True selects the briefing chain; false selects the chain that sends the user's uid.
     */
    private fun getClient(fromBriefing: Boolean): LocationPrompterClient {
        return if (fromBriefing) briefingClient else flipboardClient
    }

    // Fetch BrandSafetyKeys using the configured endpoint.
    fun fetchBrandSafetyKeys(url: String): Observable<BrandSafetyKeys> {
        // Limits accepted cached responses to at most 30 days old; the response's own caching
        // headers still apply.
        val cacheControl = CacheControl.Builder()
            .maxAge(30, TimeUnit.DAYS)
            .build()
        val request = Request.Builder()
            .cacheControl(cacheControl)
            .url(url)
            .build()
        // A new Call is created per subscription and executed synchronously inside map, on the
        // thread set by subscribeOnIo. An IOException from execute or parsing becomes an error on
        // the stream.
        return Observable.fromCallable { brandSafetyClient.newCall(request) }
            .subscribeOnIo()
            .map { parseBrandSafetyKeys(it) }
    }

    // Parse the response into BrandSafetyKeys.
    @Throws(IOException::class)
    private fun parseBrandSafetyKeys(call: Call): BrandSafetyKeys {
        // use closes the response and its body after parsing, even if parsing throws.
        return call.execute().use { response ->
            JsonUtils.readFromStream(response.body?.byteStream(), BrandSafetyKeys::class.java)
        }
    }

    /**
     * If valueOverride returns null, the network call still runs; page never reaches the override.
     */
    @JvmStatic
    fun fetchAd(value: String, page: Long, useBriefingAuth: Boolean): Observable<FlintObject> {
        // Uses the override if set; otherwise calls the network-backed client.
        return valueOverride?.invoke(value)
            ?: getClient(useBriefingAuth).getAd(value, page, Experiments.getRunningExperiments())
    }

    /**
     * eventOverride receives only value and event, while page and eventId reach only the network
     * client; a null override result falls back to the network.
     */
    @JvmStatic
    fun fetchAdForEvent(
        value: String,
        event: String,
        page: Long,
        useBriefingAuth: Boolean,
        eventId: String?
    ): Observable<FlintObject> {
        return eventOverride?.invoke(value, event)
            ?: getClient(useBriefingAuth).getAdForEvent(
                value,
                event,
                page,
                eventId,
                Experiments.getRunningExperiments()
            )
    }

    /**
     * Has no override hook: this is always a network call, with the arguments passed through
     * unchanged plus the running experiments.
     */
    @JvmStatic
    fun fetchAdMetric(
        metric: String,
        l0: Long,
        v: Long,
        l1: Int?,
        v1: Int?,
        v2: Int?,
        useBriefingAuth: Boolean
    ): Observable<FlintObject> {
        return getClient(useBriefingAuth).getAdMetric(
            metric,
            l0,
            v,
            l1,
            v1,
            v2,
            Experiments.getRunningExperiments()
        )
    }

    /**
     * Gathers override, privacy, location and targeting values, then requests section ads; only
     * results from the network path reach onAdReceived.
     */
    @JvmStatic
    fun fetchSectionAd(
        sectionId: String,
        salt: String?,
        slotIds: List<String>?,
        slotCount: Int,
        openTarget: String?,
        metricTieBreaker: String?,
        trackingLength: Long?,
        cardsCount: Int?,
        userId: String?,
        countryCode: String?,
        legacyFilterIds: Boolean?,
        useBriefingAuth: Boolean,
        refreshCache: Boolean,
        layoutSpec: Map<String, Any>?,
        brandSafety: Boolean = true,
        flintVideoType: String? = null
    ): Observable<FlintObject> {
        val flintAdOverride = FlintOverrideSettings.getAdOverride()
        // The override holds comma-separated values that are used in turn on each call.
        val adOverride = flintAdOverride?.let { override ->
            val options = override.split(",")
            // For example, an override of a,b,c yields a, b, c, a on successive calls. The index
            // advances even when sectionOverride later replaces the request.
            val selected = options[overrideIndex % options.size]
            val log = FlipboardManager.requireInstance().log
            if (log.getLoggingEnabled()) {
                Log.d(
                    if (log == FlipLog.ErrorLog) FlipLog.getTag() else FlipLog.getTag() + ": " + log.getName(),
                    "ad override: $selected"
                )
            }
            overrideIndex++
            selected
        }
        val orderOverride = FlintOverrideSettings.getOrderOverride()
        // never is sent when brand safety is off globally or the caller passes false; otherwise
        // the value is null.
        val brandSafetyValue: String? = if (!AdHelper.isBrandSafetyEnabled() || !brandSafety) "never" else null

        // Pull various privacy and location data
        val connectionType = FlipboardManager.requireInstance().networkManager.connectionType
        // Each privacy string is passed only while its CCPA or GDPR condition applies; otherwise
        // it is null.
        val privacyString = if (ConsentManager.getCcpaApplies()) ConsentManager.getUsPrivacyString() else null
        val tcString = if (TabletFeatureFlags.gdprApplies) TabletFeatureFlags.consentString else null
        val lat = LocationPrompter.getLastLocation()?.latitude
        val lon = LocationPrompter.getLastLocation()?.longitude

        // Notify the event override hook (if provided), then either reuse the section override or create a new request.
        eventOverride?.let {
            // The hook fires only when all three values are non-null, and its returned observable
            // is ignored.
            if (openTarget != null && metricTieBreaker != null && trackingLength != null) {
                it.invoke(openTarget, metricTieBreaker)
            }
        }
        // doOnNext is attached only to the network observable, so an ad from sectionOverride is
        // never logged.
        return sectionOverride?.invoke()
            ?: getClient(useBriefingAuth).getSectionAds(
                sectionId,
                salt,
                slotIds,
                slotCount,
                adOverride,
                orderOverride,
                openTarget,
                metricTieBreaker,
                trackingLength,
                cardsCount,
                userId,
                connectionType,
                countryCode,
                legacyFilterIds,
                brandSafetyValue,
                Experiments.getRunningExperiments(),
                refreshCache,
                privacyString,
                flintVideoType,
                tcString,
                layoutSpec?.let { with(AdHelper) { it.joinQueryParams() } },
                lat,
                lon,
                AdTargeting.getTargetingValue()
            ).doOnNext { adObject ->
                onAdReceived(adObject)
            }
    }

    /**
     * Always uses adApiClient, whatever the auth mode; gateway defaults to 0 for callers that omit
     * it.
     */
    @JvmStatic
    fun fetchAdPromote(
        id: CharSequence,
        itemId: CharSequence?,
        filter: CharSequence?,
        lang: CharSequence?,
        gateway: Int = 0
    ): Observable<FeedItemStream> {
        return adApiClient.getAdPromotedItems(
            id,
            itemId,
            filter,
            lang,
            gateway
        )
    }

    // Logs received ads to Crashlytics for debug users
    private fun onAdReceived(adObject: FlintObject) {
        // The uid check runs for every received ad; nothing is logged if JSON conversion returns
        // null.
        if (ConfigManager.getConfig()
                .debugUsers
                .contains(FlipboardManager.requireInstance().getUser().uid)) {
            JsonUtils.toJson(adObject)?.let { adString ->
                FirebaseCrashlytics.getInstance().log("Flint Ad Received - $adString")
            }
        }
    }

    /**
     * With no base URL given, it uses FlintOverrideSettings.resolveBaseUrl(); adApiClient is the
     * only caller that passes a fixed one.
     */
    private fun createRetrofitBuilder(client: OkHttpClient, baseUrl: String? = null): Retrofit.Builder {
        return Retrofit.Builder().apply {
            addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            this.client(client)
            var url = baseUrl ?: FlintOverrideSettings.resolveBaseUrl()
            // Retrofit rejects base URLs without a trailing slash, so one is added: a base ending
            // in v1 becomes v1/.
            if (!url.endsWith("/")) {
                url += "/"
            }
            this.baseUrl(url)
            // The Gson converter uses the shared mapper from JsonUtils, so request and response
            // JSON follow its settings.
            addConverterFactory(GsonConverterFactory.create(JsonUtils.getMapper()))
        }
    }
}

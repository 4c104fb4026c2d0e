/*
 * Acts as the single process-wide hub that owns the app's shared services, the identity of the
 * device and the current user, and the thread helpers the rest of the app calls through the
 * companion accessors. Construction registers the instance and starts StartupTask. start() must
 * then run once to subscribe to foreground and background events, restore or derive udid and tuuid
 * from "uid-prefs", load the remote string and search files and schedule their refresh. The
 * current user is made on first getUser() from the saved uid, and setUser() swaps it under the
 * instance lock while keeping the saved ids, push, crash keys and caches in step. Remote watched
 * files are shared through a map locked on itself. Read marks queue in a concurrent map and flush
 * one batch at a time, guarded by an atomic flag. Background work runs on RxJava's IO scheduler,
 * and main-thread work goes through the injected handler, with the uiThread reference deciding
 * what counts as the main thread.
 */
package flipboard.service

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Resources
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.StatFs
import android.os.SystemClock
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import androidx.collection.ArrayMap
import androidx.core.content.res.ResourcesCompat
import androidx.webkit.WebViewCompat
import app.R
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.usebutton.sdk.Button
import events.AppEvents
import events.LogoutEvent
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.FlipUtil
import flipboard.gui.ViewHelper
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.PageTemplates
import flipboard.home.TabletTocActivity
import flipboard.io.NetworkAvailable
import flipboard.io.NetworkClient
import flipboard.io.FavoritesManager
import flipboard.json.JsonUtils
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.ConfigSetting
import flipboard.model.CrashInfo
import flipboard.model.FeedItem
import flipboard.model.FirstRunSection
import flipboard.model.SectionPageTemplate
import flipboard.model.UserInfo
import flipboard.model.UserService
import flipboard.toolbox.usage.UsageEvent
import flipboard.service.User2 as User
import flipboard.util.FlipLog
import flipboard.util.FlipboardNavigator
import flipboard.util.MemoryUtil
import flipboard.util.SessionState
import helpers.ContextHelper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import app.push.FcmRegistrar as PushManager
import app.rx.EventBus
import observers.ObserverAdapter
import screens.LayoutSwitch
import settings.PrefsMigration
import settings.WebViewSettings
import storage.KeyValueStore
import toolbox.AndroidUtil
import toolbox.AppStateHelper
import toolbox.JavaUtil
import app.common.ResultCallback as Observer
import app.common.StringUtils as StringUtil
import app.common.subscribeOnIo
import actions.CrashLogger
import tools.FirstLaunchState
import tools.ForegroundTracker
import tools.TouchState
import tools.UserIdentity
import okhttp3.Interceptor
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.StringTokenizer
import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * handler backs post, postDelayed and removeCallbacks; uiThread is the thread isMainThread
 * compares against; httpClient is used only when networkManager is first read, where it is passed
 * to NetworkClientFactory.
 */
class FlipboardManager(val appContext: Context, private val handler: Handler, private val uiThread: Thread, httpClient: Interceptor?) {

    /**
     * current holds the last manager constructed; every accessor below reads it with !!, so
     * reading any of them before construction throws a NullPointerException.
     */
    companion object {
        private var current: FlipboardManager? = null

        /**
         * The one FlipboardManager, as requireInstance() gives it; reading it before the
         * constructor has run throws.
         */
        @JvmStatic
        val instance: FlipboardManager
            get() = current!!

        /**
         * Same object as instance and shared; the accessors differ only in the name callers use.
         */
        @JvmStatic
        val sharedInstance: FlipboardManager
            get() = current!!

        @JvmStatic
        val shared: FlipboardManager
            get() = current!!

        /**
         * The JvmName is needed because the JvmStatic instance property already produces a static
         * getInstance() for Java, which would clash with this function's own name.
         */
        @JvmName("instanceOf")
        fun getInstance(): FlipboardManager = current!!

        @JvmField
        var flag: Boolean = false

        /** Whether subscribing to a service's paid content may be offered at all. */
        @JvmField
        var subscriptionsAllowed: Boolean = true

        /** Whether this run traces its start; such runs are kept out of experiments. */
        const val tracingRequested: Boolean = false

        /**
         * startsWith is case-sensitive, so only manufacturer strings beginning exactly with
         * "Barnes" match.
         */
        @JvmField
        val isBarnes: Boolean = Build.MANUFACTURER.startsWith("Barnes")

        /**
         * True when either the model starts with "Kindle" or the manufacturer starts with
         * "Amazon"; either prefix alone is enough.
         */
        @JvmField
        val isKindle: Boolean = Build.MODEL.startsWith("Kindle") || Build.MANUFACTURER.startsWith("Amazon")

        /**
         * Computed once when the companion is initialized, from the two device checks above.
         */
        @JvmField
        val isGenericDevice: Boolean = !isKindle && !isBarnes

        /**
         * Lazy, so Build.FINGERPRINT is read only on the first isEmulator() call and the result is
         * kept.
         */
        private val isEmulatorLazy: Lazy<Boolean> = lazy { Build.FINGERPRINT.startsWith("generic") }

        /**
         * Gives the same object as instance and throws when no manager has been constructed yet.
         */
        @JvmStatic
        fun requireInstance(): FlipboardManager = instance!!

        fun isEmulator(): Boolean = isEmulatorLazy.value
    }

    /**
     * Captured at construction so that a later second construction can attach the first one's
     * stack as a suppressed exception.
     */
    private val birthTrace = RuntimeException("Here is where I was born")

    /**
     * A second construction does not throw: it logs an exception carrying the first manager's
     * birth stack, then replaces current, so later reads of instance get the newest manager.
     */
    init {
        val previous = current
        if (previous != null) {
            val exception = IllegalStateException("Can't make more than one FlipboardManager. The right place to construct one is the Application object")
            exception.addSuppressed(previous.birthTrace)
            CrashLogger.logException(exception)
        }
        current = this
    }

    /**
     * Fetched on first use only, since FirebaseAnalytics.getInstance needs the context.
     */
    val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(appContext) }

    /** Plays the audio items of feeds, one at a time. */
    val audioManager: media.playback.PlaybackManager by lazy { media.playback.PlaybackManager(appContext) }

    /**
     * Built once, such as "4.2.90/5210," followed by flapClient.appInfo; reading it forces
     * flapClient to be created.
     */
    val versionDescription: String by lazy { getVersionName() + "/" + getVersionCode() + "," + flapClient.appInfo }

    /**
     * Made once on first read by invoking the factory with httpClient and this manager; every
     * network pause, resume and state check in this class goes through it.
     */
    val networkManager: NetworkClient by lazy { NetworkClientFactory(httpClient, this)() }

    val networkMonitor: NetworkClient
        get() = networkManager

    /**
     * Created on first access; updateUserInfo, logout and updateAccountProfile calls all go
     * through its client.
     */
    val flapClient: FlipboardService by lazy { FlipboardServiceFactory() }

    /** The requests that answer through [ApiRequests] callbacks. */
    val commentaryService: ApiRequests get() = ApiRequests

    val keyValueStore: KeyValueStore by lazy { KeyValueStore() }

    /**
     * Matches when the lower-cased manufacturer contains "samsung" and the lower-cased model
     * contains "sm-f900"; isTablet uses it to force the phone layout.
     */
    val isSamsungFold: Boolean = Build.MANUFACTURER.lowercase(Locale.getDefault()).contains("samsung") && Build.MODEL.lowercase(Locale.getDefault()).contains("sm-f900")

    /**
     * Starts from isTabletLayout(), becomes true when the package manager reports the
     * "com.google.android.tv" feature, and is then always false on the isSamsungFold devices. It
     * is lazy, so a later change of the mode override only counts after a restart. An exception
     * from the feature query keeps the layout value.
     */
    val isTablet: Boolean by lazy {
        var tablet = isTabletLayout()
        try {
            if (appContext.packageManager.hasSystemFeature("com.google.android.tv")) {
                tablet = true
            }
        } catch (e: Exception) {
        }
        !isSamsungFold && tablet
    }

    /**
     * Physical diagonal from getScreenDiagonalInches, computed once.
     */
    val screenSizeInches: Float by lazy { getScreenDiagonalInches(resources.displayMetrics) }

    /**
     * Converts pixels to 160-per-inch units with the physical xdpi and ydpi rather than the
     * density bucket, then swaps so width is the shorter side. A 1080x1920 screen at 480 dpi gives
     * 360x640, and the same screen held landscape, 1920x1080, is swapped back to 360x640.
     */
    val pageTemplates: List<SectionPageTemplate> by lazy {
        val displayMetrics = resources.displayMetrics
        val widthPixels = displayMetrics.widthPixels
        val dpiScale = 160f
        var width = (widthPixels / displayMetrics.xdpi * dpiScale).toInt()
        val heightPixels = displayMetrics.heightPixels
        var height = (heightPixels / displayMetrics.ydpi * dpiScale).toInt()
        if (widthPixels > heightPixels) {
            val swap = width
            width = height
            height = swap
        }
        PageTemplates.createTemplates(width, height)
    }

    /**
     * Both checks are substring matches on the package name, so any package containing the word
     * matches.
     */
    val isBoxer: Boolean by lazy { appContext.packageName.contains("boxer") }
    val isBriefingBuild: Boolean by lazy { appContext.packageName.contains("briefing") }

    private val tracingEnabled: Boolean get() = tracingRequested
    /**
     * Set true in the init below and cleared by start() when the screen layout size is small or
     * the heap limit is under 32 MiB; only isScreenSizeOk reads it.
     */
    private var screenSizeOk: Boolean

    init {
        if (tracingEnabled) {
            Debug.startMethodTracing("20sec")
        }
        screenSizeOk = true
        // Kotlin runs initializers in declaration order, so flapService, log and every other
        // property declared below this block are still unset while this block runs.
        StartupTask().execute()
    }

    /**
     * Built eagerly at construction, unlike most services here, and used for commentary, read
     * marks, URL resolution and service logout.
     */
    val flapService = FlapService(appContext)
    /**
     * Most log calls in this class print under FlipLog.tag alone when this log is the main one,
     * and otherwise under the tag followed by ": service".
     */
    val log: FlipLog = FlipLog.create("service")
    val logger: FlipLog get() = log
    private val bundleName = "Bundle"
    /**
     * A format such as "%sBundle"; formatting "store" with it yields "storeBundle".
     */
    private val bundleFormat = "%s$bundleName"

    val contextHelper: ContextHelper by lazy { ContextHelper(appContext) }

    /**
     * Queries launcher activities and is true when any of their owning packages contains
     * "flipboard.internal". Any exception leaves it false. Being lazy, it is computed once per
     * process.
     */
    val isInternalBuildInstalled: Boolean by lazy {
        var found = false
        try {
            val intent = Intent("android.intent.action.MAIN", null)
            intent.addCategory("android.intent.category.LAUNCHER")
            val resolveInfos = appContext.packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA)
            found = resolveInfos
                .map { it.activityInfo.applicationInfo }
                .filter { it.packageName.contains("flipboard.internal") }
                .any()
        } catch (e: Exception) {
        }
        found
    }

    /**
     * Each font is loaded from resources on first use; when ResourcesCompat returns null the
     * regular faces fall back to DEFAULT or SERIF and the heavier ones to DEFAULT_BOLD.
     */
    val normal: Typeface by lazy { ResourcesCompat.getFont(appContext, R.font.normal) ?: Typeface.DEFAULT }
    val medium: Typeface by lazy { ResourcesCompat.getFont(appContext, R.font.medium) ?: Typeface.DEFAULT }
    val mediumCondensed: Typeface by lazy { ResourcesCompat.getFont(appContext, R.font.medium_condensed) ?: Typeface.DEFAULT }
    val light: Typeface by lazy { ResourcesCompat.getFont(appContext, R.font.light) ?: Typeface.DEFAULT }
    val bold: Typeface by lazy { ResourcesCompat.getFont(appContext, R.font.bold) ?: Typeface.DEFAULT_BOLD }
    val normalSerif: Typeface by lazy { ResourcesCompat.getFont(appContext, R.font.normal_serif) ?: Typeface.SERIF }
    val boldSerif: Typeface by lazy { ResourcesCompat.getFont(appContext, R.font.bold_serif) ?: Typeface.DEFAULT_BOLD }
    val black: Typeface by lazy { ResourcesCompat.getFont(appContext, R.font.black) ?: Typeface.DEFAULT_BOLD }
    val normalBold: Typeface by lazy { ResourcesCompat.getFont(appContext, R.font.normal_bold) ?: Typeface.DEFAULT_BOLD }

    val timer: Timer = ManagerTimer()

    /**
     * The same object as appContext, exposed lazily under a second name.
     */
    val context: Context by lazy { appContext }

    /**
     * Public to read and written only through setUdid, which also forwards non-null values to
     * UserIdentity. The JvmName keeps the generated getter from clashing with the getUdid()
     * function below.
     */
    var udid: String? = null
        @JvmName("udidValue") get
        private set
    /**
     * Read from "uid-prefs" in start(), regenerated in saveUserIds and set to null by resetUser,
     * so that the next saveUserIds makes a fresh one.
     */
    var tuuid: String? = null
        @JvmName("tuuidValue") get
        private set
    /**
     * Null until the first getUser(); read and replaced only inside the synchronized getUser and
     * setUser.
     */
    private var currentUser: User? = null

    /** The same user as getUser(): made on first read from the saved uid. */
    val user: User
        @JvmName("userValue") get() = getUser()

    /**
     * Keyed by remote file name in insertion order. Every access locks on the map itself, and
     * loops iterate over a copy, so an entry added while update() or reset() runs does not disturb
     * the loop.
     */
    val remoteWatchedFiles: MutableMap<String, RemoteWatchedFile> = LinkedHashMap()

    val remoteCaches: Map<String, RemoteWatchedFile>
        get() = remoteWatchedFiles

    /**
     * Works like watchRemoteFile with no observer, so it also asks the file to update.
     */
    fun getRemoteCache(name: String): RemoteWatchedFile = watchRemoteFile(name, null)

    /**
     * Created on the first getDatabase() call, with the arguments shown passed to
     * UsersDatabaseHelper.
     */
    private val databaseHelper: SQLiteOpenHelper by lazy {
        UsersDatabaseHelper(10, "magazines(id INTEGER PRIMARY KEY, uid TEXT, contributor INTEGER, descriptor BLOB)", context)
    }

    /**
     * Volatile because it is replaced through setDynamicStrings and cleared by onLocaleChanged
     * while other threads read it; null makes getDynamicString hand back the key itself.
     */
    @Volatile
    private var dynamicStrings: Map<String, Any>? = null

    /**
     * Replaced whole each time trendingSearches.json loads; it becomes empty when parsing yields
     * null.
     */
    var trendingSearches: List<String> = emptyList()

    /**
     * The app-state subscriber in start() appends "bg", "fg" or "fg_" plus the nav source to its
     * breadcrumbs.
     */
    val crashInfo = CrashInfo()

    /**
     * The elapsedRealtime of the last foreground; onAppBackground subtracts it to get the time
     * spent.
     */
    private var sessionStartTime: Long = 0
    /**
     * Starts at 0, so the first foreground fetches magazines unless the device booted less than
     * one fetch interval ago.
     */
    private var lastMagazineFetch: Long = 0

    val firstRunSections: MutableSet<FirstRunSection> = HashSet()

    private var reloadPending: Boolean = false
    /**
     * Once set, later foregrounds skip the whole IO block in onAppForeground, so the enter usage
     * event is no longer sent, not only its ad fields.
     */
    private var adsIdUnavailable: Boolean = false
    /**
     * Filled once in start() from StaticFile.entries.size while it is still zero.
     */
    private var entryCount: Int = 0

    val commentaryFetcher: CommentaryFetcher by lazy { CommentaryFetcher() }
    /** Fetches and caches the activity (commentary) of feed items for the feed holders. */
    val commentaryManager: ActivityFetcher by lazy(EmptyInstanceFactory)

    private var adsAllowed: Boolean = false
    /**
     * Cache used by getInstalledVersion; clearInstalledVersion empties it so the next read goes
     * back to the prefs.
     */
    private var installedVersion: String? = null

    /**
     * The files/shared directory, created on first access; the result of mkdirs is not checked.
     */
    val sharedDirectory: File by lazy {
        File(context.applicationContext.filesDir, "shared").also {
            if (!it.exists()) it.mkdirs()
        }
    }

    /**
     * Each locale change posts a fresh Any, so subscribers can react only to the fact that a
     * change happened.
     */
    val localeChanges = EventBus<Any>()

    /**
     * Set by setCurrentTouch; the isTouch queries answer false while it is null.
     */
    private var currentTouch: TouchState? = null

    private val viewHelper: ViewHelper by lazy { ViewHelper(context) }

    /**
     * Cleared by onActivityDestroyed only when the destroyed activity is this one, so the late
     * destroy of an older activity does not clear a newer one. The JvmName avoids a clash with
     * getCurrentActivity().
     */
    var currentActivity: Activity? = null
        @JvmName("currentActivityValue") get
        private set
    /**
     * These three are one-shot usage context: set through setNavFrom and setUsageUrl, then read
     * and cleared by the next enter or exit event.
     */
    private var navFrom: String? = null
    private var usageMethod: String? = null
    private var usageUrl: String? = null
    /**
     * Captured once in start() from the display metrics, so they keep the orientation of that
     * moment.
     */
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0
    private var webViewSlowDraw: Boolean = false
    /**
     * The compareAndSet in markItemAsRead lets only one read-mark request run at a time; this
     * class only sets the flag, so it has to be cleared again before the next batch can be sent.
     */
    var markingAsRead = AtomicBoolean(false)
        @JvmName("markingAsReadValue") get
        private set
    /**
     * Concurrent because items are queued from callers while a flush copies the values; a second
     * item with the same id replaces the first.
     */
    var pendingReadItems: MutableMap<String, FeedItem> = ConcurrentHashMap()
        @JvmName("pendingReadItemsValue") get
        private set

    val resources: Resources
        get() = appContext.resources

    val assets: AssetManager
        get() = appContext.assets

    /**
     * Pauses the network only after a config delay in seconds, one value for Wi-Fi and another for
     * other connections. When the timer fires, pauseNetworkIfBackgrounded checks the app state
     * again, so coming back before then keeps the network running.
     */
    private fun onAppBackground(nameForUsage: String) {
        val delay = if (networkManager.isWifiConnected) ConfigManager.getConfig().pauseNetworkAfterBackgroundedDelayWifi
        else ConfigManager.getConfig().pauseNetworkAfterBackgroundedDelay
        Observable.timer(delay, TimeUnit.SECONDS).subscribe { pauseNetworkIfBackgrounded() }
        MemoryUtil.trim()
        if (log.isEnabled) {
            Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "appBackground")
        }
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.app)
        val timeSpent = SystemClock.elapsedRealtime() - sessionStartTime
        // Only 0 ≤ timeSpent < 43,200,000 ms (twelve hours) is recorded. A foreground at 1,000,000
        // and a background at 1,600,000 gives 600,000; a negative or longer span is logged as a
        // crash exception instead.
        if (timeSpent < 43200000L && timeSpent >= 0L) {
            event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        } else {
            if (FlipLog.main.isEnabled) {
                Log.w(FlipLog.tag, "time_spent on exit event is too high/low to be accurate")
            }
            CrashLogger.logException(IllegalStateException("Invalid time spent on app exit"))
        }
        event.set(UsageEvent.CommonEventData.nav_from, nameForUsage)
        event.set(UsageEvent.CommonEventData.method, usageMethod)
        // usageMethod is cleared after it is read, so it is sent with one exit event only.
        usageMethod = null
        event.submit()
        // Runs after the exit event has been submitted.
        BackgroundTasks.run()
    }

    private fun checkInstalledVersion(preferences: SharedPreferences) {
        if (!preferences.contains("installed_version") && "store" != "internal" && "store" != "store" && "store" != "play-beta") {
            val version = StringUtil.format(bundleFormat, "store")
            preferences.edit().putString("installed_version", version).apply()
            clearInstalledVersion()
        }
    }

    /**
     * The network is resumed first, so the usage event and the user and magazine fetches below can
     * reach the server.
     */
    private fun onAppForeground(nameForUsage: String) {
        networkManager.resume()
        if (!adsIdUnavailable) {
            // The event is built on the IO thread because AdvertisingIdClient.getAdvertisingIdInfo
            // blocks and may not be called on the main thread.
            runOnIo(Runnable {
                val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app)
                event.set(UsageEvent.CommonEventData.target_id, nameForUsage)
                try {
                    val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext)
                    if (advertisingIdInfo == null) {
                        adsIdUnavailable = true
                    } else {
                        event.set("ads_tracking_id", advertisingIdInfo.id)
                        event.set("limit_ads_tracking", advertisingIdInfo.isLimitAdTrackingEnabled)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: GooglePlayServicesNotAvailableException) {
                    adsIdUnavailable = true
                } catch (e: GooglePlayServicesRepairableException) {
                    adsIdUnavailable = true
                }
                val from = navFrom
                if (from != null) {
                    event.set(UsageEvent.CommonEventData.nav_from, from)
                    // setNavFrom(null) clears navFrom only; usageMethod keeps its value, which the
                    // next exit event consumes.
                    setNavFrom(null)
                }
                event.set(UsageEvent.CommonEventData.url, usageUrl)
                usageUrl = null
                event.submit()
            })
        }
        // Set on the calling thread rather than inside the IO block, so the session start time
        // does not wait for the ad id lookup.
        sessionStartTime = SystemClock.elapsedRealtime()
        ForegroundTracker.onForeground()
        // Cover stories are refetched only when the user reports they are due for the current
        // wall-clock time.
        getUser().let { if (it.shouldRefreshCoverStories(System.currentTimeMillis())) it.fetchUserInfo(null) }
        fetchMagazinesIfNeeded()
        FavoritesManager.loadFavorites().subscribe(ObserverAdapter())
    }

    /**
     * A null udid is stored here but is not passed on to UserIdentity.
     */
    private fun setUdid(udid: String?) {
        if (udid != null) {
            UserIdentity.setUdid(udid)
        }
        this.udid = udid
    }

    /**
     * Does nothing while the network is paused; start() calls it every five minutes and each time
     * the network becomes available.
     */
    private fun updateRemoteWatchedFiles() {
        if (networkManager.isPaused) {
            return
        }
        synchronized(remoteWatchedFiles) {
            for ((_, file) in remoteWatchedFiles.toMap()) {
                file.update()
            }
        }
    }

    /**
     * Width and height in inches come from physical dpi. 1080x1920 at 480 dpi gives 2.25 and 4.0
     * inches, and sqrt(5.0625 + 16) ≈ 4.59.
     */
    private fun getScreenDiagonalInches(metrics: DisplayMetrics): Float {
        val widthInches = metrics.widthPixels / metrics.xdpi
        val heightInches = metrics.heightPixels / metrics.ydpi
        return Math.sqrt((widthInches * widthInches + heightInches * heightInches).toDouble()).toFloat()
    }

    private fun fetchMagazinesIfNeeded() {
        val now = SystemClock.elapsedRealtime()
        // The config interval is in seconds; 3600 becomes 3,600,000 ms, and the user's magazines
        // are fetched only when more time than that has passed since the last fetch.
        val interval = ConfigManager.getConfig().magazineFetchInterval * 1000
        if (now - lastMagazineFetch > interval) {
            getUser().fetchMagazines()
            lastMagazineFetch = now
        }
    }

    /**
     * Collects the activity ids of the items, and of their cross-posts, that can fetch commentary;
     * cross-posts are looked at only when their parent can. A null or empty list sends nothing,
     * but a list where no id survives still sends a request with no ids.
     */
    private fun fetchCommentary(items: List<FeedItem>?, forSection: Boolean, sectionId: String?, observer: ApiRequests.CommentaryRequestCallback?) {
        if (items != null && !items.isEmpty()) {
            val itemsById = HashMap<String, FeedItem>()
            val ids = ArrayList<String>()
            for (item in items) {
                if (item.canFetchCommentary) {
                    val itemActivityId = item.itemActivityId
                    if (itemActivityId != null) {
                        itemsById[itemActivityId] = item
                        ids.add(itemActivityId)
                    }
                    // continue moves to the next item when this one has no cross-posts; an item
                    // without its own activity id still has its cross-posts collected.
                    val crossPosts = item.crossPosts ?: continue
                    for (crossPost in crossPosts) {
                        if (crossPost.canFetchCommentary) {
                            val crossPostId = crossPost.itemActivityId ?: continue
                            itemsById[crossPostId] = crossPost
                            ids.add(crossPostId)
                        }
                    }
                }
            }
            // A duplicate id appears twice in ids but maps to its last item in itemsById; the
            // callback gets both.
            val responseHandler = CommentaryCallback(itemsById, this, observer, ids)
            if (forSection) {
                flapService.fetchSectionCommentary(getUser(), ids, sectionId, responseHandler)
            } else {
                flapService.fetchCommentary(getUser(), ids, responseHandler)
            }
        }
    }

    /**
     * screenLayout & 0xf is the size field, named for values 1 to 4. Density buckets 120, 160,
     * 213, 240 and 320 are named and others are printed as numbers, so 480 dpi gives
     * "density=480".
     */
    private fun getScreenInfo(metrics: DisplayMetrics): String {
        val diagonal = getScreenDiagonalInches(metrics)
        val size = when (resources.configuration.screenLayout and 0xf) {
            1 -> "small"
            2 -> "normal"
            3 -> "large"
            4 -> "xlarge"
            else -> (resources.configuration.screenLayout and 0xf).toString()
        }
        val densityDpi = metrics.densityDpi
        val density = when (densityDpi) {
            120 -> "low"
            160 -> "medium"
            213 -> "tv"
            240 -> "high"
            320 -> "xhigh"
            else -> densityDpi.toString()
        }
        return "size=" + size + "," + diagonal + "," + metrics.widthPixels + "x" + metrics.heightPixels + ",density=" + density + "," +
            metrics.xdpi + "x" + metrics.ydpi + ",densityDpi=" + metrics.densityDpi + ",density=" +
            metrics.density + ",scaledDensity=" + metrics.scaledDensity
    }

    /**
     * Compares "4.2.90" with the stored lastLaunchedVersion, and "4.2.90.5210" with
     * lastLaunchedMinorVersion; a new version resets the launch count to 1, and a new minor
     * version resets update_alert_count to 0.
     */
    private fun checkLaunchedVersion() {
        val version = getVersionName()
        if (version != GlobalPrefs.getGlobalSharedPrefs().getString("lastLaunchedVersion", null)) {
            onNewVersion(version)
        }
        val minorVersion = getVersionName() + "." + getVersionCode()
        if (minorVersion != GlobalPrefs.getGlobalSharedPrefs().getString("lastLaunchedMinorVersion", null)) {
            onNewMinorVersion(minorVersion)
        }
    }

    private fun onNewMinorVersion(minorVersion: String) {
        getPrefs().edit().putInt("update_alert_count", 0).putString("lastLaunchedMinorVersion", minorVersion).apply()
    }

    private fun onNewVersion(version: String) {
        getPrefs().edit().putString("lastLaunchedVersion", version).putInt("currentVersionLaunchCount", 1).apply()
        if (ConfigManager.getConfig().reregisterFcmTokenOnNewAppVersion) {
            // The registered flag is cleared first so that registerCurrentUser sends the token
            // again rather than treating it as already registered.
            PushManager.fcmRegisteredWithFlap = false; PushManager.registerCurrentUser()
        }
    }

    /**
     * A separate prefs file, holding only uid, udid and tuuid.
     */
    private fun getUidPrefs(): SharedPreferences = context.getSharedPreferences("uid-prefs", Context.MODE_PRIVATE)

    /**
     * Synchronized so two threads do not open the helper at once; when opening for writing throws,
     * the readable database is tried instead.
     */
    @Synchronized
    private fun getDatabase(): SQLiteDatabase {
        return try {
            databaseHelper.writableDatabase
        } catch (e: Exception) {
            databaseHelper.readableDatabase
        }
    }

    /**
     * Any failure to open or read the file returns "unknown".
     */
    private fun readFirstLine(path: String): String {
        var line = "unknown"
        try {
            val reader = FileReader(path)
            val bufferedReader = BufferedReader(reader)
            line = bufferedReader.readLine()
            try {
                bufferedReader.close()
                reader.close()
            } catch (e: Exception) {
            }
        } catch (e: Exception) {
        }
        return line
    }

    /**
     * Builds a filter for this one action only.
     */
    private fun registerReceiver(action: String, receiver: BroadcastReceiver) {
        val filter = IntentFilter()
        filter.addAction(action)
        context.registerReceiver(receiver, filter)
    }

    private fun resetRemoteWatchedFiles() {
        synchronized(remoteWatchedFiles) {
            for ((_, file) in remoteWatchedFiles.toMap()) {
                file.reset()
            }
        }
    }

    /**
     * By the existing rule, a saved uid of "123", a current uid of "0" and a tuuid of "abc"
     * produce a new tuuid, while a logged-in user keeps theirs. The three ids are then written
     * only when one of them is missing or differs from the saved value.
     */
    private fun saveUserIds() {
        val preferences = getUidPrefs()
        // A new TUUID is needed when none exists or when a logged-out user replaces a logged-in one
        if (!(tuuid != null && ("0" != getUser().uid || "0" == preferences.getString("uid", null)))) {
            tuuid = UUID.randomUUID().toString()
            if (FlipLog.main.isEnabled) {
                Log.d(FlipLog.tag, "generating a new TUUID: " + getTuuid())
            }
        }
        val savedUid = preferences.getString("uid", null)
        val savedUdid = preferences.getString("udid", null)
        val savedTuuid = preferences.getString("tuuid", null)
        if (savedUid == null || savedUid != getUser().uid || savedUdid == null || savedUdid != udid || savedTuuid == null ||
            savedTuuid != tuuid
        ) {
            preferences.edit().putString("uid", getUser().uid).putString("udid", udid).putString("tuuid", tuuid).apply()
        }
        if (log.isEnabled) {
            Log.d(
                if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                "saved uid=" + preferences.getString("uid", null) + " udid=" + preferences.getString("udid", null) +
                    " tuuid=" + preferences.getString("tuuid", null)
            )
        }
    }

    private fun loadDynamicStrings() {
        // watchRemoteFile asks for an update at once; parsing is handed to the IO scheduler in
        // LoadLocalizedStringsTask instead of running in the load callback.
        watchRemoteFile("dynamicStrings.json", object : RemoteWatchedFile.Observer {
            override fun notifyFailure(msg: String) {
                if (log.isEnabled) {
                    Log.w(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "fail loading dynamicStrings: $msg")
                }
            }

            override fun notifyLoaded(name: String, data: ByteArray, updated: Boolean) {
                runOnIo(LoadLocalizedStringsTask(this@FlipboardManager, name, updated, data))
            }
        })
    }

    private fun loadTrendingSearches() {
        watchRemoteFile("trendingSearches.json", object : RemoteWatchedFile.Observer {
            override fun notifyFailure(msg: String) {
                if (log.isEnabled) {
                    Log.w(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "fail loading trendingSearches: $msg")
                }
            }

            override fun notifyLoaded(name: String, data: ByteArray, updated: Boolean) {
                // Parsed directly in the load callback; a null result becomes an empty list.
                val searches: List<String>? = JsonUtils.fromBytesToken(data, StringListTypeToken())
                trendingSearches = searches ?: emptyList()
            }
        })
    }

    /**
     * Synchronized, and it pauses only if the app is still in the background when the delayed
     * timer fires.
     */
    @Synchronized
    private fun pauseNetworkIfBackgrounded() {
        if (!AppStateHelper.isForeground()) {
            if (log.isEnabled) {
                Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "last")
            }
            networkManager.pause()
        }
    }

    fun onActivityCreated(activity: Activity) {
        AppStateHelper.onActivityCreated(activity)
    }

    fun setCurrentTouch(currentTouch: TouchState) {
        this.currentTouch = currentTouch
    }

    fun onActivityDestroyed(activity: Activity) {
        if (activity === currentActivity) {
            currentActivity = null
        }
        AppStateHelper.onActivityDestroyed(activity)
    }

    /**
     * A server-side logout is requested only when the app properties ask for it and the user is
     * not the logged-out uid "0". First launch is marked before the user is reset, so the next
     * start goes through onboarding. The quit broadcast goes to receivers of "flipboard.app.QUIT".
     */
    fun logout(activity: Activity?) {
        if (AppProperties.get().invalidateSessionWhenUserLogsOut && getUser().uid != "0") {
            flapClient.client.logout().subscribeOnIo().subscribe(ObserverAdapter())
        }
        markFirstLaunch()
        activity?.finish()
        sendQuitBroadcast()
        resetUser()
        // Posts LogoutEvent(false); resetSession posts true.
        AppEvents.bus.post(LogoutEvent(false))
    }

    fun setDynamicStrings(map: Map<String, Any>?) {
        dynamicStrings = map
    }

    /**
     * Does the same as logout, with markFirstLaunch after the reset. Unless this is a boxer build
     * it also starts the first-launch screen, using the activity as context when one was given and
     * the application context otherwise.
     */
    fun resetSession(activity: Activity?) {
        val activityContext: Context? = activity
        if (AppProperties.get().invalidateSessionWhenUserLogsOut && getUser().uid != "0") {
            flapClient.client.logout().subscribeOnIo().subscribe(ObserverAdapter())
        }
        activity?.finish()
        sendQuitBroadcast()
        resetUser()
        markFirstLaunch()
        if (!isBoxer) {
            val intent = FlipboardNavigator.getFirstLaunchIntent(if (activity == null) context else activityContext!!)
            context.startActivity(intent)
        }
        AppEvents.bus.post(LogoutEvent(true))
    }

    /**
     * Queues each unread item, then makes one flush call with a null item when at least one was
     * queued; for [read, unread, unread] the two unread ones are queued and a single request
     * follows.
     */
    fun markItemsAsRead(section: Section, items: List<FeedItem>) {
        val unread = items.filter { !it.isRead }
        var marked = false
        for (item in unread) {
            markItemAsRead(section, item)
            marked = true
        }
        if (marked) {
            markItemAsRead(section, null)
        }
    }

    fun setAdsAllowed(adsAllowed: Boolean) {
        this.adsAllowed = adsAllowed
    }

    fun getMarkingAsRead(): AtomicBoolean = markingAsRead

    /**
     * Does two jobs: with an item it only queues it, and with a null item it flushes the queue.
     */
    fun markItemAsRead(section: Section?, item: FeedItem?) {
        if (item != null) {
            if (item.canRead && !item.isRead) {
                item.isRead = true
                val id = item.id
                if (id != null) {
                    getPendingReadItems()[id] = item
                }
            }
            // A queued item is marked read locally at once; items that cannot be read, or have no
            // id, are never sent to the server.
            return
        }
        if (section == null) {
            return
        }
        // The flush stops without a section, with nothing pending, while offline or on-demand, or
        // when another flush is running.
        if (pendingReadItems.isEmpty()) {
            return
        }
        if (!networkManager.isConnectedAndActive) {
            return
        }
        if (networkManager.isOnDemandOrDisabled) {
            return
        }
        if (!markingAsRead.compareAndSet(false, true)) {
            if (log.isEnabled) {
                Log.i(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "letting somebody else mark as read!")
            }
            return
        }
        // A snapshot of the queued items is sent; this method does not remove them from
        // pendingReadItems.
        val readItems = ArrayList(pendingReadItems.values)
        flapService.markRead(getUser(), section.getSectionId(), section.getRemoteId(), readItems, MarkItemsReadCallback(readItems, this, section))
    }

    fun getRefetchInterval(): Long {
        val duration = ConfigManager.getConfig().refetchSectionsAndConfigJSONBackgroundDuration
        // The config value is in seconds; 900 gives 900,000 ms, and zero or a negative value falls
        // back to 3,600,000 ms, one hour.
        return if (duration <= 0L) 3600000L else duration * 1000
    }

    fun notifyUserChanged() {
        User.changes.post(UserChanged(getUser()))
    }

    fun useTabletLayout(): Boolean = isTablet || LayoutSwitch.isEnabled()

    fun onUserReset() {
        if (log.isEnabled) {
            Log.w(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "User reset by flap")
        }
        CrashLogger.logException(IllegalStateException("User reset by flap"))
        // Run on the main thread because resetSession finishes activities and starts one.
        runOnMain(Runnable { resetSession(null) })
    }

    /**
     * Makes the user of a successful sign-in the current one, with its services and magazines, and
     * calls back when its first sync from the server ends (succeeded or failed).
     */
    fun loginUser(userInfo: UserInfo, callback: Observer<User, User.SyncState, Any>) {
        // setUser comes before syncFromServer so that the sync runs for the user that is already
        // current.
        val info = userInfo.get()
        val newUser = User(info.userid)
        newUser.updateAccounts(info.myServices)
        newUser.magazines = info.magazines
        setUser(newUser)
        newUser.syncFromServer(callback)
    }

    /**
     * Reassigning the same object only tells push about it. A different object whose uid differs
     * from the previous user's also has the previous user's sync timer cancelled when it has no
     * user state, or its tables cleared otherwise, and the favorites cleared.
     */
    @Synchronized
    fun setUser(user: User) {
        if (this.currentUser === user) {
            if (log.isEnabled) {
                Log.i(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "User uid changed: $user")
            }
            PushManager.onUserChanged(user, null)
        } else {
            if (log.isEnabled) {
                Log.i(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "Switching user from " + this.currentUser + " to " + user)
            }
            val previous = this.currentUser
            // A null previous user counts as the same uid, so nothing is cleared on the first
            // assignment.
            val sameUid = previous == null || previous.uid == user.uid
            if (!sameUid && previous != null) {
                if (!previous.hasUserState()) {
                    previous.syncTimer?.cancel()
                } else {
                    // previous is captured, so the delayed clear targets the old user even after
                    // currentUser has moved on.
                    runOnIoDelayed(500L, Runnable { clearUserTables(previous) })
                }
                FavoritesManager.clear()
            }
            this.currentUser = user
            // Push is told the previous user only when the uid changed.
            PushManager.onUserChanged(user, if (!sameUid) previous else null)
            notifyUserChanged()
        }
        FirebaseCrashlytics.getInstance().setCustomKey("uid", user.uid)
        Button.user().setIdentifier(user.uid)
        UserIdentity.setUid(user.uid)
        // Runs after currentUser is swapped, because saveUserIds reads getUser().uid.
        saveUserIds()
        SessionState.update(true)
        user.fetchUserInfo(null)
        FeedItemCache.clear()
    }

    /**
     * Orientation 1 is Configuration.ORIENTATION_PORTRAIT.
     */
    fun isPortraitPhone(): Boolean = !isTablet && resources.configuration.orientation == 1

    fun clearInstalledVersion() {
        installedVersion = null
    }

    fun getHomeActivityClass(): Class<out FlipboardActivity> =
        if (isTablet) TabletTocActivity::class.java else HomeCarouselActivity::class.java

    /**
     * Meant to run once, after construction. Every app state event is mapped to a usage name and
     * then to onAppBackground or onAppForeground.
     */
    fun start() {
        AppStateHelper.events().subscribe { event ->
            val activity = event.getActivity() as FlipboardActivity?
            var nameForUsage = "chrome_custom_tab"
            if (activity != null) {
                val usageName = activity.getUsageName()
                if (usageName != null) {
                    nameForUsage = usageName
                }
            }
            if (event is AppStateHelper.Event.Background) {
                crashInfo.breadcrumbs.add("bg")
                onAppBackground(nameForUsage)
                com.mattprecious.telescope.TelescopeLayout.cleanUp(appContext)
            } else if (event is AppStateHelper.Event.Foreground) {
                val from = navFrom
                var breadcrumb = "fg"
                if (from != null) {
                    breadcrumb = "fg_$from"
                }
                crashInfo.breadcrumbs.add(breadcrumb)
                onAppForeground(nameForUsage)
                SessionState.update(false)
            }
        }
        FlipLog.initialize(appContext)
        (appContext as? Application)?.registerActivityLifecycleCallbacks(AppStateHelper)
        checkInstalledVersion(GlobalPrefs.getGlobalSharedPrefs())
        if (tracingEnabled) {
            postDelayed(10000L, Runnable {
                Debug.stopMethodTracing()
                Toast.makeText(appContext, "Trace done!", Toast.LENGTH_LONG).show()
            })
        }
        if ("store" == "play-beta") {
            GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean("was_ever_external_beta", true).apply()
        }
        val screenLayoutSize = resources.configuration.screenLayout and 0xf
        var enableSlowDraw = false
        // Screen layout size 1 is the small bucket.
        if (screenLayoutSize == 1) {
            if (FlipLog.main.isEnabled) {
                Log.w(FlipLog.tag, "screen size too small")
            }
            screenSizeOk = false
        }
        // 33,554,432 bytes is 32 MiB; the log divides by 1,048,576 to print whole MB.
        if (Runtime.getRuntime().maxMemory() < 33554432L) {
            if (FlipLog.main.isEnabled) {
                Log.w(FlipLog.tag, "heap size too small: " + Runtime.getRuntime().maxMemory() / 1048576 + " MB")
            }
            screenSizeOk = false
        }
        // Written only on the first launch, when no value is stored yet.
        if (GlobalPrefs.getGlobalSharedPrefs().getLong("firstLaunchTime", 0L) == 0L) {
            GlobalPrefs.getGlobalSharedPrefs().edit().putLong("firstLaunchTime", System.currentTimeMillis()).apply()
        }
        val displayMetrics = resources.displayMetrics
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels
        checkLaunchedVersion()
        // When an account check is required, whole-document drawing is enabled only if some
        // account of the user has a token. This call to getUser() creates the user from the saved
        // uid before the udid setup below.
        if (WebViewSettings.requiresAccountCheck()) {
            if (getUser().accounts.values.any { it.token != null }) {
                enableSlowDraw = true
            }
        } else {
            enableSlowDraw = true
        }
        if (enableSlowDraw && !WebViewSettings.isSlowDrawDisabled()) {
            try {
                // Android requires this to be called before any WebView is created; on failure it
                // is logged and webViewSlowDraw stays false.
                WebView.enableSlowWholeDocumentDraw()
                webViewSlowDraw = true
            } catch (e: Exception) {
                val defaultLog = FlipLog.defaultLog
                if (defaultLog.isEnabled) {
                    Log.d(
                        if (defaultLog === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + defaultLog.name,
                        "WebView.enableSlowWholeDocumentDraw() failed",
                        e
                    )
                }
            }
        }
        com.flipboard.goldengate.Bridge.setJsonSerializer(JsonCodec())
        FlipUtil.errorHandler = { throwable: Throwable -> CrashLogger.logException(throwable) }
        // Each time the network becomes available, pending user state resumes and the remote files
        // are refreshed.
        networkManager.stateObservable.subscribeOnIo()
            .doOnNext { state ->
                if (log.isEnabled) {
                    Log.i(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "network $state")
                }
            }
            .filter { state -> state is NetworkAvailable }
            .subscribe {
                getUser().resumePendingState()
                updateRemoteWatchedFiles()
            }
        val crashlytics = FirebaseCrashlytics.getInstance()
        val preferences = getUidPrefs()
        setUdid(preferences.getString("udid", null))
        // A missing tuuid gets a fresh UUID here; it is written to prefs only when saveUserIds
        // runs.
        tuuid = preferences.getString("tuuid", UUID.randomUUID().toString())
        val currentUdid = udid
        // Known bad udid shared by many devices
        if (currentUdid != null && currentUdid == "41e29575c7361b2924f701502ca6d932b45b9e51") {
            setUdid(JavaUtil.sha1(AndroidUtil.getDeviceId(context.applicationContext)))
            preferences.edit().putString("udid", udid).apply()
            if (FlipLog.main.isEnabled) {
                Log.w(FlipLog.tag, "invalid udid detected, resetting to " + getUdid())
            }
            crashlytics.log("Invalid udid")
        }
        // With no saved udid, the SHA-1 of the device id is used; it is saved to prefs later, by
        // saveUserIds.
        if (udid == null) {
            setUdid(JavaUtil.sha1(AndroidUtil.getDeviceId(context.applicationContext)))
        }
        val savedUdid = udid
        if (savedUdid != null) {
            crashlytics.setCustomKey("udid", savedUdid)
        }
        val webViewPackage = WebViewCompat.getCurrentWebViewPackage(appContext)
        if (webViewPackage != null) {
            crashlytics.setCustomKey("webview_version_name", webViewPackage.versionName)
            // longVersionCode exists from API 28; earlier versions use the int versionCode.
            if (Build.VERSION.SDK_INT >= 28) {
                crashlytics.setCustomKey("webview_version_code", webViewPackage.longVersionCode)
            } else {
                crashlytics.setCustomKey("webview_version_code", webViewPackage.versionCode)
            }
        }
        PrefsMigration.init(getPrefs())
        AndroidUtil.displayMetrics = context.resources.displayMetrics
        loadDynamicStrings()
        // The first refresh comes after one minute, then every five minutes.
        Observable.interval(1L, 5L, TimeUnit.MINUTES).subscribe { updateRemoteWatchedFiles() }
        // The empty observable completes at once, so this block runs once on the IO thread;
        // referencing ConfigServiceRegistry there makes its object initialize off the main thread.
        Observable.empty<Any>().subscribeOnIo().doOnComplete {
            ConfigServiceRegistry
            loadTrendingSearches()
            try {
                File(appContext.filesDir, "cookies").delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.subscribe()
        registerReceiver("android.intent.action.LOCALE_CHANGED", object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (log.isEnabled) {
                    Log.i(
                        if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                        "Received locale changed notification in FlipboardManager"
                    )
                }
                onLocaleChanged()
            }
        })
        val filter = IntentFilter("android.intent.action.SCREEN_ON")
        filter.addAction("android.intent.action.SCREEN_OFF")
        filter.addAction("android.intent.action.USER_PRESENT")
        // entryCount is filled only while it is still zero.
        if (entryCount == 0) {
            entryCount = StaticFile.entries.size
        }
        // On each settings change, users with an account get any new push notification keys added
        // with their defaults.
        ConfigManager.getSettingsBus().events().doOnNext {
            if (getUser().hasAccount2()) {
                updatePushNotificationSettings(getUser())
            }
        }.subscribe()
        PushManager.onUserLogin(getUser())
    }

    /**
     * Empty names and services unknown to the registry return false.
     */
    fun shouldShowRoadblockEverywhere(serviceName: String): Boolean {
        if (TextUtils.isEmpty(serviceName)) {
            return false
        }
        val service = ConfigServiceRegistry.servicesById[serviceName]
        return service != null && service.meteringShowRoadblockViewsEverywhere
    }

    /**
     * "do_first_launch" is cleared here and set by markFirstLaunch; isFirstLaunch reads it as true
     * when it was never written.
     */
    fun markFirstLaunchDone() {
        getPrefs().edit().putBoolean("do_first_launch", false).apply()
        FirstLaunchState.reset()
    }

    fun getHomeMode(): HomeMode = if (isTablet) HomeMode.TOC else HomeMode.HOME_CAROUSEL

    fun isTouchActive(): Boolean = currentTouch?.isActive() == true

    fun getDrawable(resId: Int): Drawable? = ResourcesCompat.getDrawable(resources, resId, null)

    fun getScreenHeight(): Int = screenHeight

    fun isTouchDragging(): Boolean = currentTouch?.isDragging() == true

    fun markFirstLaunch() {
        getPrefs().edit().putBoolean("do_first_launch", true).apply()
        FirstLaunchState.reset()
    }

    fun isTouchMoved(): Boolean = currentTouch?.moved == true

    fun fetchCommentary(feedItems: List<FeedItem>, observer: ApiRequests.CommentaryRequestCallback?) {
        fetchCommentary(feedItems, false, null, observer)
    }

    fun getScreenInfo(): String = getScreenInfo(resources.displayMetrics)

    /**
     * Blocks the calling thread for up to 20,000 ms while config.json is forced to reload. The
     * network is resumed for the fetch and paused again only if it was paused before and the app
     * is still in the background.
     */
    fun refreshConfig(): ConfigSetting {
        val wasPaused = networkManager.isPaused
        networkManager.resume()
        val configFile = getRemoteWatchedFile("config.json")
        configFile.forceUpdate()
        try {
            configFile.waitForLoad(20000L)
        } catch (e: InterruptedException) {
            val mainLog = FlipLog.main
            if (mainLog.isEnabled) {
                Log.w(if (mainLog === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + mainLog.name, "config fetch interrupted", e)
            }
        }
        if (wasPaused && !AppStateHelper.isForeground()) {
            networkManager.pause()
        }
        return ConfigManager.getConfig()
    }

    /**
     * Picks sections that are not local, not already fetching, and either have no page key or are
     * stale with no first item; all of them go in one refresh call.
     */
    fun refreshSectionsIfNeeded(potentialSections: List<Section>) {
        val toFetch = ArrayList<Section>()
        for (section in potentialSections) {
            if (!section.isLocal()) {
                val noPageKey = section.getPageKey() == null
                val staleWithoutItem = section.isStale() && section.getFirstItem() == null
                if (!section.isFetching() && (noPageKey || staleWithoutItem)) {
                    toFetch.add(section)
                }
            }
        }
        FeedSectionUpdater.refreshSections(toFetch, true, false, 0)
    }

    /**
     * Case-insensitive, first match wins, null when no template has the name; it reads
     * PageTemplates.getTemplates(), not the pageTemplates property.
     */
    fun getPageTemplate(name: String): SectionPageTemplate? =
        PageTemplates.getTemplates().firstOrNull { it.name.equals(name, ignoreCase = true) }

    fun getScreenWidth(): Int = screenWidth

    /**
     * Keys missing from the user's settings are added, with their config default (true when the
     * default is absent) only if no existing setting is on, and false otherwise. With keys [a, b]
     * and defaults {b: false}, an empty map gets a=true and b=false, while {c: true} gets a=false
     * and b=false.
     */
    fun updatePushNotificationSettings(user: User?) {
        if (user == null) {
            return
        }
        val keys = ConfigManager.getConfig().pushNotificationSettings
        val defaults: Map<String, Any?> = ConfigManager.getConfig().pushNotificationSettingsDefaults ?: ArrayMap()
        val size = keys?.size ?: 0
        val keyDefaults = ArrayList<Pair<String, Boolean>>(size)
        if (keys != null) {
            for (key in keys) {
                keyDefaults.add(Pair(key, JavaUtil.getBoolean(defaults, key, true)))
            }
        }
        // The user's own map is changed in place and saved back only when a key was added.
        val settings: MutableMap<String, Boolean> = user.getPushNotificationSettings() ?: ArrayMap()
        var anyEnabled = false
        for (enabled in settings.values) {
            anyEnabled = anyEnabled or enabled
            if (anyEnabled) {
                break
            }
        }
        var changed = false
        for ((key, defaultEnabled) in keyDefaults) {
            if (!settings.containsKey(key)) {
                settings[key] = !anyEnabled && defaultEnabled
                changed = true
            }
        }
        if (changed) {
            user.setPushNotificationSettings(settings)
        }
    }

    fun isFirstLaunch(): Boolean = getPrefs().getBoolean("do_first_launch", true)

    /** Whether the layout density is fixed, so that sections offer no density choice. */
    fun isDensityLocked(): Boolean = getPrefs().getBoolean("density_locked", false)

    fun getUserSections(): List<Section> = getUser().sections

    fun updateUserInfo(displayName: String?, description: String?, imageUrl: String?, username: String?): Observable<UserInfo> {
        // An empty username is sent as null, and the last argument is then true.
        val usernameOrNull = if (TextUtils.isEmpty(username)) null else username
        return flapClient.client.updateAccountProfile(displayName, imageUrl, description, usernameOrNull, usernameOrNull == null)
            .subscribeOnIo()
            .doOnNext { info ->
                getUser().updateAccounts(info.myServices)
                getUser().setMagazines(info.magazines)
                User.changes.post(UserChanged(getUser()))
            }
    }

    /**
     * A stored value is cached until clearInstalledVersion. With none stored, a side-loaded
     * install reports "unknownBundle", and any other case returns null, which isFreshInstall
     * treats as a fresh install.
     */
    fun getInstalledVersion(): String? {
        if (installedVersion == null) {
            installedVersion = getPrefs().getString("installed_version", null)
        }
        if (installedVersion == null && AndroidUtil.isInstalledFromUnknownSource(appContext)) {
            installedVersion = "unknownBundle"
        }
        return installedVersion
    }

    /**
     * Strings are dropped first, so getDynamicString returns keys until the files reload; the
     * watched files are reset, listeners are told, and user info is fetched again.
     */
    fun onLocaleChanged() {
        dynamicStrings = null
        resetRemoteWatchedFiles()
        localeChanges.post(Any())
        getUser().fetchUserInfo(null)
    }

    fun fetchCommentaryResults(ids: List<String>, onFetchSuccess: (CommentaryResult) -> Unit) {
        commentaryFetcher.fetch(ids, onFetchSuccess)
    }

    fun getPrefs(): SharedPreferences = GlobalPrefs.getGlobalSharedPrefs()

    /**
     * The LinkedHashSet keeps order and drops a section that is both a user section and a
     * favorite.
     */
    fun refreshSectionsForService(service: String) {
        val sections = LinkedHashSet<Section>()
        sections.addAll(getUserSections().filter { it.service == service })
        sections.addAll(FavoritesManager.favoritesForService(service))
        FeedSectionUpdater.refreshSections(sections, false, false)
    }

    /**
     * Passes false for allowMainThread, so a main-thread call is logged as an error but still
     * runs.
     */
    fun queryTable(table: String, handler: StorageBundle) {
        runInTable(table, false, handler)
    }

    fun isReloadPending(): Boolean = reloadPending

    /**
     * Gives text such as "cpus=8,mem=used/max,disk=used/total,cpufreq(min,max,cur)=a,b,c"; disk
     * figures come from block counts times block size of /data.
     */
    fun getStorageInfo(): String {
        val fs = StatFs("/data")
        val blockSize = fs.blockSizeLong
        val totalBytes = fs.blockCountLong * blockSize
        val usedBytes = totalBytes - fs.freeBlocksLong * blockSize
        val runtime = Runtime.getRuntime()
        return "cpus=" + runtime.availableProcessors() + ",mem=" +
            JavaUtil.formatBytes(runtime.totalMemory() - runtime.freeMemory()) + "/" + JavaUtil.formatBytes(runtime.maxMemory()) +
            ",disk=" + JavaUtil.formatBytes(usedBytes) + "/" + JavaUtil.formatBytes(totalBytes) + ",cpufreq(min,max,cur)=" +
            readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq") + "," +
            readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq") + "," +
            readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq")
    }

    /**
     * Drops everything from the first character that is not a digit or dot, then weights up to
     * four parts by 1000^3 down to 1. "4.2.90" becomes 4,002,090,000 and "5.1-beta" becomes
     * 5,001,000,000; a fifth part is ignored, and a leading non-digit leaves 0.
     */
    fun parseVersion(verStr: String): Long {
        val cleaned = Regex("[^0-9.].*$").replace(verStr, "")
        val tokenizer = StringTokenizer(cleaned, ".")
        var result = 0L
        var power = 3
        while (tokenizer.hasMoreTokens() && power >= 0) {
            result += Integer.parseInt(tokenizer.nextToken()).toLong() * Math.pow(1000.0, power.toDouble()).toLong()
            power--
        }
        return result
    }

    /**
     * The handler gets the database and table before execute(). The transaction is committed only
     * when execute() returns normally, and onComplete() runs either way. An SQLiteException is
     * logged; other exceptions propagate after onComplete().
     */
    fun runInTable(table: String, allowMainThread: Boolean, handler: StorageBundle) {
        if (!allowMainThread && isMainThread()) {
            val message = "Database table $table is being accessed on the main thread when it shouldn't be"
            if (log.isEnabled) {
                Log.e(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, message)
            }
        }
        try {
            val database = getDatabase()
            handler.db = database
            handler.table = table
            database.beginTransaction()
            try {
                handler.execute()
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
                handler.onComplete()
            }
        } catch (e: SQLiteException) {
            FlipLog.defaultLog.logException(e)
        }
    }

    fun getOsVersion(): String = "${Build.VERSION.RELEASE}/${Build.VERSION.SDK_INT}"

    /**
     * Runs the runnable on RxJava's IO scheduler; the Disposable can cancel it before it starts.
     */
    fun runOnIo(runnable: Runnable): Disposable = Observable.just(runnable).subscribeOnIo().subscribe { it.run() }

    /**
     * Gets or creates the entry under the map lock but, unlike watchRemoteFile, does not ask it to
     * update.
     */
    fun getRemoteWatchedFile(remote: String): RemoteWatchedFile {
        return synchronized(remoteWatchedFiles) {
            remoteWatchedFiles[remote] ?: RemoteWatchedFile(remote).also { remoteWatchedFiles[remote] = it }
        }
    }

    fun runOnIo(function: () -> Unit): Disposable = Observable.just(function).subscribeOnIo().subscribe { it() }

    /**
     * The observer is added outside the lock, and every call asks the file to update, even when it
     * already existed.
     */
    fun watchRemoteFile(remote: String, observer: RemoteWatchedFile.Observer?): RemoteWatchedFile {
        val file = synchronized(remoteWatchedFiles) {
            remoteWatchedFiles[remote] ?: RemoteWatchedFile(remote).also { remoteWatchedFiles[remote] = it }
        }
        if (observer != null) {
            file.addObserver(observer)
        }
        file.update()
        return file
    }

    fun getDeviceType(): String = if (isTablet) "apad" else "aphone"

    fun getTuuid(): String? = tuuid

    /**
     * Any name not listed, including "normal", gives the regular face.
     */
    fun getTypeface(fontName: String): Typeface = when (fontName) {
        "normalBold" -> normalBold
        "medium" -> medium
        "boldSerif" -> boldSerif
        "normalSerif" -> normalSerif
        "bold" -> bold
        "black" -> black
        "mediumCondensed" -> mediumCondensed
        "light" -> light
        else -> normal
    }

    /**
     * The empty source completes after the delay, and the runnable then runs on the thread the
     * delay emits on, RxJava's computation scheduler by default.
     */
    fun runOnIoDelayed(delay: Long, runnable: Runnable): Disposable =
        Observable.empty<Any>().subscribeOnIo().delay(delay, TimeUnit.MILLISECONDS).doOnComplete { runnable.run() }.subscribe()

    /**
     * ("medium", "condensed") gives mediumCondensed and ("bold", "serif") gives boldSerif; "bold"
     * with any other type gives bold, and unknown weights give normalSerif or normal.
     */
    fun getTypeface(fontWeight: String, fontType: String): Typeface = when (fontWeight) {
        "medium" -> if (fontType == "condensed") mediumCondensed else medium
        "bold" -> if (fontType == "serif") boldSerif else bold
        "black" -> black
        "light" -> light
        else -> if (fontType == "serif") normalSerif else normal
    }

    fun runOnIoDelayed(delay: Long, function: () -> Unit): Disposable =
        Observable.empty<Any>().subscribeOnIo().delay(delay, TimeUnit.MILLISECONDS).doOnComplete { function() }.subscribe()

    fun getUdid(): String? = udid

    fun resolveUrl(url: String?): String? = if (url == null) null else flapService.resolveUrl(url, getUser())

    fun postDelayed(runnable: Runnable, delay: Long): Boolean = handler.postDelayed(runnable, delay)

    /**
     * A null id is logged and treated as "flipboard". An id missing from the registry gets a new
     * ConfigService with only its id set, which is not stored, so the result is never null.
     */
    fun getConfigService(id: String?): ConfigService {
        if (id == null) {
            if (log.isEnabled) {
                Log.w(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "null service provided for getConfigService")
            }
        }
        val serviceId = id ?: "flipboard"
        var service = ConfigServiceRegistry.servicesById[serviceId]
        if (service == null) {
            service = ConfigService()
            service.id = serviceId
        }
        return service
    }

    /**
     * Synchronized with setUser; with no saved uid the user is "0", the logged-out user.
     */
    @Synchronized
    fun getUser(): User {
        var current = currentUser
        if (current == null) {
            val uid = getUidPrefs().getString("uid", null)
            println("Uid is " + uid + ", udid is " + getUidPrefs().getString("udid", null))
            current = User(uid ?: "0")
            currentUser = current
        }
        return current
    }

    fun post(runnable: Runnable): Boolean = handler.post(runnable)

    /**
     * A null domain returns null; otherwise the registry is looked up by exact domain key.
     */
    fun getConfigServiceFromDomain(domain: String?): ConfigService? {
        if (domain == null) {
            if (log.isEnabled) {
                Log.w(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "null service provided for getConfigServiceFromDomain")
            }
            return null
        }
        return ConfigServiceRegistry.servicesByDomain[domain]
    }

    fun post(function: () -> Unit): Boolean = handler.post { function() }

    fun getCurrentActivity(): Activity? = currentActivity

    fun sendQuitBroadcast() {
        val intent = Intent()
        intent.action = "flipboard.app.QUIT"
        context.sendBroadcast(intent)
    }

    fun getDeviceName(): String = "${Build.MANUFACTURER},${Build.MODEL}"

    fun isFreshInstall(): Boolean = getInstalledVersion() == null

    fun isScreenSizeOk(): Boolean = screenSizeOk

    fun removeCallbacks(runnable: Runnable) {
        handler.removeCallbacks(runnable)
    }

    fun isPhone(): Boolean = !isTablet

    /** Muting a source is kept on the user's server account, so it is offered to signed-in users. */
    fun isMuteSourcesEnabled(): Boolean = getUser().isLoggedIn()

    /**
     * Does nothing when the user has no account for the service; otherwise the account and its
     * sections are removed locally, the server is told, and the remaining sections and favorites
     * for the service are refreshed.
     */
    fun logoutService(service: String) {
        val account = getUser().findAccount(service)
        if (account != null) {
            getUser().removeAccounts(listOf(account))
            getUser().removeSectionsForService(service)
            flapService.logout(getUser(), service, null)
            refreshSectionsForService(service)
        }
    }

    fun isWebViewSlowDraw(): Boolean = webViewSlowDraw

    fun isAdsAllowed(): Boolean = adsAllowed

    /**
     * The logged-out uid "0" has no rows to clear; otherwise each of the four tables is cleared
     * through runInTable with a DeleteUserRowsTask.
     */
    fun clearUserTables(user: User) {
        if (user.uid == "0") {
            return
        }
        val tables = arrayOf("sections", "accounts", "userstate", "magazines")
        for (table in tables) {
            queryTable(table, DeleteUserRowsTask(user, this, table))
        }
    }

    fun isKnownService(service: String?): Boolean = service != null && ConfigServiceRegistry.servicesById.containsKey(service)

    fun resetUser() {
        Button.clearAllData()
        // tuuid is nulled before setUser, so the saveUserIds inside it generates a new one.
        tuuid = null
        val newUser = User("0")
        newUser.removeAccounts(ArrayList(newUser.accounts.values))
        newUser.accounts.clear()
        FavoritesManager.clear()
        setUser(newUser)
        ContentGuideManager.setLanguage("use_system_default")
        ContentGuideManager.setLocale("use_system_default")
        val editor = GlobalPrefs.getUserSharedPrefs().edit()
        editor.clear()
        editor.apply()
        FeedItemCache.clear()
    }

    /**
     * On the main thread the runnable runs inline, before this returns; from any other thread it
     * is posted and runs later.
     */
    fun runOnMain(runnable: Runnable) {
        if (isMainThread()) {
            runnable.run()
        } else {
            post(runnable)
        }
    }

    /**
     * Only "Phone" and "Tablet" override the resource value; any other stored value falls through
     * to it.
     */
    fun isTabletLayout(): Boolean {
        val override = GlobalPrefs.getGlobalSharedPrefs().getString("pref_app_mode_override", null)
        if (override != null) {
            when (override) {
                "Phone" -> return false
                "Tablet" -> return true
            }
        }
        return resources.getBoolean(R.bool.is_tablet)
    }

    fun runOnMain(function: () -> Unit) {
        if (isMainThread()) {
            function()
        } else {
            post(function)
        }
    }

    /**
     * Reads 1 when no launch count has been stored yet.
     */
    fun getLaunchCount(): Int = GlobalPrefs.getGlobalSharedPrefs().getInt("launchCount", 1)

    /**
     * True when the config sets none of the three lists, or when any list matches. en_US matches
     * with "en_US" in topicLocales, "en" in topicLanguageCodes or "US" in topicCountryCodes.
     */
    fun isTopicLocaleSupported(): Boolean {
        val topicLocales = ConfigManager.getConfig().topicLocales
        val topicLanguageCodes = ConfigManager.getConfig().topicLanguageCodes
        val topicCountryCodes = ConfigManager.getConfig().topicCountryCodes
        return topicLocales == null && topicLanguageCodes == null && topicCountryCodes == null ||
            topicLocales != null && topicLocales.contains(Locale.getDefault().toString()) ||
            topicLanguageCodes != null && topicLanguageCodes.contains(Locale.getDefault().language) ||
            topicCountryCodes != null && topicCountryCodes.contains(Locale.getDefault().country)
    }

    fun postDelayed(delay: Long, runnable: Runnable): Boolean = handler.postDelayed(runnable, delay)

    fun isMainThread(): Boolean = Thread.currentThread() === uiThread

    fun postDelayed(delay: Long, function: () -> Unit): Boolean = handler.postDelayed({ function() }, delay)

    /**
     * With no pins configured, every pin is valid; otherwise the SHA-1 of the pin must equal one
     * stored hash. The hash is computed only once, and only when there are pins to compare.
     */
    fun isValidPin(pin: String): Boolean {
        val pins = ConfigManager.getConfig().pins
        val hashedPin = lazy { JavaUtil.sha1(pin) }
        var valid = true
        if (pins != null) {
            if (!pins.any { hashedPin.value == it.pin }) {
                valid = false
            }
        }
        return valid
    }

    /**
     * Lists each registered service for which the current user has an account.
     */
    fun getLoggedInServices(): List<ConfigService> {
        val services = ArrayList<ConfigService>()
        for (service in ConfigServiceRegistry.servicesById.values) {
            if (getUser().findAccount(service.id) != null) {
                services.add(service)
            }
        }
        return services
    }

    /**
     * An IOException is logged and returns null.
     */
    fun <C> loadAsset(context: Context, assetFileName: String, objectClass: Class<C>): C? {
        var result: C? = null
        try {
            val stream: InputStream = context.assets.open(assetFileName)
            result = JsonUtils.readFromStream(stream, objectClass)
        } catch (e: IOException) {
            if (log.isEnabled) {
                Log.w(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "parsing asset failed", e)
            }
        }
        return result
    }

    /**
     * Saves the first matching service entry as an account. Unless the service is "thanks" or
     * cannot be read, it also refreshes a new section and adds it at the end. The section reaches
     * the caller only through the observer, which is called only when a matching entry exists; the
     * return value is null.
     */
    fun onServiceLogin(service: String, userInfo: UserInfo, usageFrom: String, observer: Observer<FlipboardManager, Section?, Any?>): Section? {
        if (log.isEnabled) {
            Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "LOGIN USER INFO: $userInfo")
        }
        val myServices: List<UserService>? = userInfo.myServices
        var userService: UserService? = null
        if (myServices != null) {
            userService = myServices.firstOrNull { it.service != null && it.service == service }
        }
        userService?.let { getUser().saveAccount(Account(getUser(), it)) }
        if (userService != null) {
            var section: Section? = null
            if (service != "thanks") {
                val configService = getConfigService(userService.service)
                if (configService.canRead) {
                    val newSection = Section(userService)
                    FeedSectionUpdater.refreshSection(newSection, true, false)
                    section = getUser().addSectionAtEnd(newSection, true, true, usageFrom, null, null)
                }
            }
            observer.onResult(this, section, null)
        }
        return null
    }

    fun getPendingReadItems(): MutableMap<String, FeedItem> = pendingReadItems

    fun setReloadPending(reloadPending: Boolean) {
        this.reloadPending = reloadPending
    }

    /**
     * A non-null value also becomes usageMethod; null clears navFrom but leaves usageMethod as it
     * is.
     */
    fun setNavFrom(navFrom: String?) {
        this.navFrom = navFrom
        if (navFrom != null) {
            usageMethod = navFrom
        }
    }

    /** The html a service config names: its dynamic string when one is loaded, else the html itself. */
    fun resolveHtml(html: String?): String? = if (html == null) null else getDynamicString(html) ?: html

    /** Signed-out users keep a local user, with its own sections, until they sign in. */
    fun isLocalUserEnabled(): Boolean = true

    /**
     * A null key gives null; with no strings loaded the key itself comes back, and otherwise the
     * loaded map is looked up with a null default.
     */
    fun getDynamicString(key: String?): String? {
        if (key == null) {
            return null
        }
        val strings = dynamicStrings ?: return key
        return JavaUtil.getString(strings, key, null)
    }

    fun setUsageUrl(usageUrl: String?) {
        this.usageUrl = usageUrl
    }

    fun setCurrentActivity(activity: Activity) {
        currentActivity = activity
    }

    /**
     * The observer reports SUCCEEDED after a sync ends, whether it failed or succeeded, and the
     * listener stays on the user, so later syncs can report again.
     */
    fun onLoginSucceeded(userInfo: UserInfo, observer: Observer<FlipboardManager, LoginResult, Any?>) {
        val newUser = User(userInfo.userid)
        newUser.updateAccounts(userInfo.myServices)
        setUser(newUser)
        getUser().fetchMagazines()
        FavoritesManager.loadFavorites().subscribe(ObserverAdapter())
        getUser().addObserver { _, message, _ ->
            if (message == User.SyncState.SYNC_FAILED || message == User.SyncState.SYNC_SUCCEEDED) {
                observer.onResult(this, LoginResult.SUCCEEDED, null)
            }
        }
    }

    /**
     * The version code and name are fixed here; checkLaunchedVersion and versionDescription are
     * built from them.
     */
    fun getVersionCode(): Int = 5210

    fun getVersionName(): String = "4.2.90"

    fun saveState(bundle: Bundle?) {}

    // The forms in which callers reach the members above.
    @get:JvmName("prefsValue") val prefs: SharedPreferences get() = getPrefs()
    val isTabletMode: Boolean get() = useTabletLayout()
    fun shouldUseTablet(): Boolean = useTabletLayout()
    val analytics: FirebaseAnalytics get() = firebaseAnalytics

    /** Files the issue reports of the report screen. */
    val pushManager: flipboard.jira.IssueReporter by lazy { flipboard.jira.IssueReporter() }
    /**
     * Checks this app's own package name for "internal", while isInternalBuildInstalled checks
     * other installed packages.
     */
    val isInternalPackage: Boolean get() = appContext.packageName.contains("internal")
    val normalTypeface: Typeface get() = normal
    val mediumTypeface: Typeface get() = medium
    val lightTypeface: Typeface get() = light
    val boldTypeface: Typeface get() = bold
    val blackTypeface: Typeface get() = black
    val boldSerifTypeface: Typeface get() = boldSerif
    fun getTypefaceByWeight(fontWeight: String, fontType: String): Typeface = getTypeface(fontWeight, fontType)
    val isTopicLocaleMatch: Boolean get() = isTopicLocaleSupported()
    val lazyContext: Context get() = context
    val apiClient: FlipboardService get() = flapClient
    val density: Float get() = resources.displayMetrics.density
    val deviceId: String? get() = udid
    val appVersion: String get() = getVersionName()
    val buildNumber: Int get() = getVersionCode()
    fun getAppVersionName(): String = getVersionName()
    fun getAppVersionCode(): Int = getVersionCode()
    @get:JvmName("osVersionValue") val osVersion: String get() = getOsVersion()
    @get:JvmName("launchCountValue") val launchCount: Int get() = getLaunchCount()
    @get:JvmName("homeModeValue") val homeMode: HomeMode get() = getHomeMode()
    @get:JvmName("userSectionsValue") val userSections: List<Section> get() = getUserSections()
    fun runOnMainFunction(function: () -> Unit) = runOnMain(function)
    fun runOnMainThread(function: () -> Unit) = runOnMain(function)
    fun postFunction(function: () -> Unit): Boolean = post(function)
    fun postInBackground(function: () -> Unit): Disposable = runOnIo(function)
    fun postDelayedFunction(delay: Long, function: () -> Unit): Boolean = postDelayed(delay, function)
    fun postDelayedFunctionLong(delay: Long, function: () -> Unit): Boolean = postDelayed(delay, function)
    fun postDelayedRunnable(runnable: Runnable, delay: Long): Boolean = postDelayed(runnable, delay)
    fun cancelCallbacks(runnable: Runnable) = removeCallbacks(runnable)
    fun markItemRead(section: Section?, item: FeedItem?) = markItemAsRead(section, item)
    fun markSectionItemsRead(section: Section, items: List<FeedItem>) = markItemsAsRead(section, items)
    fun fetchCommentaryBatch(ids: List<String>, onFetchSuccess: (CommentaryResult) -> Unit) = fetchCommentaryResults(ids, onFetchSuccess)
    fun onUserResetByFlap() = onUserReset()
    fun getConfigOverride(key: String?): String? = getDynamicString(key)
    /**
     * The parameters are passed in the order updateUserInfo expects: bio becomes the description
     * and avatarUrl the image URL.
     */
    fun updateUser(name: String?, avatarUrl: String?, bio: String?, username: String?): Observable<UserInfo> = updateUserInfo(name, bio, avatarUrl, username)
    fun findPageTemplate(name: String): SectionPageTemplate? = getPageTemplate(name)
    /**
     * The JvmNames are needed because the networkManager, flapClient and context properties
     * already produce getters with these names.
     */
    @JvmName("networkManagerOf") fun getNetworkManager(): NetworkClient = networkManager
    @JvmName("flapClientOf") fun getFlapClient(): FlipboardService = flapClient
    @JvmName("contextOf") fun getContext(): Context = context
    /**
     * An exact, case-insensitive match on the manufacturer, unlike the substring match in
     * isSamsungFold.
     */
    val isSamsungDevice: Boolean get() = Build.MANUFACTURER.equals("samsung", ignoreCase = true)

    /**
     * This class only ever reports SUCCEEDED, from onLoginSucceeded.
     */
    enum class LoginResult {
        SUCCEEDED,
        FAILED,
        MAINTENANCE,
        ACCOUNT_DISABLED,
        WRONG_CREDENTIALS,
        OFFLINE
    }

    /**
     * getHomeMode gives TOC on tablets and HOME_CAROUSEL otherwise.
     */
    enum class HomeMode {
        TOC,
        HOME_CAROUSEL
    }
}

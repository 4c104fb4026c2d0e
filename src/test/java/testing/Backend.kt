package testing

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Looper
import flipboard.app.CoreInitializer
import flipboard.app.MainApplication
import flipboard.io.FileCacheStore
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.User2
import flipboard.service.UserCallRequest
import flipboard.util.SignInManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation
import java.io.File
import java.lang.management.ManagementFactory
import java.net.ServerSocket
import java.time.Duration
import java.util.Timer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.concurrent.timerTask

/**
 * The backend stand-in (stubs/server/Backend.java) run for one test class, from its fresh data: start() in a
 * @BeforeClass, stop() in an @AfterClass. Tests run the app as [Backend.App] (@Config(application = ...)), which
 * points its base-URL and issue-tracker settings at the stand-in and runs as the user [uid] when set, before the app starts.
 */
object Backend {
    private var server: Process? = null
    private var watchdog: Timer? = null
    var url: String? = null
        private set

    /** The user the app runs as (users of stubs/server/data.json: 1001 casey, 1002 morgan, 1003 riley); null: logged out. */
    var uid: String? = "1001"

    /** Starts the stand-in, the app running as [user]; stop() turns the app back to user 1001. */
    fun start(user: String? = "1001") {
        uid = user
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/server/Backend.java", port.toString())
            .directory(File(System.getProperty("user.dir"))).redirectErrorStream(true).start()
        server = process
        val output = process.inputStream.bufferedReader()
        check(output.readLine().startsWith("backend stand-in on"))
        // Its log of requests is read on, so that a full pipe never holds the stand-in up.
        thread(isDaemon = true) { output.forEachLine {} }
        url = "http://localhost:$port"
        // A class still running after five minutes has hung, which leaves no other trace in a CI log: the stacks of the
        // app's threads show where.
        watchdog = Timer(true).apply { schedule(timerTask { printAppStacks() }, 300_000) }
    }

    private fun printAppStacks() = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true).forEach { thread ->
        if (thread.stackTrace.any { it.className.startsWith("flipboard.") || it.className.startsWith("testing.") }) {
            println("${thread.threadName} ${thread.threadState} ${thread.lockName ?: ""} held by ${thread.lockOwnerName}\n" +
                thread.stackTrace.filterNot { it.className.startsWith("java.lang.invoke") }.take(25).joinToString("\n") { "  at $it" })
        }
    }

    fun stop() {
        watchdog?.cancel()
        server?.let { it.destroy(); it.waitFor(10, TimeUnit.SECONDS) }
        server = null
        url = null
        // The tests after these start as a process of their own: a new manager, no base URL left pointing here.
        resetManager()
        settingsStore()?.edit()?.remove(BASE_URL)?.remove(TRACKER_URL)?.commit()
    }

    private const val BASE_URL = "pref_key_flap_base_url_override"

    /** The issue tracker's address (IssueReporter), read once per process: the stand-in's tracker part. */
    private const val TRACKER_URL = "pref_key_issue_tracker_base_url"

    /** The settings store the app opened, once per process; null before the first test opens it. */
    private fun settingsStore(): SharedPreferences? {
        val store = GlobalPrefs::class.java.getDeclaredField("globalSharedPrefs\$delegate").apply { isAccessible = true }.get(GlobalPrefs) as Lazy<*>
        return if (store.isInitialized()) store.value as SharedPreferences else null
    }

    /** The manager (holding the base URL) and the config it read are made once per process; the next app start makes them anew. */
    private fun resetManager() {
        CoreInitializer::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(CoreInitializer, false)
        ConfigManager::class.java.getDeclaredField("currentConfig").apply { isAccessible = true }.set(null, null)
        toolbox.AppStateHelper::class.java.getDeclaredField("startedCount").apply { isAccessible = true }.setInt(toolbox.AppStateHelper, 0)
    }

    /**
     * Lets the main thread run while background requests to the stand-in come back: [tries] x 100 ms, or, given
     * [done], until it holds (at least a minute allowed, as a loaded machine is slow).
     */
    fun settle(tries: Int = 100, done: (() -> Boolean)? = null) {
        repeat(if (done == null) tries else maxOf(tries, 300)) {
            // The main thread's clock moves on with the wall clock, so frames (layout) and delayed posts run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done?.invoke() == true) return
            Thread.sleep(100)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Signs in through the app's own sign-in (SignInManager) as a user of the stand-in; true once the app has the user. */
    fun signIn(email: String, password: String): Boolean {
        var done: Boolean? = null
        SignInManager.createAccountWithPassword(email, password, null, false, object : SignInManager.SignInListener {
            override fun onSignInSuccess(method: SignInManager.SignInMethod, hasToc: Boolean, userCredential: SignInManager.UserCredential?) { done = true }
            override fun onSignInError(displayMessage: String?, userCredential: SignInManager.UserCredential?) { done = false }
        })
        settle(150) { done != null }
        return done == true
    }

    /** The posts the stand-in holds in the section [sectionId] (a magazine's flips), as its feed answers them. */
    fun posts(sectionId: String): List<FeedItem> = FlipboardManager.instance.flapClient.client.getUpdatedFeed(sectionId).blockingFirst()
        .let { body -> JsonUtils.streamFrom(body.byteStream(), FeedItem::class.java).asSequence().filter { it.type == "post" }.toList() }

    /** The carousel favourites (section ids) the stand-in holds for the app's user, in their order. */
    fun favorites(): List<String> = FlipboardManager.instance.flapClient.client.getCarouselFavorites(0, 0).blockingFirst().results!!.map { it.remoteid }

    /**
     * Signs in as the app does after a login (the answered user, with its magazines, becomes the current one) and
     * waits until the user's magazines stay: the new user's stored list (still empty) is read in the background and
     * may replace the login reply's, so they are fetched again after that read, as the app does in the foreground.
     */
    fun loginWithMagazines(name: String, password: String) {
        val manager = FlipboardManager.instance
        val readUsers = CopyOnWriteArrayList<User2>()
        val reads = User2.eventBus.events().filter { it is UserCallRequest }.subscribe { readUsers.add(it.source) }
        val synced = AtomicBoolean(false)
        // The sync's callback hears of its start too: it is done once the user's state from the server is applied (its
        // sections then being fetched), and a screen opened before that would have its own fetches skipped as already out.
        manager.loginUser(manager.flapClient.client.login(name, password, false).blockingFirst()) { _, state, _ -> synced.set(state != User2.SyncState.SYNC_STARTED) }
        // Only the new user's own read counts: the previous user's (or an earlier test's) may come in meanwhile.
        settle(100) { synced.get() && manager.user in readUsers }
        reads.dispose()
        manager.user.fetchMagazines()
        settle(100) { manager.user.allMagazines.isNotEmpty() }
    }

    /**
     * The user data cache (the carousel favourites and their version), opened once per process, is this application's:
     * an earlier test's user's favourites, cached at the stand-in's version, would be taken for this user's.
     */
    private fun MainApplication.useOwnUserDataCache() {
        val holder = Class.forName("flipboard.io.UserDataCacheKt").getDeclaredField("userDataCacheHolder").apply { isAccessible = true }.get(null)
        holder.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(holder, FileCacheStore(File(filesDir, "user-data-cache").apply { mkdir() }))
    }

    class App : MainApplication() {
        override fun onCreate() {
            url?.let { url ->
                getSharedPreferences("flipboard_settings", 0).edit().putString(BASE_URL, url).putString(TRACKER_URL, "$url/tracker").commit()
                // An earlier test's settings store is the one the app reads.
                settingsStore()?.edit()?.putString(BASE_URL, url)?.putString(TRACKER_URL, "$url/tracker")?.commit()
            }
            uid?.let { getSharedPreferences("uid-prefs", 0).edit().putString("uid", it).commit() }
            // Every test is a fresh process start.
            resetManager()
            useOwnUserDataCache()
            registerActivityLifecycleCallbacks(screens)
            super.onCreate()
        }

        /** The screens this test opened; they close when it ends (Robolectric ends the app), as a process's do, so that
         * none lives on into the next test and acts, from its subscriptions to the app's static buses, on its user. */
        private val screens = object : ActivityLifecycleCallbacks {
            val open = mutableListOf<Activity>()
            override fun onActivityCreated(activity: Activity, state: Bundle?) { open += activity }
            override fun onActivityDestroyed(activity: Activity) { open -= activity }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        }

        override fun onTerminate() {
            screens.open.reversed().forEach { screen ->
                ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(screen)
                screen.window.decorView.takeIf { it.isAttachedToWindow }?.let { screen.windowManager.removeViewImmediate(it) }
            }
            super.onTerminate()
        }
    }
}

/*
 * Decides how a video URL should be played and keeps a set of cookies from a remote endpoint in
 * global shared preferences. refreshCookies checks login state and a one-day throttle. It then
 * runs fetchMsCookies on an IO thread and passes the result to saveCookieSet on the main thread,
 * which stores both the set and a fetch timestamp. getCookieSet and cookieSet read the stored set
 * back. getVideoPlaybackType picks a VideoPlaybackType from the service, host, format and path,
 * using the YouTube install state and the config's allowed file extensions.
 */
package flipboard.util

import actions.YouTubeSupport
import android.net.Uri
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.getGlobalSharedPrefs
import io.reactivex.rxjava3.core.Observable
import okhttp3.Request
import observers.ObserverAdapter
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit

object FtvHelper {

    @JvmStatic
    fun isSignedOut(): Boolean {
        val networkManager = FlipboardManager.instance.networkMonitor
        if (networkManager.isOffline() || networkManager.isMetered()) {
            return false
        }
        return true
    }

    /**
     * Makes a blocking HTTP call, so refreshCookies wraps it in an IO-scheduled observable; an
     * exception from execute propagates to that observable. The response is closed by use.
     */
    private fun fetchMsCookies(): Set<String> {
        val request = Request.Builder()
            .url("https://c.ms.feedreader.example/c")
            .build()
        val cookies = LinkedHashSet<String>()
        FlipboardManager.instance.flapClient.httpClient.newCall(request).execute().use { response ->
            for (cookie in response.headers.values("Set-Cookie")) {
                if (cookie.contains("Domain=ms.feedreader.example")) {
                    cookies.add(cookie.split(';')[0])
                }
            }
        }
        return cookies.toSet()
    }

    private fun saveCookieSet(set: Set<String>) {
        val editor = getGlobalSharedPrefs().edit()
        editor.putStringSet("pref_key_ftv_c_set", set)
        // The timestamp is written together with the set, so the one-day check in refreshCookies
        // measures from the last successful save; apply writes asynchronously.
        editor.putLong("pref_key_ftv_c_last_fetch_timestamp", System.currentTimeMillis())
        editor.apply()
    }

    @get:JvmName("cookieSetValue")
    val cookieSet get() = getCookieSet()

    fun getCookieSet(): Set<String>? {
        // Null when no set has been saved yet.
        return getGlobalSharedPrefs().getStringSet("pref_key_ftv_c_set", null)
    }

    fun getVideoPlaybackType(url: String?, service: String?, format: String?): VideoPlaybackType {
        if (url == null) {
            return VideoPlaybackType.INVALID
        }

        val uri = Uri.parse(url)
        val host = uri.host
        val path = uri.path

        // The YouTube rule wins over every other rule: service "youtube" or a youtube.com host
        // gives a YouTube type even when format is set.
        return if (service == "youtube" || host?.contains("youtube.com") == true) {
            when (YouTubeSupport.getInstallState()) {
                1 -> VideoPlaybackType.YOUTUBE_APP
                2 -> VideoPlaybackType.YOUTUBE_API
                else -> VideoPlaybackType.YOUTUBE_WEBVIEW
            }
        } else {
            // Any non-null format makes the video native without checking the path; otherwise the
            // path must end with a configured extension, e.g. with ".mp4" configured, /v/clip.mp4
            // gives NATIVE. A null path matches nothing.
            if (format != null ||
                ConfigManager.getConfig().allowedVideoFileExtensions.any { path?.endsWith(it) == true  }
            ) {
                VideoPlaybackType.NATIVE
            } else if (host?.contains("feedreader.example") == true) {
                VideoPlaybackType.INVALID
            } else {
                VideoPlaybackType.WEBVIEW
            }
        }
    }

    private val oneDayMillis = TimeUnit.DAYS.toMillis(1L)

    fun refreshCookies(ignoreTimestamp: Boolean) {
        val flipboardManager = FlipboardManager.instance
        if (!flipboardManager.user.isLoggedIn) {
            // Only fetch cookies for logged-in users.
            return
        }

        // Defaults to 0 when nothing has been saved, which makes the elapsed time huge, so the
        // throttle cannot apply.
        val lastFetchTime = getGlobalSharedPrefs().getLong("pref_key_ftv_c_last_fetch_timestamp", 0)
        // Returns early only if all three conditions hold: not forced, a non-empty set is stored,
        // and less than a day has passed. A missing or empty set always triggers a refetch.
        if (!ignoreTimestamp &&
            !getCookieSet().isNullOrEmpty() &&
            System.currentTimeMillis() - lastFetchTime < oneDayMillis) {
            // Avoid sending a cookies fetch request if we've already sent one in the past 24 hours.
            return
        }

        val fetchObservable = Observable.fromCallable {
            fetchMsCookies()
        }
        // If the fetch fails, doOnNext never runs, so the previous set and timestamp stay as they
        // were.
        fetchObservable
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { cookies ->
                saveCookieSet(cookies)
            }
            .subscribe(ObserverAdapter())
    }

    /**
     * Each constant carries a usageName string alongside its enum name.
     */
    enum class VideoPlaybackType(val usageName: String) {
        NATIVE("watchview"),
        YOUTUBE_API("youtubeApi"),
        YOUTUBE_APP("youtubeApp"),
        YOUTUBE_WEBVIEW("youtubeWebview"),
        WEBVIEW("webview"),
        INVALID("invalid")
    }
}

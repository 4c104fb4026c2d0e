/*
 * Turns a video URL into an intent for a suitable player, and launches ad videos in the video
 * activity. createVideoIntent gets a playback type from FtvHelper using the URL, the post's
 * service and its H.264 URL. From that type it builds an in-app YouTube player intent, a YouTube
 * app intent, a plain view intent or a native player intent. startVideo launches that intent or,
 * when none could be built, shows an invalid-URL message. Several other public functions only
 * forward to startVideo or to the ad launchers, and the ad path caches the post before starting an
 * activity with a result callback.
 */
package actions

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import app.resources.R
import flipboard.activities.FlipboardActivity
import flipboard.activities.TvVideoActivity
import flipboard.activities.VideoActivity
import flipboard.activities.YouTubePlayerActivity
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.FeedItemCache
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FtvHelper

object VideoPostUsage {

    @JvmStatic
    fun createVideoIntent(context: Context, sid: String?, referringSid: String?, originSectionIdentifier: String?,
                          post: FeedItem?, playUrlStr: String?, navFrom: String, startPlayback: Boolean,
                          isFullscreen: Boolean, title: String? = null, filter: UsageEvent.Filter? = null): Intent? {


        // A null URL gives no intent, and startVideo then shows the invalid-URL message.
        if (playUrlStr == null) return null

        val videoId = playUrlStr
        val videoPlaybackType = FtvHelper.getVideoPlaybackType(videoId, post?.service, post?.h264URL)

        // The in-app player case returns here, so the when below never receives YOUTUBE_API.
        if (videoPlaybackType == FtvHelper.VideoPlaybackType.YOUTUBE_API) {
            val uri = Uri.parse(playUrlStr)
            // The video id is the v query parameter: for a URL ending watch?v=abc it is "abc". A
            // URL without v gives no intent.
            val youtubeVideoId = uri.getQueryParameter("v") ?: return null
            return Intent(context, YouTubePlayerActivity::class.java).apply {
                putExtra("youtube_video_id", youtubeVideoId)
                putExtra("sid", sid)
                // The current-item extra is added only when there is a post, while the other
                // extras are written even when their values are null.
                if (post != null) putExtra("extra_current_item", post.idString)
                putExtra("flipboard_nav_from", navFrom)
                putExtra("flipboard_filter", filter)
                // startPlayback is passed on as the log_usage flag.
                putExtra("log_usage", startPlayback)
                post?.let { feedItem ->
                    if (feedItem.preselected) {
                        val flipboardActivity = context as? FlipboardActivity
                        // Added only for preselected posts; a context that is not a
                        // FlipboardActivity writes false.
                        putExtra("launched_by_flipboard_activity",  flipboardActivity?.launchedByFlipboard ?: false)
                    }
                }
            }.also {
                YouTubeSupport.log.d { "starting youtube player activity" }
            }
        }
        when (videoPlaybackType) {
            FtvHelper.VideoPlaybackType.YOUTUBE_APP -> {
                val uri = Uri.parse(playUrlStr)
                val youtubeVideoId = uri.getQueryParameter("v") ?: return null
                try {
                    return Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://$youtubeVideoId"))
                } catch (exception: ActivityNotFoundException) {
                    exception.printStackTrace()
                }
            }
            // Both web types open the original URL with a generic view intent.
            FtvHelper.VideoPlaybackType.YOUTUBE_WEBVIEW,
            FtvHelper.VideoPlaybackType.WEBVIEW -> {
                return Intent(Intent.ACTION_VIEW, Uri.parse(playUrlStr))
            }
            FtvHelper.VideoPlaybackType.NATIVE -> {
                // The post's H.264 URL is used instead of the play URL whenever it is set.
                val videoUrl = if (post?.h264URL != null) post.h264URL else videoId
                return TvVideoActivity.launcher.buildIntent(context, videoUrl, navFrom, sid, referringSid, originSectionIdentifier, isFullscreen, title, filter)
            }

            // Invalid URLs are passed to CrashLogger with the URL attached before returning null.
            FtvHelper.VideoPlaybackType.INVALID -> {
                CrashLogger.logException(IllegalArgumentException("Invalid video URL"), "URL: $playUrlStr")
                return null
            }
            else -> {
            }
        }
        // Reached for any playback type that the when leaves empty.
        return null
    }

    @JvmStatic
    fun startVideo(context: Context, sid: String?, referringSid: String?, originSectionIdentifier: String?,
                   post: FeedItem?, playUrlStr: String?, navFrom: String, startPlayback: Boolean,
                   isFullscreen: Boolean, title: String? = null, filter: UsageEvent.Filter? = null) {
        val intent = createVideoIntent(context, sid, referringSid, originSectionIdentifier, post, playUrlStr,
                navFrom, startPlayback, isFullscreen, title, filter)
        // A built intent is started and the method ends, so the message below shows only when no
        // intent exists.
        if (intent != null) {
            context.startActivity(intent)
            return
        }
        val upsellingFlipboardActivity = context as? FlipboardActivity
        // Nothing is shown when the context is not a FlipboardActivity or it has no share panel.
        upsellingFlipboardActivity?.sharePanel?.show(context.getString(R.string.video_url_is_invalid))
    }

    // The names other callers use for startVideo, startAdVideo and startAdVideoForResult.
    @JvmStatic
    fun openVideo(context: Context, sid: String?, referringSid: String?, originSectionIdentifier: String?,
                  post: FeedItem?, playUrlStr: String?, navFrom: String, startPlayback: Boolean,
                  isFullscreen: Boolean, title: String? = null, filter: UsageEvent.Filter? = null) =
        startVideo(context, sid, referringSid, originSectionIdentifier, post, playUrlStr, navFrom, startPlayback, isFullscreen, title, filter)

    /**
     * Starts the video exactly as startVideo does and records nothing of its own.
     */
    fun logVideoOpen(context: Context, sid: String?, referringSid: String?, originSectionIdentifier: String?,
                     post: FeedItem?, playUrlStr: String?, navFrom: String, startPlayback: Boolean,
                     isFullscreen: Boolean, title: String? = null, filter: UsageEvent.Filter? = null) =
        startVideo(context, sid, referringSid, originSectionIdentifier, post, playUrlStr, navFrom, startPlayback, isFullscreen, title, filter)

    /**
     * Forwards to startAdVideo unchanged.
     */
    fun recordTap(context: Context, videoInfo: Ad.VideoInfo, primarySection: Section?) = startAdVideo(context, videoInfo, primarySection)

    /**
     * Forwards to startAdVideoForResult unchanged.
     */
    fun recordPlayback(activity: FlipboardActivity, view: View, post: FeedItem?, videoUrl: String?,
                       vastValues: AdMetricValues?, isVertical: Boolean, currentPlayCount: Int,
                       firedQuartileMetrics: BooleanArray, primarySection: Section?, onResult: (Intent) -> Unit) =
        startAdVideoForResult(activity, view, post, videoUrl, vastValues, isVertical, currentPlayCount, firedQuartileMetrics, primarySection, onResult)

    /**
     * Launch a video from an ad.
     */
    @JvmStatic
    fun startAdVideo(context: Context, videoInfo: Ad.VideoInfo, primarySection: Section?) {
        // Ad videos skip the playback-type check, so each one opens in VideoActivity.
        Intent(context, VideoActivity::class.java).apply {
            putExtra("video_url", videoInfo.url)
            putExtra("impressionValues", videoInfo.metric_values)
            putExtra("extra_is_portrait", videoInfo.vertical)
            // The section id extra is left out when there is no primary section.
            if (primarySection != null) putExtra("extra_section_id", primarySection.remoteId)
            context.startActivity(this)
        }
    }

    /**
     * Launch a native video view from an ad.
     */
    fun startAdVideoForResult(activity: FlipboardActivity, view: View, post: FeedItem?, videoUrl: String?,
                              vastValues: AdMetricValues?, isVertical: Boolean, currentPlayCount: Int,
                              firedQuartileMetrics: BooleanArray, primarySection: Section?,
                              onResult: (Intent) -> Unit) {
        // The post is cached under the primary section before launch, and its id is passed as
        // feed_item_id.
        post?.let { FeedItemCache.cacheItem(primarySection, it) }

        Intent(activity, VideoActivity::class.java).apply {
            putExtra("video_url", videoUrl)
            putExtra("impressionValues", vastValues)
            // currentPlayCount goes in as the seek extra and the fired-quartile flags as an array,
            // carrying playback state into the activity.
            putExtra("vast_seek_to", currentPlayCount)
            putExtra("video_fired_imp", firedQuartileMetrics)
            putExtra("extra_is_portrait", isVertical)
            putExtra("feed_item_id", post?.id)
            if (primarySection != null) putExtra("extra_section_id", primarySection.remoteId)
            // Uses request code 101. The callback ignores the request and result codes and calls
            // onResult only when a result intent comes back. The scale-up animation grows from the
            // view's full bounds, starting at offset 0,0.
            activity.startActivityWithCallbackAndOptions(this, 101,
                    { _, _, resultIntent -> resultIntent?.let(onResult) },
                    ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height).toBundle())
        }
    }

}

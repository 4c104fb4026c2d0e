/*
 * Plays one video full-screen or in a floating layout, with pre-roll ads, playback controls and a
 * list of related videos below. The intent names the video URL and optional section and item ids;
 * readIntent resolves them into sections and a feed item, and startVideo binds the URL and may
 * wait for a pre-roll ad before playback starts. The two anonymous objects connect the player and
 * the control view back to this activity's state, while an orientation listener and configuration
 * changes switch between the two constraint layouts. onNewIntent reports the old video's viewing,
 * resets per-video state and loads the next video in place.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group

import app.ui.VideoFeedPresenter

import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ui.PlayerView

import actions.VideoPostUsage

import app.R
import app.common.ColorUtils
import app.common.ViewUtils
import app.common.observeOnMainThread
import app.usage.AdTracker
import app.viewhistory.ViewHistoryHelper

import flipboard.gui.FLBusyView
import flipboard.gui.PrerollVideoController
import flipboard.gui.TvPlayerControlView
import flipboard.gui.bindView
import flipboard.gui.section.SectionKey
import flipboard.gui.section.SectionTracker
import flipboard.model.FeedItem
import flipboard.service.CoverItemUtils
import flipboard.service.FlipboardManager
import flipboard.service.PrerollAdManager
import flipboard.service.PrerollInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog

import kotlin.math.abs
import observers.ObserverAdapter

class TvVideoActivity : BaseActivity() {

    /**
     * Created only when an origin section exists, so the related-videos list and its stop call are
     * skipped otherwise.
     */
    private var feedPresenter: VideoFeedPresenter? = null

    private lateinit var videoUrl: String
    private var originSection: Section? = null
    private var moreVideosSection: Section? = null
    // This section that is the section currently used to navigate through the videos
    private var activeSection: Section? = null
    /**
     * The item found in the more-videos or origin section, or null when neither holds the id; most
     * tracking calls are skipped while it is null.
     */
    private var feedItem: FeedItem? = null
    private lateinit var navFrom: String
    private var filter: UsageEvent.Filter? = null
    private lateinit var videoComponent: PrerollVideoController
    private val loadingView: FLBusyView by bindView(R.id.loading)
    private val playerView: PlayerView by bindView(R.id.player_view)
    private val playerControlView: TvPlayerControlView by bindView(R.id.controls)
    private val titleViewFullscreen: TextView by bindView(R.id.titleViewFullscreen)
    private val backButton: View by bindView(R.id.back_button)
    private val backTitleGroup: Group by bindView(R.id.backTitleGroup)
    private val feedContainer: ViewGroup by bindView(R.id.feedContainer)
    /**
     * Last progress value seen, so onProgress reports only changes; reset to 0 for each new video.
     */
    private var playProgress = 0f
    /**
     * Set when progress reaches 100 and cleared when playback resumes; while set, currentPosition
     * reports the full duration.
     */
    private var playing = false
    /**
     * Set when portrait is forced and cleared by the first near-upright sensor reading, so the
     * forced orientation is not released at once.
     */
    private var landscapeRequested = false
    /**
     * Set when landscape is forced and cleared by the first near-sideways sensor reading.
     */
    private var portraitRequested = false
    private var lastOrientation = 0
    /**
     * True after the control view's play call; it only counts toward the full-screen layout when
     * the orientation is fixed and the aspect ratio is strictly between 0 and 1.
     */
    private var userFullscreen = false
    private var playbackStarted = false
    private var startMethod: String? = null
    /**
     * True while a pre-roll request is outstanding; onResume does not start the video until
     * applyPrerollInfo clears it.
     */
    private var prerollPending = false
    private var orientationListener: OrientationEventListener? = null

    private val logger = FlipLog.with("tv_video_activity")


    /**
     * Copies the constraints from one of two layouts onto the root view, so switching layouts
     * needs no new views. The group's ids decide what the controls' show and hide callback
     * toggles: title and back button in full screen, only the back button otherwise.
     */
    private fun applyConstraints() {
         val constraints = findViewById<ConstraintLayout>(R.id.tv_video_main)
         if (isFullscreenLayout()) {
             val set = ConstraintSet()
             set.clone(this, R.layout.activity_tv_video)
             set.applyTo(constraints)
             backTitleGroup.setReferencedIds(intArrayOf(R.id.titleViewFullscreen, R.id.back_button))
         } else {
             val set = ConstraintSet()
             set.clone(this, R.layout.activity_tv_video_float)
             set.applyTo(constraints)
             backTitleGroup.setReferencedIds(intArrayOf(R.id.back_button))
         }
     }

    /**
     * Runs on create and on each new intent, so every loaded video is tracked as opened and added
     * to view history. It throws if the URL extra is missing; the item id is searched in the
     * more-videos section first, then in the origin section.
     */
    private fun readIntent(intent: Intent) {
        // required fields
        videoUrl = requireNotNull(intent.getStringExtra("extra_video_url"))

        // optional fields
        originSection = intent.getStringExtra("extra_origin_section_id")?.let {
            FlipboardManager.instance.user.getSectionById(it)
        }
        moreVideosSection = intent.getStringExtra("extra_more_videos_section_id")?.let {
            FlipboardManager.instance.user.getSectionById(it)
        }
        activeSection = moreVideosSection ?: originSection
        val feedItemId = intent.getStringExtra("extra_feed_item_id")
        feedItem = CoverItemUtils.toCoverItem(
                moreVideosSection?.findItem(feedItemId)
                        ?: originSection?.findItem(feedItemId))
        navFrom = intent.getStringExtra("extra_nav_from") ?: "unknown"
        filter = intent.getSerializableExtra("flipboard_filter") as UsageEvent.Filter?
        startMethod = intent.getStringExtra("extra_start_method")
        // The title is set here, so the layout must already be inflated when this runs.
        feedItem?.let { item ->
            AdTracker.trackItemOpened(item, originSection, navFrom, null, null, filter = filter)
            ViewHistoryHelper.createAndInsertViewHistoryItem(item)
            titleViewFullscreen.text = item.strippedTitle
        }
    }

    /**
     * && binds tighter than ||, so this is full screen when the orientation is not fixed, or when
     * the ratio is partial and the user asked for full screen. Example: rotation 0, aspect ratio
     * 0.56 and userFullscreen true gives true; with a ratio of 1.5 it gives false.
     */
    private fun isFullscreenLayout(): Boolean {
        return !isFixedOrientation() || isVideoPartiallyVisible() && userFullscreen
    }

    /**
     * True only when ViewUtils.getDisplayRotation reports 0 or 1.
     */
    private fun isFixedOrientation(): Boolean {
        val rotation = ViewUtils.getDisplayRotation(this)
        return rotation == 0
                || rotation == 1
    }

    /**
     * Reads the controller's aspect ratio, so it needs videoComponent to be set before it is
     * called.
     */
    private fun isVideoPartiallyVisible(): Boolean {
        return with(videoComponent.aspectRatio) {
            this > 0 && this < 1
        }
    }

    /**
     * Passed to every progress tracking call, and its last true index is reported at session end
     * (-1 if none is set); replaced with a fresh array for each new video.
     */
    private var viewedFlags = BooleanArray(5)

    /**
     * Adds the time since the last resume to the inherited active time when a resume time is
     * recorded. For example, 4000 ms active plus a resume 1500 ms ago posts 5500 ms for the origin
     * section.
     */
    private fun reportViewTime() {
        originSection?.let { section ->
            var time = activeTimeMs
            if (resumeTime > 0) {
                time += System.currentTimeMillis() - resumeTime
            }
            SectionTracker.post(SectionKey(section.remoteId, time))
        }
    }

    private val videoListener = object : PrerollVideoController.PrerollCallbacks {
        override fun onBufferingComplete() {
        }

        override fun onAdEventReceived(event: AdEvent, started: Boolean) {
            PrerollAdManager.onAdEvent(event, started)
        }

        // Acts only when the value differs from the last one, so repeated reports are neither
        // re-tracked nor re-show the controls. A value of exactly 100 marks the video as finished
        // and shows the controls; the value is cut to an int for tracking, so 42.7 is reported as
        // 42.
        override fun onProgress(progress: Float, duration: Long) {
            if (playProgress != progress) {
                playProgress = progress
                if (progress == 100f) {
                    playing = true
                    playerControlView.show()
                }

                feedItem?.let {
                    AdTracker.trackVideoProgress(it, originSection, progress.toInt(), viewedFlags, navFrom, filter)
                }
            }
        }

        override fun onSessionEnd(progress: Long, percentage: Int) {
            logger.d { "Video total play time $progress ms" }
            feedItem?.let {
                // Reports the last true index in viewedFlags, whether playback was started by
                // navigation, whether an ad started and the pre-roll reason recorded by
                // applyPrerollInfo.
                AdTracker.trackVideoSessionEnd(it, originSection, progress, viewedFlags.lastIndexOf(true), percentage, startMethod, playbackStarted, videoComponent.isAdStarted, navFrom, videoComponent.prerollReason, filter)
            }
        }

        override fun onPlayingChanged(isPlaying: Boolean) {
            // Resuming playback clears the finished flag so the control view reads the real
            // position again, and the screen is kept on only while playing.
            if (isPlaying) {
                this@TvVideoActivity.playing = false
                playerControlView.updateTimeout()
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    /**
     * The control view calls back through this object. Its play and pause calls switch layout or
     * force an orientation rather than control the player, and isPlaying reports the full-screen
     * layout state.
     */
    private val mediaPlayerController = object : TvPlayerControlView.MediaPlayerController {
        override fun pause() {
            userFullscreen = false
            // With a fixed orientation, the layout changes only when the ratio is partial;
            // otherwise portrait is forced and the orientation listener later releases it.
            if (isFixedOrientation()) {
                if (isVideoPartiallyVisible()) {
                    applyConstraints()
                }
            } else {
                landscapeRequested = true
                portraitRequested = false
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        }

        override fun isPlaying(): Boolean {
            return isFullscreenLayout()
        }

        override val currentPosition: Long get() {
            return if (playing) {
                videoComponent.duration
            } else {
                videoComponent.currentPosition
            }
        }

        override val duration: Long get() {
            return videoComponent.duration
        }

        // Needs both an item and a section, and returns null if either is missing.
        override fun getCurrentItem(): FeedItem? {
            val item = feedItem ?: return null
            val section = activeSection ?: return null
            // Read only by TvPlayerControlView's auto-next preview, so it is the next video.
            return section.findNextItemOfType(item, "video")
        }

        // A neighbour only counts when it has a video URL, so the previous and next buttons match
        // what playPrevious and playNext can open.
        override fun hasPrevious(): Boolean {
            val section = activeSection ?: return false
            val item = feedItem ?: return false
            return section.findPreviousItemOfType(item, "video")?.videoUrl != null
        }

        override fun hasNext(): Boolean {
            val section = activeSection ?: return false
            val item = feedItem ?: return false
            return section.findNextItemOfType(item, "video")?.videoUrl != null
        }

        override fun hasNavigation(): Boolean {
            val item = feedItem ?: return false
            if (activeSection == null) return false
            return item.isVideo
        }

        // Does nothing without a section or item, and nothing visible if no next video exists,
        // though playbackStarted is still set.
        override fun playNext(method: UsageEvent.PlaybackStartMethodData) {
            val section = activeSection ?: return
            val item = feedItem ?: return
            playbackStarted = true
            section.findNextItemOfType(item, "video")?.let {
                VideoPostUsage.openVideo(this@TvVideoActivity, originSection?.remoteId, moreVideosSection?.remoteId, it.idString, it, it.videoUrl, "media_player", true, true, method.name)
            }
        }

        override fun playPrevious(method: UsageEvent.PlaybackStartMethodData) {
            val item = feedItem ?: return
            val section = activeSection ?: return
            playbackStarted = true
            section.findPreviousItemOfType(item, "video")?.let {
                VideoPostUsage.openVideo(this@TvVideoActivity, originSection?.remoteId, moreVideosSection?.remoteId, it.idString, it, it.videoUrl, "media_player", true, true, method.name)
            }
        }

        // A partial aspect ratio is applied in place when the orientation is fixed, else portrait
        // is forced; any other ratio forces landscape.
        override fun play() {
            userFullscreen = true
            if (isVideoPartiallyVisible()) {
                if (isFixedOrientation()) {
                    applyConstraints()
                } else {
                    landscapeRequested = true
                    portraitRequested = false
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
            } else {
                landscapeRequested = false
                portraitRequested = true
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
    }

    /**
     * Always stores the ad tag and reason, so a later session end reports them. Playback starts
     * here only if it was waiting for this result and the activity is resumed; otherwise clearing
     * the flag lets the next onResume start it.
     */
    private fun applyPrerollInfo(info: PrerollInfo) {
        videoComponent.adTagUri = info.adTagUri
        videoComponent.prerollReason = info.reason
        if (prerollPending) {
            if (isResumed) {
                videoComponent.start()
            }
            prerollPending = false
        }
    }

    /**
     * Binding comes first so the controller has the URL and listener before any pre-roll result is
     * applied.
     */
    private fun startVideo() {
        videoComponent.bind(videoUrl, videoListener)
        PrerollAdManager.onVideoChanged()

        // Copied to locals so the nullable mutable properties can be smart-cast in the check
        // below.
        val originSection = originSection
        val feedItem = feedItem
        if (originSection != null
                && feedItem != null
                && feedItem.adPreRollOk) {
            // Set before the request, so an onResume in between will not start the video ahead of
            // the ad decision.
            prerollPending = true
            PrerollAdManager.observeAppState()
            PrerollAdManager.requestPrerollAd(originSection, feedItem)
                    .observeOnMainThread()
                    .doOnNext { prerollInfo -> applyPrerollInfo(prerollInfo) }
                    .subscribe(ObserverAdapter())
        } else {
            // The pending flag is false on this path, so this only records the reason and playback
            // starts from onResume.
            applyPrerollInfo(PrerollInfo(UsageEvent.PrerollReason.invalid_feed_item))
        }
    }

    /**
     * Uses the same elapsed-time sum as reportViewTime for the log line; it must run before
     * readIntent replaces feedItem.
     */
    private fun reportItemViewed() {
        feedItem?.let {
            var time = activeTimeMs
            if (resumeTime > 0) {
                time += System.currentTimeMillis() - resumeTime
            }
            logger.d { "VideoActivity item viewed time spent: $time " }
            AdTracker.trackItemViewed(it, originSection, false, 1, 1, activeTimeMs, navFrom, null, filter = filter)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        logger.d { "TvVideoActivity onCreate" }
        super.onCreate(savedInstanceState)
        swipeEnabled = false

        setBottomSheetEnabled(true)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Returns before the layout is set if there is no intent.
        val intent = intent ?: return

        // Starts with the floating layout; applyConstraints then switches to the full-screen
        // constraints if needed. The bound views exist only after this call, so the controller is
        // built after it.
        setContentView(R.layout.activity_tv_video_float)
        videoComponent = PrerollVideoController(playerView, loadingView,
                controlView = playerControlView)
        // Must follow the controller's creation, because isFullscreenLayout reads its aspect
        // ratio.
        applyConstraints()
        readIntent(intent)
        loadingView.indeterminateDrawable.colorFilter = ColorUtils.getColorFilter(Color.WHITE)

        playerControlView.mediaPlayerController = mediaPlayerController

        originSection?.let {
            val presenter = VideoFeedPresenter(
                    activity = this,
                    originSection = it,
                    navSection = moreVideosSection,
                    navFrom = "media_player",
                    currentItem = feedItem)
            presenter.start()
            feedContainer.addView(presenter.recyclerView)
            feedPresenter = presenter
        }

        backButton.setOnClickListener { finish() }
        // Consumes every touch and toggles the controls on each press down.
        playerView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (playerControlView.isVisible) {
                    playerControlView.hide()
                } else {
                    playerControlView.show()
                }
            }
            true
        }

        playerControlView.showHideCallback = { showing -> backTitleGroup.visibility = if (showing) View.VISIBLE else View.GONE }

        orientationListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                // Reacts only while system auto-rotate is on, and stops reacting once the user
                // orientation is back in effect.
                if (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                    if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER) {
                        return;
                    }

                    // Readings within 5 degrees of upright or upside down either use up a pending
                    // portrait request or hand rotation back to the user. For example, 358 matches
                    // through the >355 test; 92 matches the sideways branch because abs(92 - 90)
                    // is 2.
                    if (orientation in 0..4 || orientation > 355 || abs(orientation - 180) < 5) {
                        if (landscapeRequested) {
                            landscapeRequested = false
                        } else if (!portraitRequested) {
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                        }
                    } else if (abs(orientation - 90) < 5 || abs(orientation - 270) < 5) {
                        if (portraitRequested) {
                            portraitRequested = false
                        } else if (!landscapeRequested) {
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                        }
                    }
                }
            }
        }
        orientationListener?.enable()
        // Started last, after the listener and the control view's callbacks are in place.
        startVideo()
    }

    override fun finish() {
        logger.d { "TvVideoActivity finish" }
        super.finish()
        // The origin section's view time is posted after super.finish.
        reportViewTime()
    }

    override fun onDestroy() {
        logger.d { "TvVideoActivity onDestroy" }
        super.onDestroy()
        orientationListener?.disable()
        // Ends the player before the final item-viewed report.
        videoComponent.end()
        feedPresenter?.stop()
        reportItemViewed()
    }

    override fun onResume() {
        // Full-screen window flags are applied on each resume, before super.onResume.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        logger.d { "TvVideoActivity onResume" }
        super.onResume()
        // Waits for a pending pre-roll decision; applyPrerollInfo starts the video when it
        // arrives.
        if (!prerollPending) {
            videoComponent.start()
        }
    }

    override fun onPause() {
        logger.d { "TvVideoActivity onPause" }
        super.onPause()
        videoComponent.pauseVideo()
        playerControlView.hide()
    }

    /**
     * Reuses this activity for another video. The old player is ended and cleared and the
     * per-video progress state is reset. The old item and section are reported before readIntent
     * replaces them, and active time is zeroed so the next video starts counting from 0.
     */
    override fun onNewIntent(newIntent: Intent) {
        logger.d { "TvVideoActivity onNewIntent" }
        super.onNewIntent(intent)
        setIntent(newIntent)
        videoComponent.end()
        playing = false
        videoComponent.clear()
        playProgress = 0f
        viewedFlags = BooleanArray(5)
        playbackStarted = false
        reportItemViewed()
        reportViewTime()
        activeTimeMs = 0
        readIntent(getIntent())
        startVideo()
        // Moves the related-videos list's current item to the newly loaded one.
        feedPresenter?.updateCurrentItem(feedItem)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only a real orientation change relayouts and drops the user's full-screen choice; other
        // configuration changes pass straight to super.
        if (lastOrientation != newConfig.orientation) {
            applyConstraints()
            userFullscreen = false
            lastOrientation = newConfig.orientation
        }
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Always requests the user orientation, so rotation follows the user setting unless play,
     * pause or the listener force one.
     */
    override fun applyOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    companion object Launcher {
        /**
         * Returns the companion object itself.
         */
        val launcher get() = this

        /**
         * Optional ids are added only when non-null, and readIntent treats missing extras as null.
         * navFrom and filter are always put, and single-top lets a running instance receive the
         * new video through onNewIntent.
         */
        fun buildIntent(context: Context, videoUrl: String, navFrom: String, originSectionId: String?,
                        moreVideosSectionId: String?, feedItemId: String?, singleTop: Boolean,
                        startMethod: String?, filter: UsageEvent.Filter?): Intent {
            val intent = Intent(context, TvVideoActivity::class.java)
            intent.putExtra("extra_video_url", videoUrl)
            if (originSectionId != null) {
                intent.putExtra("extra_origin_section_id", originSectionId)
            }
            if (moreVideosSectionId != null) {
                intent.putExtra("extra_more_videos_section_id", moreVideosSectionId)
            }
            if (feedItemId != null) {
                intent.putExtra("extra_feed_item_id", feedItemId)
            }
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("flipboard_filter", filter)
            if (singleTop) {
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            if (startMethod != null) {
                intent.putExtra("extra_start_method", startMethod)
            }
            return intent
        }
    }

    /**
     * Fixed screen name for this activity.
     */
    override fun getScreenName(): String {
        return "video"
    }
}

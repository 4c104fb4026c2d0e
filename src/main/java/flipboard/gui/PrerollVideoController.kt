/*
 * Plays one video in a PlayerView through an ExoPlayer, optionally wrapped with an IMA ad, while
 * toggling a loading view and an optional overlay. It reports progress, play state, ad events and
 * session totals through PrerollCallbacks. The expected order is bind (video URI and callbacks),
 * then setting adTagUri if an ad is wanted, then start, then any number of pauseVideo and start
 * calls, then end and finally clear. The player listener and the ad event listener share
 * playStartTime and totalPlayTime, so the time spent while content is paused for an ad is not
 * counted as play time.
 */
package flipboard.gui

import com.google.android.exoplayer2.video.VideoSize
import actions.ImaVideoHelper
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock
import android.util.Pair
import android.view.View
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FtvHelper
import flipboard.util.FlipLog
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.Disposable
import app.resources.R.string as StringRes
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util
import java.util.concurrent.TimeUnit

/**
 * Same value as ExoPlayer's C.TIME_UNSET; it is returned here when no player exists.
 */
private const val TIME_UNSET = -9223372036854775807L

class PrerollVideoController(
    private val playerView: PlayerView,
    private val loadingView: View,
    private val overlayView: View? = null,
    private val muted: Boolean = true,
    private val controlView: PlayerControlView? = null
) {
    /**
     * onAdEventReceived has an empty default, so implementers only need to supply the other four
     * methods.
     */
    interface PrerollCallbacks {
        fun onBufferingComplete()
        fun onPlayingChanged(isPlaying: Boolean)
        fun onAdEventReceived(event: AdEvent, isContentPaused: Boolean) {}
        fun onProgress(percent: Float, durationMillis: Long)
        fun onSessionEnd(totalPlayTime: Long, stallCount: Int)
    }

    private val logger = FlipLog.create("video")

    private var player: ExoPlayer? = null
    private var videoUri: Uri? = null
    private var callbacks: PrerollCallbacks? = null
    private var playing = false
    private var sessionStarted = false

    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * Computed from the last size reported by the player, for example 1920x1080 gives about 1.78;
     * it stays 0 until both sides are known.
     */
    val aspectRatio: Float
        get() = if (videoWidth > 0 && videoHeight > 0) videoWidth * 1f / videoHeight else 0f

    private var progressTimer: Disposable? = null

    private var contentPaused = false
    var isAdStarted = false
        private set
    /**
     * Read only when the media source is prepared during start, so it must be set before the first
     * start of a session.
     */
    var adTagUri: Uri? = null
    var prerollReason: UsageEvent.PrerollReason? = null

    private var adsManager: ImaAdsLoader? = null
    /**
     * isAdStarted latches true on the first STARTED event and is reset only by clear. A content
     * pause closes the open play interval into totalPlayTime, and a content resume opens a new
     * one, so the callback receives the already updated contentPaused flag.
     */
    private val adEventListener = AdEvent.AdEventListener { event ->
        isAdStarted = isAdStarted || event.type == AdEvent.AdEventType.STARTED
        if (event.type == AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED) {
            contentPaused = true
            if (playStartTime != 0L) {
                totalPlayTime += SystemClock.elapsedRealtime() - playStartTime
            }
            playStartTime = 0L
        } else if (event.type == AdEvent.AdEventType.CONTENT_RESUME_REQUESTED) {
            contentPaused = false
            playStartTime = SystemClock.elapsedRealtime()
        }
        callbacks?.onAdEventReceived(event, contentPaused)
    }

    /**
     * An ad failure only records the reason and logs it; the content source is left as it is.
     */
    private val adErrorListener = AdErrorEvent.AdErrorListener { event ->
        prerollReason = UsageEvent.PrerollReason.ad_load_error
        logger.d("[${hashCode()}] IMA ad error event: ${event.error}")
    }

    /**
     * The player is built only once. It is assigned to player before prepareMediaSource runs,
     * because that method returns early when player is null.
     */
    private fun initializePlayer() {
        logger.d("[${hashCode()}] initialize player")
        if (player == null) {
            val p = ExoPlayer.Builder(playerView.context).build()
            p.addListener(playerListener)

            playerView.player = p
            controlView?.player = p
            if (muted) {
                p.volume = 0f
            }

            player = p
            prepareMediaSource()
        }
    }

    private fun prepareMediaSource() {
        // Returns silently without a player or without a bound URI, so bind must run before start
        // for anything to load.
        val exoPlayer = player ?: return
        val videoUri = videoUri ?: return
        logger.d("[${hashCode()}] preparing media source: video URI = $videoUri, ad tag URI = $adTagUri")
        val ctx = playerView.context
        val dataSourceFactory = DefaultHttpDataSource.Factory()
        dataSourceFactory.setUserAgent(Util.getUserAgent(ctx, ctx.getString(StringRes.U3)))
        // Requests to this host carry the stored cookies
        if (videoUri.host?.let { it == "ms.host.example" || it.endsWith(".ms.host.example") } == true) {
            // The cookie set is joined with "; " into a single Cookie header; when the helper
            // returns null, no header is added.
            val cookieHeader = FtvHelper.getCookieSet()?.joinToString("; ")
            if (cookieHeader != null) {
                dataSourceFactory.setDefaultRequestProperties(mapOf("Cookie" to cookieHeader))
            }
        }

        // A path containing "m3u8" selects HLS, for example ".../master.m3u8", while
        // ".../clip.mp4" or a null path falls through to a progressive source.
        val mediaSource = if ("m3u8" in videoUri.path ?: "") {
            val mediaItem = MediaItem.Builder()
                .setUri(videoUri)
                .setMimeType("application/x-mpegURL")
                .build()
            HlsMediaSource.Factory(dataSourceFactory)
                .setAllowChunklessPreparation(true)
                .createMediaSource(mediaItem)
        } else {
            val mediaItem = MediaItem.Builder()
                .setUri(videoUri)
                .build()
            ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        }

        // With an ad tag, the content is wrapped in AdsMediaSource, keyed by the pair of video and
        // ad URIs, and the ad media uses the same data source factory and request headers. The
        // loader needs the player attached before playback and is kept so releasePlayer can detach
        // and release it.
        val mediaSourceWithAd = adTagUri
        if (mediaSourceWithAd != null) {
            val adsLoader = ImaVideoHelper.createAdsLoader(ctx, adEventListener, adErrorListener)
            adsLoader.setPlayer(exoPlayer)
            exoPlayer.setMediaSource(
                AdsMediaSource(
                    mediaSource,
                    DataSpec(mediaSourceWithAd),
                    Pair.create<Any?, Any?>(videoUri, mediaSourceWithAd),
                    ProgressiveMediaSource.Factory(dataSourceFactory),
                    adsLoader,
                    playerView
                )
            )
            adsManager = adsLoader
        } else {
            exoPlayer.setMediaSource(mediaSource)
        }
        // This only starts loading; playback begins in startPlayback.
        exoPlayer.prepare()
    }

    /**
     * The view and the ads loader are detached before the player is released, and both references
     * are nulled so the next start builds fresh ones.
     */
    private fun releasePlayer() {
        logger.d("[${hashCode()}] release player")
        playerView.player = null
        adsManager?.setPlayer(null)
        adsManager?.release()
        adsManager = null
        player?.release()
        player = null
    }

    val currentPosition: Long
        get() = player?.currentPosition ?: TIME_UNSET

    val duration: Long
        get() = player?.duration ?: TIME_UNSET

    /**
     * The setter ignores the requested value near the end: with a duration of 30000, a value of
     * 29700 is 300 ms short of the end and is stored as 0, while 10000 is kept. Without a player,
     * any value becomes 0.
     */
    var savedPosition: Long = TIME_UNSET
        // Start over when the position is within 500 ms of the end
        set(value) {
            field = if (duration == TIME_UNSET || (duration - value) < 500) 0 else value
        }

    /**
     * 0 means no play interval is open; totalPlayTime sums the closed intervals in milliseconds.
     */
    private var playStartTime = 0L
    private var totalPlayTime = 0L
    private var stallCount = 0

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> {
                    loadingView.visibility = View.GONE
                }

                Player.STATE_BUFFERING -> {
                    loadingView.visibility = View.VISIBLE
                }

                // Reports 100% at the end. pauseVideo runs only when there is no control view, and
                // it pauses the player only when there is also no overlay.
                Player.STATE_ENDED -> {
                    logger.d("[${this@PrerollVideoController.hashCode()}] playback ended")
                    callbacks?.onProgress(100f, duration)
                    if (controlView == null) {
                        pauseVideo(overlayView == null)
                    }
                }

                else -> {
                    // nop
                }
            }
            // Checked after every state change, so onBufferingComplete can fire more than once
            // while the buffer stays full.
            player?.takeIf { it.bufferedPercentage == 100 }?.let {
                logger.d("[${this@PrerollVideoController.hashCode()}] buffering complete")
                callbacks?.onBufferingComplete()
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            videoWidth = videoSize.width
            videoHeight = videoSize.height
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                if (!contentPaused) {
                    // Counts each start of content playback whose position is at or before 500 ms,
                    // the very first start included; starts during an ad pause are not counted or
                    // timed.
                    if (currentPosition <= 500) {
                        stallCount++
                    }

                    playStartTime = SystemClock.elapsedRealtime()
                }
            } else {
                // Closes the open interval; if no interval is open, nothing is added.
                if (playStartTime != 0L) {
                    totalPlayTime += SystemClock.elapsedRealtime() - playStartTime
                }
                playStartTime = 0L
            }

            callbacks?.onPlayingChanged(isPlaying)
        }
    }

    private var focusListener: AudioManager.OnAudioFocusChangeListener? = null
    /**
     * The playing flag makes repeated calls no-ops until pauseVideo clears it. With animate, the
     * overlay fades out and its alpha is restored to 1 so that it shows fully the next time.
     */
    private fun startPlayback(animate: Boolean = false) {
        if (playing) return

        playing = true
        if (animate && overlayView != null) {
            overlayView.animate().alpha(0f).withEndAction {
                overlayView.visibility = View.GONE
                overlayView.alpha = 1f
            }
        } else {
            overlayView?.visibility = View.GONE
        }
        logger.d("[${hashCode()}] start video at: $savedPosition")
        player?.seekTo(savedPosition)
        player?.play()

        // Every 400 ms on the main thread, ticks that arrive while the main thread is behind are
        // dropped. A position of 6000 with a duration of 24000 reports 25%; ticks during an ad
        // pause, with a non-positive duration, or with a percentage outside 0..100 are skipped.
        progressTimer = Flowable.interval(400, TimeUnit.MILLISECONDS)
            .onBackpressureDrop()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (!contentPaused) {
                    val duration = duration
                    val progress = currentPosition * 100f / duration

                    if (duration > 0 && progress in 0f..100f) {
                        callbacks?.onProgress(progress, duration)
                    }
                }
            }
        // Audio focus is requested only for unmuted playback, and the listener ignores focus
        // changes.
        if (!muted) {
            val context = playerView.context
            if (context != null) {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                focusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
                    // focus changes are not handled
                }
                audioManager.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            }
        }
    }

    /**
     * Shows the overlay again and saves the position through the savedPosition setter, so a pause
     * near the end restarts from 0. The player is paused only when pausePlayer is true; the
     * progress timer is stopped, and audio focus is abandoned when unmuted.
     */
    fun pauseVideo(pausePlayer: Boolean = true) {
        if (!playing) return
        playing = false
        overlayView?.visibility = View.VISIBLE

        savedPosition = currentPosition

        logger.d("[${hashCode()}] pause video, current playback position: $savedPosition")

        if (pausePlayer) {
            player?.pause()
        }

        progressTimer?.dispose()
        progressTimer = null

        if (!muted) {
            val audioManager =
                playerView.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (audioManager != null && focusListener != null) {
                audioManager.abandonAudioFocus(focusListener)
            }
        }
    }

    /**
     * The player is built only on the first start of a session; later starts reuse it and resume
     * from savedPosition.
     */
    fun start() {
        if (!sessionStarted) {
            initializePlayer()
        }

        startPlayback()
        sessionStarted = true
    }

    /**
     * Session totals are reported and the player is released only if start ran. totalPlayTime is
     * reset here, while stallCount is reset only by clear.
     */
    fun end() {
        pauseVideo()
        if (sessionStarted) {
            logger.d("[${hashCode()}] session end, total play time: $totalPlayTime ms")
            callbacks?.onSessionEnd(totalPlayTime, stallCount)
            totalPlayTime = 0
            releasePlayer()
        }
        sessionStarted = false
    }

    /**
     * Stores the URI and callbacks and shows the views, but builds no player; start does that.
     */
    fun bind(videoUrl: String, callbacks: PrerollCallbacks) {
        logger.d("[${hashCode()}] bind: $videoUrl")
        playerView.visibility = View.VISIBLE
        overlayView?.visibility = View.VISIBLE
        this.videoUri = Uri.parse(videoUrl)
        this.callbacks = callbacks
    }

    /**
     * Drops every binding and counter but does not release the player, which end does.
     */
    fun clear() {
        logger.d("[${hashCode()}] clear")

        playerView.visibility = View.GONE
        overlayView?.visibility = View.GONE
        loadingView.visibility = View.GONE

        videoUri = null
        adTagUri = null
        prerollReason = null
        callbacks = null

        playStartTime = 0
        totalPlayTime = 0
        stallCount = 0
        savedPosition = TIME_UNSET
        isAdStarted = false
    }


    /**
     * Both views start hidden, and tapping the overlay resumes playback with the fade-out.
     */
    init {
        overlayView?.visibility = View.GONE
        loadingView.visibility = View.GONE
        overlayView?.setOnClickListener {
            startPlayback(true)
        }
    }
}

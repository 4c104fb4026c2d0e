/*
 * Shows a video ad inside a carousel page, with a play button, a progress spinner and an optional
 * overlay page stacked on the video. bind() stores the feed item, clears overlays from an earlier
 * bind, sets looping and muting, subscribes once to video state changes to drive the spinner and
 * play button, and registers a duration callback that reports playback percentages.
 * setCarouselPageActive() plays or pauses the video and reports loop and watch-time metrics when
 * the page goes inactive. The elapsed timer's onStopped reports the same metrics while the view is
 * visible. bind() must run before any tap or metric report, because feedItem is lateinit.
 */
package flipboard.gui.section.item

import actions.CrashLogger
import actions.ElapsedTimer
import ads.AdHelper
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.bindView
import flipboard.gui.section.CarouselItemView
import flipboard.model.FeedItem
import flipboard.service.AdManager3
import flipboard.service.Section
import flipboard.util.FtvHelper
import ads.AdImpressionTarget
import observers.ObserverAdapter
import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK
import app.ads.getTrackingEvents

class AdVideoItemView(context: Context) : FrameLayout(context), CarouselItemView, ItemView, ElapsedTimer.TimerListener, AdImpressionTarget {

    private lateinit var feedItem: FeedItem

    override fun getItem(): FeedItem = feedItem

    private val videoView: FLFlippableVideoView by bindView(IdRes.adVideoItemVideoView)

    private val videoFrame: FrameLayout by bindView(IdRes.adVideoItemVideoFrame)

    val progressBar: ProgressBar by bindView(IdRes.adVideoItemProgressBar)

    val playButton: View by bindView(IdRes.adVideoItemPlayButton)

    private val elapsedTimer: ElapsedTimer = ElapsedTimer(this)

    private var overlayViews: MutableList<View> = ArrayList()

    private var overlayView: CarouselPageView? = null

    /**
     * Guards the state subscription, which is made on the first bind and kept for every later
     * bind, so repeated binds do not stack observers.
     */
    private var videoStateSubscribed = false

    /**
     * Five flags handed to AdHelper.trackPlaybackPercent in reportDuration; bind replaces them
     * only when a different item instance arrives, so rebinding the same item keeps what that call
     * left in them.
     */
    private var metricsFlags = booleanArrayOf(false, false, false, false, false)

    init {
        LayoutInflater.from(this.context).inflate(ResourceIdsK.adVideoItem, this)

        // item resolves through getItem() to feedItem, so a tap before the first bind throws; the
        // URL is set here because bind only sets it when FtvHelper.isSignedOut() is true.
        playButton.setOnClickListener {
              playButton.visibility = View.GONE
              videoView.setVideoUrl(item.customizerVideoUrl)
              videoView.play()
        }
    }

    override fun getView() = this

    fun setPosition(position: Int): Boolean {
        return true
    }

    fun isPagingEnabled(): Boolean {
        return true
    }

    /**
     * Each metric is logged only when the item's metricValues carries its key. The loop count is
     * sent as loopCount + 1, so a video with no completed loop reports 1; the counter is then
     * reset so the next report starts again from zero.
     */
    private fun reportAdMetrics() {
        feedItem.metricValues?.loops?.let {
            val loop = videoView.loopCount + 1
            AdManager3.logAdMetricAt(it, loop.toLong(), feedItem.flintAd, false, null, false)
            videoView.resetLoopCount()
        }

        feedItem.metricValues?.playback_duration?.let {
            val playBackDuration = videoView.totalWatchedTime
            // Watched time of 1 or less is not reported.
            if (playBackDuration > 1) {
                AdManager3.logAdMetricAt(it, playBackDuration, feedItem.flintAd, false, null, false)
            }
        }
    }

    private fun reportClick(fi: FeedItem, v: View?) {
        AdManager3.logAdClick(fi.clickValue, fi.clickTrackingUrls, fi.flintAd, false)
    }

    fun onAutoPlayRequested(requested: Boolean): Boolean {
        elapsedTimer.setVisible(requested)
        return requested
    }

    override fun onStarted() {
    }

    override fun onStopped(elapsed: Long) {
        // Metrics are reported only while the view is VISIBLE.
        if (visibility == View.VISIBLE) {
            reportAdMetrics()
        }
    }

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
        // Compares by identity (!==), so an equal but separate FeedItem still gets fresh flags.
        if (!this::feedItem.isInitialized || this.feedItem !== item) {
            metricsFlags = booleanArrayOf(false, false, false, false, false)
        }
        this.feedItem = item
        // Remove overlays left from a previous bind
        for (view in overlayViews) {
            videoFrame.removeView(view)
        }
        overlayViews.clear()
        overlayView = null
        if (FtvHelper.isSignedOut()) {
            videoView.setVideoUrl(item.customizerVideoUrl)
        }
        videoView.setLooping(true)
        // With no render hints the video starts muted.
        videoView.setMuted(feedItem.itemRenderHints?.autoplayWithoutSound ?: true)

        // Clicks on the frame are reported only for items with videoInfo; otherwise the frame
        // stops taking clicks.
        if (feedItem.videoInfo != null) {
            videoFrame.setOnClickListener { v -> reportClick(item, v) }
        } else {
            videoFrame.isClickable = false
        }

        if (!videoStateSubscribed) videoView.videoStateObservable.subscribe(object : ObserverAdapter<FLFlippableVideoView.VideoStateMessage>() {
            override fun onNext(videoStateMessage: FLFlippableVideoView.VideoStateMessage) {
                when (videoStateMessage.state) {
                    FLFlippableVideoView.VideoState.Playing, FLFlippableVideoView.VideoState.Stopped, FLFlippableVideoView.VideoState.Buffered -> progressBar.visibility = View.GONE
                    // The spinner is shown only while the play button is hidden, so it never
                    // covers the button.
                    FLFlippableVideoView.VideoState.Preparing, FLFlippableVideoView.VideoState.Buffering -> if (playButton.visibility != View.VISIBLE) {
                        progressBar.visibility = View.VISIBLE
                    }
                    FLFlippableVideoView.VideoState.Prepared, FLFlippableVideoView.VideoState.Paused -> {
                        progressBar.visibility = View.GONE
                        playButton.visibility = View.VISIBLE
                    }
                    FLFlippableVideoView.VideoState.Error -> CrashLogger.logException(IllegalStateException("Error playing video"))
                    else -> Unit
                }
            }
        })
        videoStateSubscribed = true
        // Replaced on every bind; reportDuration reads feedItem and metricsFlags when the callback
        // fires, so it uses the item bound at that time.
        videoView.setDurationCallback { duration -> reportDuration(this, duration) }

        val overlayCustomizations = feedItem.overlayCustomizations
        // The overlay is recorded in overlayViews so the next bind removes it from videoFrame
        // before adding a new one.
        if (overlayCustomizations != null && overlayCustomizations.isNotEmpty()) {
            val pageView = CarouselPageView(context)
            pageView.setIndex(0)
            pageView.bind(previousSection, section, item)
            videoFrame.addView(pageView)
            overlayViews.add(pageView)
            overlayView = pageView
        }
    }

    private fun reportDuration(fim: AdVideoItemView, duration: Int) {
        AdHelper.trackPlaybackPercent(null, duration, fim.feedItem.metricValues, null,
                0F, null, getTrackingEvents(fim.feedItem.getVAST()), fim.metricsFlags,
                false, false, false)
    }


    override fun setActionClickListener(index: Int, onClickListener: OnClickListener) {
        // Unimplemented
    }

    override fun setCarouselPageActive(carouselPageActive: Boolean) {
        // When FtvHelper.isSignedOut() is true the video plays and pauses with the page; otherwise
        // activation only shows the play button and waits for a tap. Deactivation always pauses
        // and reports metrics.
        val autoPlay = FtvHelper.isSignedOut()
        videoView.setPageActive( carouselPageActive)
        videoView.setAutoPlay( autoPlay)

        if (autoPlay) {
            playButton.visibility = View.GONE
            if (carouselPageActive) {
                videoView.play()
            } else {
                videoView.pause()
                reportAdMetrics()
            }
        } else {
            if (carouselPageActive) {
                playButton.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            } else {
                videoView.pause()
                reportAdMetrics()
            }
        }
        val v = overlayView
        // Passes the page state on to the overlay page, if bind added one.
        v?.setCarouselPageActive(carouselPageActive)
    }
}

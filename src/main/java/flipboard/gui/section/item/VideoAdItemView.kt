/*
 * Renders a promoted video ad card in one of two modes: a VAST ad when the item carries vast data,
 * or a plain promoted video otherwise. bind stores the item, applies colors, fills the text views
 * and creates a viewability tracker. onMeasure picks the media file, decides whether the video is
 * vertical, sets the video URL and click handlers whenever the parent size changes, and then sizes
 * the video frame. onLayout places the label, video frame and text or footer according to the
 * isVast, vertical and blend flags. setActive feeds an ElapsedTimer whose onStarted/onStopped
 * callbacks log loop, watch-time and view metrics and restart viewability sessions, while video
 * playback states switch the spinner, play button, footer and fallback image.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import actions.CrashLogger
import actions.ElapsedTimer
import actions.VideoPostUsage
import actions.bindTo
import actions.getActivity
import ads.AdHelper
import app.common.getThemeValue
import app.common.ColorUtils
import app.common.setTextOrHide
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.id
import flipboard.gui.item.FlipmagDetailView
import flipboard.io.NetworkAvailable
import flipboard.io.SealedBase
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.MediaFile
import flipboard.service.AdManager3
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import observers.ObserverAdapter
import io.reactivex.rxjava3.disposables.Disposable
import resources.R.attr as AttrRes
import app.resources.R.drawable as ColorRes
import app.resources.R.dimen as DimenRes
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import app.resources.R.string as StringRes
import ads.AdImpressionTarget
import app.ads.getClickThrough
import app.ads.getClickTracking
import app.ads.getMediaFiles
import app.ads.getTrackingEvents
import app.ads.selectLargestMp4
import app.ads.ViewabilityTracker
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min

class VideoAdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : MarginViewGroup(context, attrs, defStyle), ItemView, AdImpressionTarget, FlipmagDetailView.DetailListener, ElapsedTimer.TimerListener {

    /**
     * Child views are resolved by resource id through the id delegate, so each id must exist in
     * the inflated layout.
     */
    private val promotedLabel by id<FLTextView>(IdRes.video_ad_promoted_label)
    private val videoFrame by id<FrameLayout>(IdRes.video_ad_video_frame)
    private val videoText by id<LinearLayout>(IdRes.video_ad_text)
    private val playButton by id<ImageView>(IdRes.video_ad_play_button)
    private val videoView by id<FLFlippableVideoView>(IdRes.video_ad_video_view)
    private val progressBar by id<ProgressBar>(IdRes.video_ad_progress_bar)
    private val fallbackImage by id<FLMediaView>(IdRes.video_ad_fallback_image)

    val title: FLTextView by id(IdRes.video_ad_title)
    val description: FLTextView by id(IdRes.video_ad_description)
    private val callToActionView: FLTextView by id(IdRes.video_ad_call_to_action)

    /**
     * VAST-only views; their footer container is shown or hidden by showPlayControls and
     * showFallbackImage.
     */
    private val vastCallToActionButton: TextView by id<TextView>(IdRes.vast_call_to_action_button)
    private val vastLabel: TextView by id<TextView>(IdRes.vast_label)
    private val captionTextView: TextView by id<TextView>(IdRes.vast_caption)
    private val vastFooterLayout: View by id<View>(IdRes.vast_footer)

    /**
     * Held from onStarted until onStopped, which disposes it and clears it.
     */
    private var playbackSubscription: Disposable? = null
    /**
     * Starts true, so until told otherwise setActive depends on the active flag alone.
     */
    private var isCurrentPage = true
    /**
     * Records the last value computed by setActive.
     */
    private var lastPlaying = false
    private var viewabilityTracker: ViewabilityTracker? = null
    /**
     * -1 means there is no pending seek. A value above zero is applied once when the player
     * reports Prepared and is then reset to -1.
     */
    private var seekPosition: Int = -1

    /**
     * Records an impression whenever buffering reports 100 percent or more, so it can run more
     * than once per playback.
     */
    private val bufferingListener = MediaPlayer.OnBufferingUpdateListener { _, percent ->
        if (percent >= 100) {
            viewabilityTracker?.recordImpression()
        }
    }

    var feedItem: FeedItem? = null

    override fun getItem(): FeedItem? = feedItem

    var section: Section? = null

    private var videoInfo: Ad.VideoInfo? = null
    /**
     * Derived in bind from the presence of vast data; it selects measuring, layout, click and
     * metric behaviour throughout the class.
     */
    private var isVast: Boolean = false
    /**
     * Set only through setBlend.
     */
    private var blend: Boolean = false
    /**
     * Recomputed in onMeasure on each size change, so before the first measure it is still false.
     */
    private var vertical: Boolean = false
    /**
     * Resolved in onMeasure; null means no playable source, which leads to the fallback image.
     */
    private var videoUrl: String? = null
    /**
     * Five impression flags shared with trackPlaybackPercent and the fullscreen player; the array
     * returned by the fullscreen player replaces this one.
     */
    private var firedImpressions: BooleanArray = booleanArrayOf(false, false, false, false, false)
    /**
     * Counts seenAds emissions for this exact ad between onStarted and onStopped.
     */
    private var viewCount: AtomicInteger = AtomicInteger(0)

    /**
     * The timer that calls onStarted and onStopped on this view as its visibility is set from
     * setActive.
     */
    private val playbackController = ElapsedTimer(this)

    override fun setIsCurrentPage(isCurrentPage: Boolean) {
        this.isCurrentPage = isCurrentPage
    }

    override fun setActionClickListener(position: Int, listener: OnClickListener) {}

    override fun isPrefetchable(position: Int): Boolean = false

    override fun getView(): VideoAdItemView = this

    /**
     * Playback is wanted only when the item is active and on the current page; for example, active
     * but not current gives false to both the timer and the caller.
     */
    override fun setActive(active: Boolean): Boolean {
        val shouldPlay = active && isCurrentPage

        playbackController.setVisible(shouldPlay)
        if (lastPlaying != shouldPlay) {
            lastPlaying = shouldPlay
        }

        return shouldPlay

    }

    /**
     * Pauses any running viewability tracking, starts a new session for non-VAST ads only, and
     * resets the view counter before listening for seen ads.
     */
    override fun onStarted() {
        viewabilityTracker?.onPause()
        if (!isVast) viewabilityTracker?.startSession()
        viewCount.set(0)

        playbackSubscription = AdManager3.seenAds.on().doOnNext {
            // Identity comparison, so only the same ad instance counts, not an equal copy.
            if (it === feedItem?.flintAd) {
                viewCount.incrementAndGet()
            }
        }.subscribe()
    }

    /**
     * When the ad defines a loops metric and the video is visible, it logs loopCount + 1 and
     * restarts the video; for example, loopCount 2 is logged as 3.
     */
    override fun onStopped(elapsedTimeMs: Long) {
        if (videoInfo?.metric_values?.loops != null && videoView.visibility == View.VISIBLE) {
            val loops = videoInfo?.metric_values?.loops
            val count = videoView.loopCount + 1
            AdManager3.logAdMetricAt(
                    loops, count.toLong(),
                    item?.flintAd,
                    false, null, false)
            videoView.restart()
        }
        if (isVast) {
            val playbackDuration = videoInfo?.metric_values?.playback_duration
            if (playbackDuration != null) {
                val totalTime = videoView.totalWatchedTime
                // VAST watch time is logged only when more than 1 unit has been watched, so an ad
                // that never played logs nothing.
                if (totalTime > 1) {
                    AdManager3.logAdMetricAt(playbackDuration, totalTime.toLong(), item?.flintAd, false, null, false)
                }
            }
        }

        val viewedUrl = feedItem?.adMetricValues?.viewed
        // The elapsed time is always sent, but a view count of zero is passed as null.
        if (viewedUrl != null) {
            val viewCount = this.viewCount.get()
            AdManager3.logAdLoadMetric(viewedUrl, elapsedTimeMs, null, if (viewCount != 0) viewCount else null, false)
        }

        playbackSubscription?.dispose()
        playbackSubscription = null

        // Non-VAST ads close their session here and get a fresh tracker from setupVerification,
        // ready for the next onStarted; VAST ads close theirs on detach.
        if (!isVast) {
            viewabilityTracker?.finishSession()
            setupVerification()
        }
    }

    override fun isFullscreen() = false

    /**
     * isVast must be set before bindContent and setupVerification, because both branch on it.
     */
    override fun bind(feedSection: Section?, section: Section, feedItem: FeedItem) {
        this.section = section
        this.feedItem = feedItem
        this.videoInfo = feedItem.videoInfo
        this.isVast = this.feedItem?.vast != null

        applyColors()

        if (isVast) {
            // Kept invisible, but still taking space, until playback controls or the fallback
            // image reveal it.
            vastFooterLayout.visibility = View.INVISIBLE
        } else {
            // Falls back to the default promoted string when the item has no reason text.
            promotedLabel.text = feedItem.reason?.text ?: this.context.getString(StringRes.promoted_label_default)
        }

        bindContent()

        setupVerification()

        videoView.setOnBufferingUpdateListener(bufferingListener)
        tag = feedItem
    }

    /**
     * videoUrl is set only after onMeasure has run, so an attach before the first measure
     * subscribes to nothing.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (videoUrl != null) {
            // resume playback once the network becomes available
            FlipboardManager.instance.networkMonitor.observeNetwork().filter { it is NetworkAvailable }.bindTo(this).subscribe { resumeVideo(it) }
        }
    }

    /**
     * Ignores the network event itself; any available-network signal restarts playback.
     */
    private fun resumeVideo(it: SealedBase) {
        videoView.play()
    }

    override fun onDetachedFromWindow() {
        // VAST sessions end only when the view leaves the window, not in onStopped.
        if (isVast) {
            viewabilityTracker?.finishSession()
        }
        super.onDetachedFromWindow()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // With no item bound yet and blend false, this gives a black background and the theme's
        // primary text color.
        applyColors()

        callToActionView.paintFlags = callToActionView.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // Maps player states to on-screen controls; the subscription is made once per inflation.
        videoView.videoStateObservable.doOnNext {
            when (it.state) {
                FLFlippableVideoView.PlaybackState.Playing,
                FLFlippableVideoView.PlaybackState.Paused,
                FLFlippableVideoView.PlaybackState.Stopped -> showPlayControls()
                FLFlippableVideoView.PlaybackState.Preparing -> progressBar.visibility = View.VISIBLE
                FLFlippableVideoView.PlaybackState.Prepared -> {
                    // Both 0 and -1 skip the seek, so a saved position of 0 restarts from the
                    // beginning.
                    if (seekPosition > 0) {
                        videoView.seekTo(seekPosition)
                        seekPosition = -1
                    }
                }
                FLFlippableVideoView.PlaybackState.Error -> {
                    CrashLogger.logException(IllegalStateException("Error playing video"))
                    // Without a poster image there is nothing to fall back to, so the view is left
                    // as it is.
                    feedItem?.posterImage ?: return@doOnNext
                    showFallbackImage()
                }
                // Buffering changes nothing on screen.
                else -> Unit
            }
        }
            .subscribe(ObserverAdapter())
    }

    /**
     * Five arrangements are handled: VAST vertical, VAST non-blend, VAST blend, non-VAST vertical
     * and non-VAST landscape.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        val h = bottom - top

        var childTop: Int
        val paddingLeft = paddingLeft
        val paddingRight = paddingRight

        val helper = MarginViewGroup
        if (isVast) {
            if (vertical) {
                // The footer is pinned above the bottom padding and drawn over the video frame,
                // which fills the width from the top.
                helper.layoutAboveBottom(vastFooterLayout, h - paddingBottom, paddingLeft, w - paddingRight, Gravity.CENTER_VERTICAL)
                helper.layoutTop(videoFrame, 0, 0, w, Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
            } else if (!blend) {
                // Centers the video plus footer block vertically; for example, h 1000, video 600
                // and footer 200 give childTop 100.
                childTop = (h - (videoView.measuredHeight + vastFooterLayout.measuredHeight)) / 2
                helper.layoutTop(videoFrame, childTop, 0, w, Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
                // Half the gap between the view's measured height and the video's scaled height.
                // The footer is pulled up by it so it sits under the visible picture; for example,
                // 600 and 400 give a margin of 100 and footerTop 600.
                val videoTopMargin = (videoView.measuredHeight - videoView.scaledHeight) / 2
                val footerTop = childTop + videoView.measuredHeight - videoTopMargin
                helper.layoutTop(vastFooterLayout, footerTop, 0, w, Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
            } else {
                // Blend mode sets card padding during layout. Label, frame and footer are stacked
                // as one centered block, and the value returned by layoutTop is added to childTop
                // to place the next child below.
                val padding = resources.getDimensionPixelSize(DimenRes.card_padding_sides)
                val paddingVertical = resources.getDimensionPixelSize(DimenRes.card_padding_vertical)
                setPadding(padding, paddingVertical, padding, paddingVertical)
                vastFooterLayout.setPadding(0, padding, 0, 0)
                var totalContentHeight = videoFrame.measuredHeight + vastFooterLayout.measuredHeight
                if (promotedLabel.visibility != GONE)
                    totalContentHeight += promotedLabel.measuredHeight
                childTop = (h - totalContentHeight) / 2
                childTop += helper.layoutTop(promotedLabel, childTop, 0, w, Gravity.CENTER_VERTICAL)
                childTop += helper.layoutTop(videoFrame, childTop, 0, w, Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
                helper.layoutTop(vastFooterLayout, childTop, 0, w, Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
            }
        } else {

            helper.layoutTop(promotedLabel, 0, paddingLeft, w - paddingRight, 0)
            if (vertical) {
                val bottomMargin = resources.getDimensionPixelSize(DimenRes.video_ad_text_bottom_margin)
                // In vertical mode the text is anchored above a bottom margin and drawn over the
                // frame, which starts at the top.
                helper.layoutAboveBottom(videoText, h - bottomMargin, paddingLeft, w - paddingRight, Gravity.CENTER_VERTICAL)
                helper.layoutTop(videoFrame, 0, 0, w, Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
            } else {

                // The text goes below the label and frame heights, margins included, and the frame
                // starts at the label's bottom edge.
                val videoTop = helper.getMeasuredHeightWithMargins(promotedLabel) + helper.getMeasuredHeightWithMargins(videoFrame)
                helper.layoutTop(videoText, videoTop, paddingLeft, w - paddingRight, Gravity.CENTER_VERTICAL)
                helper.layoutTop(videoFrame, promotedLabel.bottom, 0, w, Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
            }

        }

    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)

        // Chooses the largest mp4 among the VAST media files; a null result sends URL and
        // orientation to other sources.
        val mediaFile = selectLargestMp4(getMediaFiles(feedItem?.vast))
        var isLandscape = false

        // The heavy setup runs only when the parent size differs from the last measured size, so
        // it always runs on the first measure, when the measured size is still 0 by 0.
        if (parentWidth != measuredWidth || parentHeight != measuredHeight) {
            vertical = isVerticalVideo(mediaFile, parentWidth, parentHeight)
            videoUrl = resolveVideoUrl(mediaFile)
            // VAST crops vertical videos to fill, while non-VAST crops only non-vertical ones.
            videoView.setCropToFit(if (isVast) vertical else !vertical)

            if (vertical) videoView.foreground = ContextCompat.getDrawable(context, ColorRes.native_image_gradient)
            if (videoUrl != null) {
                videoView.setVideoUrl(videoUrl!!)
            } else {
                // With no URL from either source, the failure is logged and the poster image is
                // shown instead.
                CrashLogger.logException(IllegalStateException("Promoted video null while showing"))
                showFallbackImage()
            }

            bindClickListeners()
            applyVastColors()
        }

        measureChildView(promotedLabel, widthMeasureSpec, heightMeasureSpec)
        measureChildView(vastFooterLayout, widthMeasureSpec, heightMeasureSpec)
        // Starts from the parent height minus the footer; the label is subtracted below if it
        // stays visible.
        var calculatedHeight = (parentHeight - vastFooterLayout.measuredHeight)

        if (isVast) {

            // For VAST, the title label is kept only if the remaining height times 1.6 exceeds the
            // parent height. For example, parent 1000, footer 200 and label 50 give 750 times 1.6
            // = 1200, so it shows. Once set to GONE, nothing in this view makes it visible again.
            val shouldShowLabel = (calculatedHeight - promotedLabel.measuredHeight) * 1.6 > parentHeight && feedItem?.title != null
            if (!shouldShowLabel) {
                promotedLabel.visibility = View.GONE
            } else {
                promotedLabel.text = feedItem?.title
            }
        }

        if (promotedLabel.visibility != View.GONE) {
            calculatedHeight -= promotedLabel.measuredHeight
        }
        // The default width is 80 percent of the available height; for example, 900 gives 720.
        var calculatedWidth = (calculatedHeight * 0.8).toInt()
        val videoHeight: Int
        if (vertical) {
            calculatedWidth = parentWidth
            videoHeight = parentHeight
        } else if (blend) {
            videoHeight = calculatedHeight
            calculatedWidth = parentWidth
        } else if (!isVast) {
            isLandscape = parentWidth > calculatedWidth
            if (!isLandscape) {
                //screen width is not larger than the default calculated width. Use the screen width
                calculatedWidth = parentWidth
            }
            videoHeight = calculatedWidth
        } else {
            // VAST height follows the video aspect ratio, capped at the available height. For
            // example, parent width 1080 with a 1920x1080 file gives 607.
            videoHeight = min((parentWidth / if (mediaFile == null) 1f else (mediaFile.width.toFloat() / mediaFile.height)).toInt(), calculatedHeight)
            calculatedWidth = parentWidth
        }

        // Measures the text block now, so its height is known for the fit check below.
        applyTextSizes(isLandscape, widthMeasureSpec, calculatedHeight)

        val finalHeightMeasureSpec: Int
        val finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(calculatedWidth, MeasureSpec.EXACTLY)

        // When video, text and label don't fit in the parent, text sizes are reapplied with the
        // landscape set and the frame takes only the height left over.
        if (!vertical && parentHeight <= videoHeight + videoText.measuredHeight + promotedLabel.measuredHeight) {
            applyTextSizes(true, widthMeasureSpec, calculatedHeight)
            finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(calculatedHeight - videoText.measuredHeight - vastFooterLayout.measuredHeight, MeasureSpec.EXACTLY)
        } else {
            finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(videoHeight, MeasureSpec.EXACTLY)
        }

        measureChildView(videoFrame, finalWidthMeasureSpec, finalHeightMeasureSpec)

        // The view always takes the full size offered by the parent.
        setMeasuredDimension(parentWidth, parentHeight)

    }

    /**
     * Blend mode is never vertical when a media file exists. Otherwise a file is vertical if it is
     * portrait or its aspect ratio is within 0.2 of the parent's; for example, 1080x1350 (1.25) is
     * vertical. Without a file, the item's own vertical flag decides.
     */
    private fun isVerticalVideo(mediaFile: MediaFile?, parentWidth: Int, parentHeight: Int): Boolean {
        var vertical = false

        if (mediaFile != null) {
            if (!blend) {
                val aspectRatio = mediaFile.height.toFloat() / mediaFile.width
                vertical = aspectRatio > 1.0f                                           // portrait videos
                        || Math.abs((parentHeight / parentWidth.toFloat()) - aspectRatio) < 0.2f    // videos that have similar aspect ratio to parent
            }
        } else if (videoInfo?.vertical == true) {
            vertical = true
        }

        return vertical
    }

    private fun resolveVideoUrl(mediaFile: MediaFile?): String? {
        // Prefers the VAST media file, then the poster image's video URL.
        return mediaFile?.uri ?: feedItem?.posterImage?.videoURL
    }

    /**
     * Has no effect for VAST. For other ads it picks one of two dimension sets by isLandscape; the
     * large description size is used only as horizontal padding.
     */
    private fun applyTextSizes(isLandscape: Boolean, widthMeasureSpec: Int, calculatedHeight: Int) {
        if (!isVast) {
            val smallTitleSize: Int
            val smallDescriptionSize: Int
            val largeDescriptionSize: Int
            val verticalPadding: Int

            val res = resources
            if (isLandscape) {
                smallTitleSize = res.getDimensionPixelSize(DimenRes.video_promoted_ad_landscape_text_size_small)
                smallDescriptionSize = res.getDimensionPixelSize(DimenRes.video_promoted_ad_landscape_description_text_size_small)
                largeDescriptionSize = res.getDimensionPixelSize(DimenRes.video_promoted_ad_landscape_description_text_size)
                verticalPadding = resources.getDimensionPixelSize(DimenRes.video_ad_text_vertical_padding)
            } else {
                smallTitleSize = res.getDimensionPixelSize(DimenRes.promoted_ad_landscape_text_size_small)
                smallDescriptionSize = res.getDimensionPixelSize(DimenRes.promoted_ad_landscape_description_text_size_small)
                largeDescriptionSize = res.getDimensionPixelSize(DimenRes.promoted_ad_landscape_description_text_size)
                verticalPadding = resources.getDimensionPixelSize(DimenRes.promoted_ad_text_vertical_padding)
            }

            title.applyTextSize(0, smallTitleSize)
            description.applyTextSize(0, smallDescriptionSize)
            callToActionView.applyTextSize(0, smallDescriptionSize)

            videoText.setPadding(largeDescriptionSize, verticalPadding, largeDescriptionSize, verticalPadding)

            // An unspecified height mode lets the text block report its natural height.
            measureChildView(videoText, widthMeasureSpec, MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.UNSPECIFIED))
        }
    }

    private fun applyVastColors() {
        // Brand colors apply only to blended, non-vertical cards.
        if (!blend || vertical) return

        vastCallToActionButton.setTextColor(context.getThemeValue(AttrRes.advertisingBrandColor))
        vastCallToActionButton.setBackgroundResource(DrawableRes.ad_post_rounded_border_button)

        vastLabel.setTextColor(context.getThemeValue(AttrRes.advertisingBrandColor))

        captionTextView.setTextColor(context.getThemeValue(AttrRes.textColorPrimary))
    }

    /**
     * Recolors at once, using whatever vertical flag the last measure produced.
     */
    fun setBlend(blend: Boolean) {
        this.blend = blend
        applyColors()
    }

    private fun applyColors() {
        val textColor: Int
        val bgColor: Int

        // Non-blend or vertical cards use the item's own colors, defaulting to black and the theme
        // text color; blended cards follow the theme.
        if (!blend || vertical) {
            bgColor = feedItem?.backgroundColor?.let { ColorUtils.parseColorOrDefault(it) } ?: Color.BLACK
            textColor = feedItem?.textColor?.let { ColorUtils.parseColorOrDefault(it) } ?: context.getThemeValue(AttrRes.textColorPrimary)
            title.typeface = FlipboardManager.instance.boldSerifTypeface
        } else {
            textColor = context.getThemeValue(AttrRes.textColorPrimary)
            bgColor = context.getThemeValue(AttrRes.backgroundColor)
            title.typeface = FlipboardManager.instance.boldTypeface
        }

        title.setTextColor(textColor)
        description.setTextColor(textColor)
        callToActionView.setTextColor(textColor)

        promotedLabel.setTextColor(textColor)

        videoFrame.setBackgroundColor(bgColor)
        videoView.setBackgroundColor(bgColor)
        this.setBackgroundColor(bgColor)
    }

    fun setupVerification() {
        // Needs an item, its ad and verification scripts; if any is missing, the previous tracker
        // is kept.
        val adItem = item ?: return
        val flintAd = adItem.flintAd ?: return
        val verificationScripts = flintAd.vendor_verification_scripts ?: return

        // VAST ads track only the video view, while other ads track the whole card.
        val container = if (isVast) videoView else this
        viewabilityTracker = ViewabilityTracker.factory.create(container, context, verificationScripts)
    }

    private fun bindContent() {
        feedItem?.run {
            if (!isVast) {
                this@VideoAdItemView.title.text = title
                this@VideoAdItemView.description.text = description
                // The call to action prefers cta_text over callToActionText and is hidden when
                // both are null.
                callToActionView.setTextOrHide(cta_text ?: callToActionText)

            } else {
                // VAST videos play once; the duration callback shows the play button again at 100
                // percent.
                videoView.isLooping = false

                vastLabel.setTextOrHide(reason?.text)
                captionTextView.setTextOrHide(caption)
                vastCallToActionButton.setTextOrHide(cta_text ?: callToActionText)

                vastCallToActionButton.setOnClickListener {
                    // Saves the current position when the duration is known, so playback can
                    // resume after the click-through.
                    seekPosition = if (videoView.duration <= 0) -1 else videoView.currentPosition
                    val currentItem = this@VideoAdItemView.feedItem
                    val logUrls = getClickTracking(currentItem?.vast)
                    AdManager3.logAdClick(currentItem?.clickValue, logUrls, currentItem?.flintAd, false)
                    AdManager3.handleAdClick(getActivity(), this@VideoAdItemView.section, currentItem?.flintAd, getClickThrough(currentItem?.vast))
                }
            }
        }
    }

    /**
     * Runs from onMeasure on each size change, so the listeners set here replace any earlier ones.
     */
    private fun bindClickListeners() {
        if (isVast && videoUrl != null) {
            this.setOnClickListener {
                val metricValues = feedItem
                val isWifi = FlipboardManager.instance.networkMonitor.isWifi

                // Fullscreen playback is offered only on Wi-Fi; otherwise a short toast is shown.
                if (isWifi) {
                    videoView.pause()
                    // Drops the resume point near the end or when the duration is unknown; for
                    // example, duration 30000 and position 29700 give -1.
                    seekPosition = if (videoView.duration - videoView.currentPosition < 500/*half second*/ || videoView.duration <= 0) -1 else videoView.currentPosition
                    VideoPostUsage.recordPlayback(getActivity(), this, feedItem, videoUrl, videoInfo?.metric_values, vertical, seekPosition,
                            firedImpressions, section) { intent ->
                        // restore the playback state reported back by the fullscreen player
                        val extras = intent?.extras
                        // Restores the impression flags and the resume point from the fullscreen
                        // player. A missing seek extra reads as 0, which the Prepared handler does
                        // not seek to.
                        if (extras != null) {
                            extras.getBooleanArray("video_fired_imp")?.let { firedImpressions = it }
                            seekPosition = extras.getInt("vast_seek_to")
                        }
                    }
                    AdHelper.trackFullscreen(metricValues?.adMetricValues, metricValues?.flintAd, viewabilityTracker, getTrackingEvents(metricValues?.vast), false)
                } else {
                    Toast.makeText(context, StringRes.video_wifi_only, Toast.LENGTH_SHORT).show()
                }

            }
            // Reports each playback percentage for tracking; at 100 the play button is shown on
            // the main thread.
            videoView.setDurationCallback {
                AdHelper.trackPlaybackPercent(feedItem, it, videoInfo?.metric_values, viewabilityTracker,
                        videoView.duration.toFloat(), context, getTrackingEvents(feedItem?.vast), firedImpressions, false, false)
                if (it == 100) {
                    FlipboardManager.instance.runOnMainFunction {
                        playButton.visibility = View.VISIBLE
                    }
                }
            }
            // Hides the button and restarts playback in place.
            playButton.setOnClickListener {
                playButton.visibility = View.GONE
                videoView.play()
            }
        } else {
            // For non-VAST ads, a tap on the video frame records a tap and a rewind. Taps on the
            // card or the text open the ad's source URL after logging the click.
            if (videoUrl != null) {
                videoFrame.setOnClickListener {
                    videoInfo?.let { VideoPostUsage.recordTap(context, it, section) }
                    AdHelper.trackRewind(feedItem?.adMetricValues, feedItem?.flintAd, autoPlayVideo = false)
                }
            }
            val clickListener = View.OnClickListener {
                val metricValues = feedItem
                AdManager3.logAdClick(metricValues?.clickValue, metricValues?.clickTrackingUrls, metricValues?.flintAd, false)
                AdManager3.handleAdClick(getActivity(), section, metricValues?.flintAd, metricValues?.sourceURL)
            }
            this.setOnClickListener(clickListener)

            videoText.setOnClickListener(clickListener)
        }
    }

    /**
     * Replaces the video with the medium poster image, showing the footer for VAST ads and the
     * play button for others.
     */
    private fun showFallbackImage() {
        ImageLoader.newBuilder(context).load(feedItem?.posterImage?.mediumURL).into(fallbackImage)
        fallbackImage.visibility = View.VISIBLE
        videoView.visibility = View.GONE
        progressBar.visibility = View.GONE
        if (isVast) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
    }

    /**
     * Called for Playing, Paused and Stopped; it always hides the spinner that Preparing showed.
     */
    private fun showPlayControls() {
        if (isVast) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
        progressBar.visibility = View.GONE
    }
}

/*
 * Shows a video card in a carousel: a media area (inline video or a preview image with a play
 * button), a title, publisher attribution and an action bar. bind() fills the child views and
 * picks inline video or the static preview from allowAutoPlay. onMeasure sizes the media by aspect
 * ratio below the action bar and hides the title or attribution when they do not fit; onLayout
 * centers the media-plus-text block in the space above the action bar. The position value set by
 * setPosition shifts the top edge in both measure and layout passes, so the two stay in step.
 * setCarouselPageActive and onAutoPlayRequested control playback only when autoplay is allowed.
 */
package flipboard.gui.section.item

import actions.CrashLogger
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.common.getColorCompat
import app.common.setTextOrHide
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.CarouselItemView
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionTracker
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FtvHelper
import flipboard.util.ImageLoader
import ads.AdImpressionTarget
import observers.ObserverAdapter
import app.resources.R.color as ColorRes2
import app.resources.R.dimen as DimenRes
import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK

class VideoItemView(context: Context) : MarginViewGroup(context), CarouselItemView,
    ItemView, AdImpressionTarget {

    private val videoView: FLFlippableVideoView by bindView(IdRes.videoItemVideoView)
    private val titleTextView: TextView by bindView(IdRes.videoItemTitle)
    private val publisherAttributionView: AttributionPublisher by bindView(IdRes.videoItemPublisher)
    private val previewImageView: FLMediaView by bindView(IdRes.videoItemPreviewImage)
    private val progressBar:ProgressBar by bindView(IdRes.videoItemProgressBar)
    private val playButton:ImageView by bindView(IdRes.videoItemPlayButton)
    private val itemActionBar: ItemActionBar by bindView(IdRes.videoItemActionBar)
    private val itemSpace: Int by bindDimen(DimenRes.itemSpace)


    private lateinit var item:FeedItem
    private var videoStateSubscribed = false

    override fun getItem(): FeedItem = item
    private var position:Int = 0

    var sectionViewUsageTracker:SectionTracker? = null

     /**
      * The getter ANDs the stored flag with FtvHelper.isSignedOut(), so setting it to true does
      * not enable autoplay when that returns false; each read in bind re-evaluates the call.
      */
     var allowAutoPlay = true
        get() = field && FtvHelper.isSignedOut()

    init {
        LayoutInflater.from(this.context).inflate(ResourceIdsK.videoItem, this)
        playButton.setOnClickListener { handlePlayClick(it) }
    }

    override fun getView() = this

    private fun handlePlayClick(view: View) {
        // The play button forwards to this view's own click handling instead of starting the video
        // itself.
        performClick()
    }

    override fun setActionClickListener(index: Int, onClickListener: OnClickListener) {
        // Only index 0 is wired, to the flip button, and only when the action bar reports it
        // visible.
        if (index == 0) {
            itemActionBar.getFlipButtonIfVisible(index)?.setOnClickListener(onClickListener)
        }
    }

    fun setPosition(position: Int): Boolean {
        this.position = position
        return true
    }

    fun onAutoPlayRequested(requested: Boolean): Boolean {
        // Autoplay requests are ignored for items whose parent group is a storyboard.
        if ((item.parentGroup?.isStoryBoard != true) && allowAutoPlay) {
            videoView.setAutoPlay(requested)
        }
        return requested
    }

    fun isPagingEnabled(): Boolean {
        return true
    }

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
        this.item = item
        if(FlipboardManager.getInstance().isTabletMode) {
            val itemSpace = this.itemSpace
            setPadding(itemSpace, itemSpace, itemSpace, itemSpace)
        }

        setBackgroundColor(Color.BLACK)

        titleTextView.setTextOrHide(item.title)

        publisherAttributionView.bind(section, item)

        itemActionBar.bind(section, item)
        itemActionBar.inverted = true

        val imageURL:Image? = item.availableImage
        val placeholderAndActualBackgroundColorResourceId: Int = ColorRes2.mediaPlaceholder

        previewImageView.setBackgroundColor(getColorCompat(context, placeholderAndActualBackgroundColorResourceId))

        if (imageURL != null) {
            ImageLoader.newBuilder(context).placeholder(placeholderAndActualBackgroundColorResourceId).load(imageURL).into(previewImageView)
        }
        // Inline video with spinner, or preview image with play button: exactly one pair is
        // visible.
        videoView.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        progressBar.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        previewImageView.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE
        playButton.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE

        if (allowAutoPlay) {
            // Prefers the clip URL and falls back to the H.264 URL.
            videoView.setVideoUrl(item.videoClipURL ?: item.h264URL)
        }

        videoView.setLooping(false)

        // The subscription is added once, on the first bind, and reused by later binds.
        if (!videoStateSubscribed) {
            videoStateSubscribed = true
            videoView.videoStateObservable.subscribe(object : ObserverAdapter<FLFlippableVideoView.VideoStateMessage>() {
                override fun onNext(videoStateMessage: FLFlippableVideoView.VideoStateMessage) {
                    when (videoStateMessage.state) {
                        FLFlippableVideoView.VideoState.Playing, FLFlippableVideoView.VideoState.Paused, FLFlippableVideoView.VideoState.Stopped, FLFlippableVideoView.VideoState.Buffered -> progressBar.visibility = View.GONE
                        FLFlippableVideoView.VideoState.Preparing, FLFlippableVideoView.VideoState.Buffering -> progressBar.visibility = View.VISIBLE
                        FLFlippableVideoView.VideoState.Error -> CrashLogger.logException(IllegalStateException("Error playing video"))
                        else -> Unit
                    }
                }
            })
        }

    }

    override fun onLayout(changed: Boolean, leftEdge: Int, topEdge: Int, rightEdge: Int, bottomEdge: Int) {
        val left = paddingLeft
        var top = paddingTop
        val right = rightEdge - leftEdge - paddingRight
        val bottom = bottomEdge - topEdge - paddingBottom

        // Matches the position offset used as the top in onMeasure.
        top = position + top //offset to match measure

        // The media block is centered between top and this value, which is bottom minus what
        // layoutAboveBottom returns for the action bar.
        val actionsBarFromBottom = bottom - (layoutAboveBottom(itemActionBar, bottom, left, right, Gravity.CENTER))
        val mediaHeight = Math.max(MarginViewGroup.getMeasuredHeightWithMargins(videoView), MarginViewGroup.getMeasuredHeightWithMargins(previewImageView))
        // Despite its name this is the whole block height: media, the title's maxHeight (not its
        // measured height) and the attribution.
        val titleTop = mediaHeight + titleTextView.maxHeight + MarginViewGroup.getMeasuredHeightWithMargins(publisherAttributionView)

        val verticalGap = actionsBarFromBottom - top
        // Integer centering, e.g. top 0, gap 1000 and block 600 give videoTop 0 + 500 - 300 = 200.
        val videoTop = top + (verticalGap / 2 - titleTop / 2)


        previewImageView.layoutTop(videoTop, left, right, Gravity.CENTER)
        videoView.layoutTop(videoTop, left, right, Gravity.CENTER)
        // Spinner and play button are centered over the media rectangle, not the whole view.
        layoutCentered(progressBar, left, videoTop, right, videoTop + mediaHeight)
        layoutCentered(playButton, left, videoTop, right, videoTop + mediaHeight)

        val titleTopEdge = videoTop + mediaHeight
        val titleHeight = titleTextView.layoutTop(titleTopEdge, left, right, Gravity.START)
        publisherAttributionView.layoutTop(titleTopEdge + titleHeight, left, right, Gravity.START)
    }

    override fun onMeasure(w: Int, h: Int) {
        var width = View.MeasureSpec.getSize(w)
        var height = View.MeasureSpec.getSize(h)
        width -= paddingLeft + paddingRight
        height -= paddingTop + paddingBottom

        val top = position

        measureChildView(progressBar, w, h)
        measureChildView(playButton, w, h)

        measureChildView(itemActionBar, w, h)
        // The media is measured as starting below the action bar's height, offset by position.
        var mediaTop = top + MarginViewGroup.getMeasuredHeightWithMargins(itemActionBar)

        var mediaWidth = width
        val availableHeight = height - mediaTop
        // Falls back to 16:9 when either dimension is 0. E.g. width 1080 gives height 607; if only
        // 500 is available, height becomes 500 and width (500 * 1.777…).toInt() = 888, keeping the
        // ratio.
        val aspectRatio = if (item.width != 0 && item.height != 0) item.width / item.height.toDouble() else 16.0 / 9.0
        var mediaHeight = (mediaWidth / aspectRatio).toInt()
        if (mediaHeight > availableHeight) {
            mediaHeight = availableHeight
            mediaWidth = (mediaHeight * aspectRatio).toInt()
        }

        measureChildView(videoView, View.MeasureSpec.makeMeasureSpec(mediaWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(mediaHeight, View.MeasureSpec.EXACTLY))
        measureChildView(previewImageView, View.MeasureSpec.makeMeasureSpec(mediaWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(mediaHeight, View.MeasureSpec.EXACTLY))
        mediaTop += mediaHeight

        // Visibility is reset on every pass, so text hidden in a cramped pass comes back when
        // space grows.
        titleTextView.visibility = View.VISIBLE
        publisherAttributionView.visibility = View.VISIBLE

        // If the title overflows, both it and the attribution are hidden; if only the attribution
        // overflows, just it is hidden. With no room left after the media, neither is measured.
        if (mediaTop < height) {
            measureChildView(titleTextView, w, h)
            mediaTop += MarginViewGroup.getMeasuredHeightWithMargins(titleTextView)
            if (mediaTop > height) {
                titleTextView.visibility = View.GONE
                publisherAttributionView.visibility = View.GONE
            } else {
                measureChildView(publisherAttributionView, w, h)
                mediaTop += MarginViewGroup.getMeasuredHeightWithMargins(publisherAttributionView)
                if (mediaTop > height) {
                    publisherAttributionView.visibility = View.GONE
                }
            }
        }

        // The base class measure is called last, after every child has been measured.
        super.onMeasure(w, h)
    }

    override fun setCarouselPageActive(active: Boolean) {
        videoView.setPageActive(active)
        // Without autoplay, only the page state is passed on; the preview and play button stay as
        // bind set them.
        if (allowAutoPlay) {
            videoView.setAutoPlay (active)
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }
    }
}

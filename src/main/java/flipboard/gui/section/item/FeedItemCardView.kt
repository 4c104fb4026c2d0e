/*
 * Renders one feed item as a card with a title, an excerpt, an image or an inline video, a video
 * badge with a duration, a paywall marker and a small attribution row. bindItem fills the children
 * and sets their visibility from the item. onMeasure then picks one of two arrangements from the
 * card's width relative to the screen, restyles the children through setLayout, and measures them.
 * onLayout places them according to the chosen arrangement. The layout field is shared state
 * between measure and layout, so onLayout relies on a preceding onMeasure to have set it.
 */
package flipboard.gui.section.item

import actions.SocialActions
import actions.getActivity
import android.content.Context
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.common.ViewUtils
import app.common.getColorCompat
import app.common.getThemeValue
import app.common.setTextOrHide
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.ViewBindings
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.section.AttributionSmall
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.AutoplayPolicy
import app.resources.R.attr as ColorRes
import app.resources.R.color as ColorRes2
import app.resources.R.dimen as DimenRes
import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK

/**
 * Children come from the item_card_cover layout inflated in init, and the delegated bindView
 * properties look them up by id, so that layout must contain every id used below.
 */
class FeedItemCardView(context: Context) : MarginViewGroup(context), ItemView {

    /**
     * The two arrangements. With IMAGE_TOP the media is inset at the top and the text is stacked
     * below it. With FULL_BLEED the media fills the card and the title is drawn over its lower
     * edge.
     */
    enum class CoverLayout {
        IMAGE_TOP,
        FULL_BLEED
    }

    /**
     * Assigned only when bindItem gets a non-null section and item, so getItem throws
     * UninitializedPropertyAccessException before such a call.
     */
    private lateinit var item: FeedItem
    private val paywallIndicatorView by ViewBindings.bindView<PaywallIndicatorView>(this, IdRes.item_card_paywall_indicator)
    private val titleView by ViewBindings.bindView<TextView>(this, IdRes.item_card_title)
    private val excerptView by ViewBindings.bindView<FLStaticTextView>(this, IdRes.item_card_excerpt)
    private val imageView by ViewBindings.bindView<FLMediaViewGroup>(this, IdRes.item_card_image)
    private val videoView by ViewBindings.bindView<FLFlippableVideoView>(this, IdRes.item_card_video)
    private val videoIconView by ViewBindings.bindView<ImageView>(this, IdRes.item_card_video_icon)
    private val playbackDurationTextView by ViewBindings.bindView<TextView>(this, IdRes.item_card_playback_duration)
    private val smallAttributionView by ViewBindings.bindView<AttributionSmall>(this, IdRes.item_card_small_attribution)
    private val margin by ViewBindings.lazyDimen(this, DimenRes.item_card_margin)
    /**
     * Only one half of the autoplay decision, because getAllowAutoPlay also requires the global
     * AutoplayPolicy.
     */
    private var allowAutoPlay = false
    private var useCroppableImages = false

    private var layout = CoverLayout.IMAGE_TOP

    init {
        inflate(getContext(), ResourceIdsK.item_card_cover, this)
    }

    /**
     * Chosen from the video's visibility, which bindItem sets, so measure and layout handle
     * whichever media view is in use through this single property.
     */
    private val imageOrVideoView: View
        get() {
            return if (videoView.visibility == View.VISIBLE) {
                videoView
            } else {
                imageView
            }
        }

    override fun bindItem(parentSectionIn: Section?, sectionIn: Section?, feedItemIn: FeedItem?) {
        if (sectionIn == null || feedItemIn == null) {
            return
        }
        // The attribution row's visibility is decided before it is bound, and a click on it opens
        // the item.
        item = feedItemIn

        smallAttributionView.visibility = if (smallAttributionView.shouldShow()) View.VISIBLE else View.GONE
        smallAttributionView.bind(sectionIn, feedItemIn)
        smallAttributionView.setOnClickListener { view -> openFromButton(feedItemIn, sectionIn, this@FeedItemCardView, view) }

        val strippedTitle = feedItemIn.strippedTitle
        if (!strippedTitle.isNullOrBlank()) {
            titleView.text = strippedTitle
            // This typeface does not last, because setLayout sets the title typeface again on
            // every onMeasure.
            if (feedItemIn.isStoryboardSection) {
                titleView.typeface = FlipboardManager.instance.blackTypeface
            }
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE
        }

        val strippedExcerptText = feedItemIn.strippedExcerptText
        if (!strippedExcerptText.isNullOrBlank()) {
            excerptView.setTextWithLanguage(strippedExcerptText, feedItemIn.language)
            excerptView.visibility = View.VISIBLE
        } else {
            excerptView.visibility = View.GONE
        }

        // Inline playback needs both an H264 item and autoplay allowed. Otherwise the card falls
        // back to a static image, and then to no media at all.
        val itemFromServer = feedItemIn.inlineH264VideoItem
        if (itemFromServer != null && getAllowAutoPlay()) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            // The clip URL is preferred, and the full h264URL is used only when the clip URL is
            // null.
            videoView.setVideoUrl(itemFromServer.videoClipURL ?: itemFromServer.h264URL)

            // A zero width or height from the server is treated as unknown, and the image's
            // original size is used instead. If there is also no image, no video size is set.
            if (itemFromServer.width == 0 || itemFromServer.height == 0) {
                feedItemIn.availableImage?.let {
                    videoView.setVideoSize(it.original_width, it.original_height)
                }
            } else {
                videoView.setVideoSize(itemFromServer.width, itemFromServer.height)
            }
            videoView.setAutoPlay(getAllowAutoPlay())
        } else {
            videoView.visibility = View.GONE
            val availableImage = feedItemIn.availableImage
            if (availableImage != null) {
                imageView.visibility = View.VISIBLE
                // setImages is skipped when the list is empty.
                val croppableImages = if (useCroppableImages) {
                    feedItemIn.getCroppableImages(4)
                } else {
                    listOf(availableImage)
                }
                if (croppableImages.isNotEmpty()) {
                    imageView.setImages(croppableImages, clickListener, longClickListener)
                }
            } else {
                imageView.visibility = View.GONE
            }
        }

        // The badge shows for an inline H264 or YouTube video, or when the item itself is a video.
        // That item need not be the one that autoplays.
        val videoItem = feedItemIn.inlineH264OrYoutubeVideoItem
                ?: if (feedItemIn.isVideo) feedItemIn else null
        if (videoItem != null) {
            videoIconView.visibility = View.VISIBLE
            // The duration is in seconds and formatted as elapsed time, so 125 becomes "02:05". A
            // duration of 0 or less passes null instead of text.
            playbackDurationTextView.setTextOrHide(videoItem.duration.takeIf { it > 0 }?.toLong()?.let { DateUtils.formatElapsedTime(it) })
        } else {
            videoIconView.visibility = View.GONE
            playbackDurationTextView.visibility = View.GONE
        }

        // An ad on the item or on its parent group suppresses the paywall marker, so that marker
        // shows only on paywalled items that carry no ad.
        val showAdBadge = feedItemIn.flintAd != null || feedItemIn.parentGroup?.flintAd != null
        if (!showAdBadge && feedItemIn.paywall) {
            paywallIndicatorView.visibility = View.VISIBLE
        } else {
            paywallIndicatorView.visibility = View.GONE
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        var top = paddingTop
        val width = r - l
        val height = b - t

        // The media is laid out first at the top, and its bounds are then read back to centre the
        // video icon over it.
        top += layoutTop(imageOrVideoView, top, left, width, Gravity.LEFT)
        layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)

        // The attribution is pinned to the bottom edge. bottom is the card height minus the value
        // layoutAboveBottom returns, and it is the line the full-bleed text sits above.
        val bottom = height - layoutAboveBottom(smallAttributionView, height, left, width, Gravity.LEFT)
        when (layout) {
            CoverLayout.FULL_BLEED -> {
                layoutAboveBottom(titleView, bottom, left, width, Gravity.LEFT)
                layoutAboveBottom(playbackDurationTextView, bottom, left, width, Gravity.RIGHT)
                // The paywall marker's bottom is the title's top minus the title's top margin, so
                // the marker sits directly above the title's margin box.
                layoutAboveBottom(paywallIndicatorView, titleView.top - ((titleView.layoutParams as? MarginLayoutParams)?.topMargin ?: 0), left, width, Gravity.LEFT)
            }
            CoverLayout.IMAGE_TOP -> {
                // The duration is placed at the bottom end corner inside the media, not in the
                // text column.
                layoutAboveBottom(playbackDurationTextView, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.END)
                top += layoutTop(paywallIndicatorView, top, left, width, Gravity.CENTER)
                top += layoutTop(titleView, top, left, width, Gravity.LEFT)
                // The excerpt is placed at the title's bottom rather than at the running top.
                top += layoutTop(excerptView, titleView.bottom, left, width, Gravity.LEFT)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        val screenWidth = ViewUtils.getScreenWidth()
        // The arrangement is chosen by width. On a 1080 px screen, a 600 px card (more than 540)
        // gets FULL_BLEED and a 500 px card gets IMAGE_TOP. setLayout runs before any child is
        // measured because it changes margins, text size and typeface.
        if (MeasureSpec.getSize(widthMeasureSpec) > screenWidth / 2) {
            setLayout(CoverLayout.FULL_BLEED)
        } else {
            setLayout(CoverLayout.IMAGE_TOP)
        }

        // The video icon is measured first, so that updateVideoIconVisibility can compare its size
        // with the media's.
        measureChildView(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        // usedHeight starts with the attribution row, because that row is reserved at the bottom
        // in both arrangements.
        var usedHeight = smallAttributionView.measuredHeightWithMargins

        when (layout) {
            CoverLayout.FULL_BLEED -> {
                // Anchored to the bottom
                // paywallIndicatorView - vertical, title - vertical, excerpt - gone
                measureChildView(paywallIndicatorView, widthMeasureSpec, heightMeasureSpec)
                // The media is measured with no used height, so it can span the whole card behind
                // the text.
                measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, 0)
                updateVideoIconVisibility()

                measureChildView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                // The title is narrowed by the duration's width so both fit on one line, and it is
                // shortened by the attribution's height.
                measureChildWithMargins(titleView, widthMeasureSpec, playbackDurationTextView.measuredWidthWithMargins, heightMeasureSpec, usedHeight)
            }
            CoverLayout.IMAGE_TOP -> {
                // Top Aligned
                // paywallIndicatorView - vertical, title - vertical, excerpt - vertical or hidden
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                usedHeight += paywallIndicatorView.measuredHeightWithMargins

                // Visibility here is the result of bindItem, so a card with no image or video
                // takes the excerpt branch.
                if (imageOrVideoView.visibility == View.VISIBLE) {
                    // Render with image or video
                    titleView.maxLines = 2
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                    usedHeight += titleView.measuredHeightWithMargins

                    // The media is measured after the paywall and the title, so it gets only the
                    // height those leave, while onLayout still draws it first at the top.
                    measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                    updateVideoIconVisibility()

                    measureChildView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                    // This overrides bindItem's excerpt visibility, so a card that shows media
                    // never shows an excerpt in this arrangement.
                    excerptView.visibility = View.GONE
                } else {
                    // Render with excerpt
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                    usedHeight += titleView.measuredHeightWithMargins

                    playbackDurationTextView.visibility = View.GONE
                    // The excerpt is forced visible even when bindItem hid it for having no text.
                    excerptView.visibility = View.VISIBLE
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                }
            }
        }
    }

    private fun setLayout(layout: CoverLayout) {
        this.layout = layout
        val coverLayout = layout == CoverLayout.FULL_BLEED
        // The attribution is inverted only when it is showing.
        if (smallAttributionView.visibility != View.GONE) {
            smallAttributionView.setInverted(coverLayout)
        }
        val imageLayoutParams = imageOrVideoView.layoutParams as MarginLayoutParams
        val indicatorLayoutParams = playbackDurationTextView.layoutParams as MarginLayoutParams
        val paywallIndicatorViewLayoutParams = paywallIndicatorView.layoutParams as MarginLayoutParams

        if (coverLayout) {
            // A full-bleed card without media gets a solid background color. With media,
            // foreground drawables are set on both media views and the card background is cleared.
            if (imageOrVideoView.visibility == View.GONE) {
                setBackgroundColor(getColorCompat(context, ColorRes2.item_card_background))
            } else {
                background = null
                imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, ColorRes2.item_card_image_foreground, null))
                videoView.setForeground(ResourcesCompat.getDrawable(resources, ColorRes2.item_card_video_foreground, null))
            }

            // Full-bleed media has no margins. The duration keeps only an end-side margin because
            // it sits in the text row.
            imageLayoutParams.setMargins(0, 0, 0, 0)
            indicatorLayoutParams.setMargins(0, 0, margin, 0)
            paywallIndicatorViewLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            background = null
            // Top-aligned media is inset by the card margin on the left, top and right, and the
            // duration is offset by that margin from the media's corner.
            imageLayoutParams.setMargins(margin, margin, margin, 0)
            indicatorLayoutParams.setMargins(0, 0, margin, margin)
            paywallIndicatorViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        }

        paywallIndicatorView.setOverlay(coverLayout)
        paywallIndicatorView.useSmallVariant = !coverLayout

        // The inverted title color is used over full-bleed media. Otherwise the color comes from
        // the theme attribute.
        titleView.setTextColor(if (coverLayout) getColorCompat(context, ColorRes2.item_card_title_inverted) else getThemeValue(context, ColorRes.itemCardTitleColor))
        val typefaceManager = FlipboardManager.instance
        titleView.typeface = if (coverLayout) typefaceManager.boldSerifTypeface else typefaceManager.boldTypeface
        val textSizeId = if (coverLayout) DimenRes.item_card_title_size_full_bleed else DimenRes.item_card_title_size
        // The dimension is read in pixels, so the size is set in COMPLEX_UNIT_PX to avoid scaling
        // it a second time.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(textSizeId).toFloat())
        // Excerpt visibility is reset on every measure, hidden for full bleed and visible
        // otherwise, and IMAGE_TOP measuring may hide it again.
        excerptView.visibility = if (coverLayout) View.GONE else View.VISIBLE
    }

    private fun updateVideoIconVisibility() {
        if (videoIconView.visibility == View.GONE) {
            // Nothing to do if the video icon is already hidden
            return
        }

        val width = imageOrVideoView.measuredWidth
        val height = imageOrVideoView.measuredHeight
        val sceneVideoIconWidth = videoIconView.measuredWidth
        val sceneVideoIconHeight = videoIconView.measuredHeight
        // The icon is hidden if it would take more than 80% of the media's width or height. For
        // 100x60 media, a 50x50 icon fails the height check (50 > 48) and is hidden. Once hidden
        // it stays hidden until bindItem shows it again.
        if (sceneVideoIconWidth > width * 0.8f || sceneVideoIconHeight > height * 0.8f) {
            videoIconView.visibility = View.GONE
        }
    }

    /**
     * Clicks and long clicks on the media are forwarded to the card itself, so the card's own
     * listeners handle them.
     */
    private val clickListener = OnClickListener { v ->
        performClick()
    }

    private val longClickListener = OnLongClickListener { v ->
        performLongClick()
    }

    private fun openFromButton(feedItem: FeedItem, section: Section, cardView: FeedItemCardView, v: View) {
        // Opens the item in the card's activity, tagged with the "layout_button" source string.
        SocialActions.openItem(feedItem, section, cardView.getActivity(), "layout_button", false)
    }

    fun setHomeCarouselCover(boolean: Boolean) {
        // no-op
    }

    /**
     * Always returns null, so setActionClickListener attaches nothing.
     */
    fun getChildViewAt(childIndex: Int): View? {
        return null
    }

    override fun setActionClickListener(childIndex: Int, clickListener: OnClickListener) {
        getChildViewAt(childIndex)?.setOnClickListener(clickListener)
    }

    fun getAllowAutoPlay(): Boolean {
        // Both this card's flag and the global autoplay policy must allow playback.
        return allowAutoPlay && AutoplayPolicy.isAutoplayEnabled
    }

    /**
     * The value is read in bindItem, so it must be set before binding to take effect.
     */
    fun setAllowAutoPlay(allowAutoPlay: Boolean) {
        this.allowAutoPlay = allowAutoPlay
    }

    /**
     * Returns the item from the last successful bindItem.
     */
    override fun getItem(): FeedItem {
        return item
    }

    fun isChildSelected(childIndex: Int): Boolean {
        return false
    }

    override fun getView(): FeedItemCardView {
        return this
    }

    fun hasFooter(): Boolean {
        return false
    }
}

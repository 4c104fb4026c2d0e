/*
 * Shows a feed item as a card in one of four arrangements (no image, image right, image top, full
 * bleed) and fits every child into the card's fixed bounds. bind copies the item's title, excerpt,
 * topic tag, paywall flag, attributions and either an inline video or its images into the
 * children. onMeasure then totals the height of the header bars and infers the arrangement through
 * chooseLayout, unless one is already assigned. It measures each child against a running used
 * height, shrinking the title font and hiding optional children that do not fit. onLayout uses the
 * same layout, topOffset and layoutDirection to place the measured children. bind must run before
 * the first measure, because onMeasure reads the lateinit feedItem.
 */
package flipboard.gui.section.item

import androidx.core.content.res.ResourcesCompat
import actions.SocialActions
import actions.getActivity
import ads.AdImpressionTarget
import android.content.Context
import android.text.format.DateUtils
import android.util.LayoutDirection
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.common.getColorCompat
import app.common.getThemeValue
import app.common.setTextOrHide
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.lazyDimen
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.CarouselItemView
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FLTextUtil
import flipboard.util.FtvHelper
import flipboard.util.BitmapUtil
import java.util.Locale
import app.resources.R.attr as ColorRes
import app.resources.R.color as ColorRes2
import app.resources.R.dimen as DimenRes
import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK

/**
 * Responsive feed item card with four layouts:
 *   - full-bleed
 *   - image-top
 *   - image-right
 *   - no-image
 */
class FeedItemCardView2(context: Context, layoutId: Int = ResourceIdsK.feed_item_card) : MarginViewGroup(context), ItemView, AdImpressionTarget,
    CarouselItemView {
    /**
     * Each child below is resolved through the bindView delegate from the layout inflated in init.
     */
    private val topicTagView: TopicTagView by bindView(IdRes.card_topic_tag)
    private val paywallIndicatorView: PaywallIndicatorView by bindView(IdRes.card_paywall_indicator)
    private val playbackDurationTextView: TextView by bindView(IdRes.card_playback_duration)
    private val titleView: FLStaticTextView by bindView(IdRes.card_title)
    private val excerptView: FLStaticTextView by bindView(IdRes.card_excerpt)
    private val publisherAttributionView: AttributionPublisher by bindView(IdRes.card_publisher_attribution)
    private val imageView: FLMediaViewGroup by bindView(IdRes.card_image)
    private val imageAttributionView: TextView by bindView(IdRes.card_image_attribution)
    private val videoView: FLFlippableVideoView by bindView(IdRes.card_video)
    private val videoIconView: ImageView by bindView(IdRes.card_video_icon)
    private val itemActionBar: ItemActionBar by bindView(IdRes.card_item_action_bar)
    private val smallAttributionView: AttributionSmall by bindView(IdRes.card_small_attribution)
    /**
     * Spacing in pixels, used as the margin of the topic tag, paywall indicator, duration label
     * and side image in onMeasure.
     */
    private val itemSpace: Int by lazyDimen(DimenRes.item_space)

    /**
     * Chosen by chooseLayout or assigned directly. The same value picks the branch in onMeasure
     * and in onLayout, so the two must stay in step for each constant.
     */
    enum class CardLayout {
        NO_IMAGE, IMAGE_RIGHT, IMAGE_TOP, FULL_BLEED
    }

    /**
     * Reads true only when the stored flag is set and FtvHelper.isSignedOut() also returns true,
     * so it can read false right after being set to true. bind uses it to choose video over image,
     * and setCarouselPageActive uses it to drive playback.
     */
    var allowAutoPlay = false
        get() = field && FtvHelper.isSignedOut()
    /**
     * canFullBleed, isGalleryPost and mustFullBleed are only inputs to chooseLayout, set through
     * the setters near the end of the class.
     */
    private var canFullBleed = false
    /**
     * When false, bind hides the topic tag whatever the item holds.
     */
    var canShowTopicTag = true
    private var isGalleryPost = false
    private var mustFullBleed = false
    /**
     * Setting this styles the children for the chosen arrangement and requests a new layout.
     * Because onMeasure also assigns through this setter, the first inferred layout sets
     * layoutFixed too, so later measure passes keep it.
     */
    var layout = CardLayout.NO_IMAGE
        set(layout) {
            field = layout
            // Stops onMeasure from running chooseLayout again.
            layoutFixed = true
            val fullBleed = layout == CardLayout.FULL_BLEED
            if (fullBleed) {
                // Full bleed draws an overlay drawable over the image and the video, so the title
                // laid on top of them stays readable.
                imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, ColorRes2.card_full_bleed_overlay, null))
                videoView.setForeground(ResourcesCompat.getDrawable(resources, ColorRes2.card_full_bleed_overlay, null))
            }
            // Full bleed never shows the excerpt.
            excerptView.visibility = if (fullBleed) GONE else VISIBLE
            // Inverted styling is applied only to the children that are currently not GONE.
            if (smallAttributionView.visibility != GONE) {
                smallAttributionView.setInverted(fullBleed)
            }
            if (itemActionBar.visibility != GONE) {
                itemActionBar.inverted = fullBleed
            }
            if (publisherAttributionView.visibility != GONE) {
                publisherAttributionView.setInverted(fullBleed)
            }
            val context = context
            titleView.setTextColor(
                if (fullBleed) getColorCompat(context, ColorRes2.card_full_bleed_title)
                else getThemeValue(context, ColorRes.card_title_color)
            )
            // Only IMAGE_RIGHT lets the excerpt wrap around the image; every other layout clears
            // the wrap.
            if (layout != CardLayout.IMAGE_RIGHT) {
                excerptView.setWrapAround(null, 0, 0)
            }
            // imageOrVideoView follows the visibility bind gave the video view, so this hides or
            // shows whichever media view bind chose.
            imageOrVideoView.visibility = if (layout == CardLayout.NO_IMAGE) GONE else VISIBLE
            paywallIndicatorView.setOverlay(fullBleed)
            requestLayout()
        }
    /**
     * Set only by bind. getItem and onMeasure read it, so calling them before bind throws.
     */
    private lateinit var feedItem: FeedItem
    /**
     * Derived from the item's language in bind. In IMAGE_RIGHT an RTL value moves the image to the
     * left edge and flips the excerpt's wrap corner.
     */
    private var layoutDirection = 0
    /**
     * Zero until an IMAGE_RIGHT measure stores the media's measured width. From then on,
     * IMAGE_RIGHT uses this width instead of computing one, so cards that share a value show side
     * images of equal width.
     */
    var commonImageWidth = 0
    /**
     * Set by setTopMargin and reset to 0 by bind. It is the starting y in onLayout and part of
     * headerHeight in onMeasure.
     */
    private var topOffset = 0
    private var layoutFixed = false

    init {
        // Inflates the card's children into this view so the bound child properties above can find
        // them.
        inflate(context, layoutId, this)
    }

    /**
     * Needs the icon and the current media view to be measured first. The icon is hidden when it
     * is wider than 80% of the media or taller than 80% of it. For example, 200x100 px media with
     * a 90x90 px icon hides the icon, because 90 > 80. Only bind makes it visible again.
     */
    private fun hideOversizedVideoIcon() {
        if (videoIconView.visibility == GONE) {
            return
        }
        val w = imageOrVideoView.measuredWidth
        val h = imageOrVideoView.measuredHeight
        val videoW = videoIconView.measuredWidth
        val videoH = videoIconView.measuredHeight
        if (videoW > (w * .8f) || videoH > (h * .8f)) {
            videoIconView.visibility = GONE
        }
    }

    /**
     * Starts from a size bucket chosen by the card's size in dp: small if it is narrower than 230
     * or shorter than 130, medium if it is shorter than 370, otherwise large. It steps down one
     * bucket while FLTextUtil.textFits reports that the title does not fit, and stops at small
     * whether or not it fits. A 300x400 dp card starts at large and can end at medium or small.
     */
    private fun updateTitleTextSize(
        widthDp: Float,
        heightDp: Float,
        w: Int,
        titleLen: Int,
        availableHeight: Int
    ) {
        var fontDimId =
            if (widthDp < 230f || heightDp < 130f) DimenRes.title_text_small
            else if (heightDp < 370f) DimenRes.title_text_medium
            else DimenRes.title_text_large
        var px = getActivity().getResources().getDimensionPixelSize(fontDimId)
        val lp = titleView.getLayoutParams() as MarginLayoutParams
        // The width the title may use is the card width minus the title's own horizontal margins.
        val titleWidth = w - lp.leftMargin - lp.rightMargin
        // Step down the title size until the title fits or the smallest size is reached
        while (fontDimId != DimenRes.title_text_small &&
            !FLTextUtil.textFits(
                1.8,
                titleWidth,
                availableHeight,
                titleLen,
                titleView.getMaxLines(),
                px,
                titleView.textPaint
            )
        ) {
            fontDimId = when (fontDimId) {
                DimenRes.title_text_large -> DimenRes.title_text_medium
                DimenRes.title_text_medium -> DimenRes.title_text_small
                else -> fontDimId
            }
            // Each pass moves the size one step toward small, so the loop ends after at most two
            // steps.
            px = getActivity().getResources().getDimensionPixelSize(fontDimId)
        }
        titleView.applyTextSize(
            0,
            getActivity().getResources().getDimensionPixelSize(fontDimId)
        )
    }

    /**
     * Gallery posts pass the list from getCroppableImages(4). Other items pass only the single
     * available image. When the list is empty, setImages is not called and the image view keeps
     * what it had.
     */
    private fun updateImages() {
        val croppableImages = if (isGalleryPost) {
            feedItem.getCroppableImages(4)
        } else {
            listOfNotNull(feedItem.getAvailableImage())
        }
        if (croppableImages.isNotEmpty()) {
            imageView.setImages(croppableImages, null, null)
        }
    }

    /**
     * Returns the video view while bind has it visible, otherwise the image view. Measuring and
     * layout code uses this so that either kind of media takes the same slot.
     */
    private val imageOrVideoView: View
        get() = if (videoView.visibility == VISIBLE) videoView else imageView

    /**
     * Returns without changing anything when either section or item is null. Otherwise it fills
     * the children from the item but does not pick a layout; that happens in the next onMeasure.
     */
    override fun bind(containingSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null || item == null) {
            return
        }

        // Reset.
        feedItem = item
        // Reset for each new item, so setTopMargin only takes effect when it is called after bind.
        topOffset = 0
        smallAttributionView.bind(section, item)
        smallAttributionView.setOnClickListener {
            SocialActions.viewItemInSection(
                item,
                section, getActivity(), "layout_button", false
            )
        }
        itemActionBar.bind(section, item)
        publisherAttributionView.bind(section, item)
        // One direction, taken from the item's language, is applied to every text child, so that
        // mixed directions never appear within one card.
        layoutDirection = BitmapUtil.getLayoutDirection(item.getLanguage())
        imageAttributionView.setLayoutDirection(layoutDirection)
        topicTagView.setLayoutDirection(layoutDirection)
        titleView.setLayoutDirection(layoutDirection)
        publisherAttributionView.setLayoutDirection(layoutDirection)
        excerptView.setLayoutDirection(layoutDirection)

        // Title
        val title = item.getStrippedTitle()
        // A null or blank title hides the title view instead of showing empty text.
        if (title != null && !title.isBlank()) {
            titleView.setTextWithLanguage(title, item.getLanguage())
            titleView.visibility = VISIBLE
        } else {
            titleView.visibility = GONE
        }
        // Description
        val description =
            if (item.isSection() || item.isVideo()) item.getDescription() else item.getStrippedExcerptText()
        // Sections and videos use getDescription, and all other items use the stripped excerpt
        // text. A null or blank result hides the excerpt.
        if (description != null && !description.isBlank()) {
            excerptView.setTextWithLanguage(description, item.getLanguage())
            excerptView.visibility = VISIBLE
        } else {
            excerptView.visibility = GONE
        }
        // The tag is shown only if the item's topic link has a non-blank title. Otherwise, or when
        // canShowTopicTag is false, it is hidden.
        if (canShowTopicTag) {
            val topicSectionLink: FeedSectionLink? = item.getTopicSectionLink()
            val topicTitle = topicSectionLink?.title
            if (topicTitle != null && !topicTitle.isBlank()) {
                if (topicSectionLink != null) {
                    topicTagView.setTopic(section, item, topicSectionLink)
                }
                topicTagView.setVisibility(VISIBLE)
            } else {
                topicTagView.setVisibility(GONE)
            }
            topicTagView.setSelected(true)
        } else {
            topicTagView.setVisibility(GONE)
        }
        // True only when neither the item nor its parent group carries a flint ad. The indicator
        // then also needs getPaywall() to be true; for example, a paywalled item inside an ad
        // group shows no indicator.
        val isPaywallItem = null == item.getFlintAd() && item.getParentGroup()
            ?.getFlintAd() == null
        paywallIndicatorView.setVisibility(if (isPaywallItem && item.getPaywall()) VISIBLE else GONE)
        val video = item.getInlineH264VideoItem()
        // The inline video replaces the image only when autoplay is allowed. Otherwise the item's
        // image is shown even if it has a video.
        if (video != null && allowAutoPlay) {
            imageView.setVisibility(GONE)
            imageAttributionView.visibility = GONE
            videoView.setVisibility(VISIBLE)
            val url = video.getVideoClipURL()
            // Prefers the clip URL and falls back to the H264 URL when the clip URL is null.
            videoView.setVideoUrl(if (url != null) url else video.getH264URL())
            // first try and get video dimensions, then fall back on those of the image.
            if (video.getWidth() != 0 && video.getHeight() != 0) {
                videoView.setVideoSize(video.getWidth(), video.getHeight())
            } else {
                val image = item.getAvailableImage()
                if (image != null) {
                    videoView.setVideoSize(image.original_width, image.original_height)
                }
            }
            // This branch runs only while allowAutoPlay is true, so autoplay is always switched on
            // here.
            videoView.setAutoPlay(allowAutoPlay)
        } else {
            videoView.setVisibility(GONE)
            // Without an available image both the image and its attribution are hidden, so
            // chooseLayout will also return NO_IMAGE unless the card is a gallery post or must be
            // full bleed.
            if (item.getAvailableImage() != null) {
                imageView.setVisibility(VISIBLE)
                val attribution = item.getImageAttribution()
                setTextOrHide(
                    imageAttributionView,
                    attribution?.uppercase(Locale.getDefault())
                )
                updateImages()
            } else {
                imageView.visibility = GONE
                imageAttributionView.visibility = GONE
            }
        }
        // Takes an inline H264 or YouTube video item, or the item itself when it is a video. The
        // play icon and duration label follow this value, not the earlier autoplay check.
        val video2 = item.getInlineH264OrYoutubeVideoItem() ?: if (!item.isVideo()) null else item
        if (video2 != null) {
            videoIconView.setVisibility(VISIBLE)
            val durationSec: Number? = video2.getDuration()
                .let { dur -> if (dur!!.toLong() > 0) dur else null }
            val playbackDuration =
                durationSec?.let { DateUtils.formatElapsedTime(it.toLong()) }
            setTextOrHide(playbackDurationTextView, playbackDuration)
        } else {
            videoIconView.setVisibility(GONE)
            playbackDurationTextView.setVisibility(GONE)
        }
    }

    override fun getView(): FeedItemCardView2 {
        return this
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    /**
     * Reflects the current layout, which onMeasure may have just inferred.
     */
    override fun isFullBleed(): Boolean {
        return layout == CardLayout.FULL_BLEED
    }

    /**
     * Places the children that onMeasure sized, using the same layout. The running y starts at
     * topOffset and grows by the height each layoutTop call returns.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var y = topOffset
        val w = r - l
        val h = b - t
        // Bottom.
        var bottomSectionH = h - layoutBottom(smallAttributionView, h, 0, w, Gravity.CENTER) -
                layoutBottom(itemActionBar, h, 0, w, Gravity.CENTER)
        // bottomSectionH starts as the top edge of the bottom bars. onMeasure makes at most one of
        // the small attribution and the action bar visible, so the two never stack.
        when (layout) {
            // The media fills the whole card, and text is stacked upward from the bottom over it.
            // The publisher and duration share one row, then the title goes above that row and the
            // topic tag above the title.
            CardLayout.FULL_BLEED -> {
                layoutTop(paywallIndicatorView, y, 0, w, Gravity.START)
                layoutCentered(imageOrVideoView, 0, 0, w, h)
                layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                layoutBottom(publisherAttributionView, bottomSectionH, 0, w, Gravity.START)
                layoutBottom(playbackDurationTextView, bottomSectionH, 0, w, Gravity.END)
                // The publisher and duration share a row, so only the taller of the two is taken
                // off the remaining height.
                bottomSectionH -= Math.max(getMeasuredHeightWithMargins(publisherAttributionView),
                        getMeasuredHeightWithMargins(playbackDurationTextView))
                bottomSectionH -= layoutBottom(titleView, bottomSectionH, 0, w, Gravity.START)
                layoutBottom(topicTagView, bottomSectionH, 0, w, Gravity.START)
                // The image attribution uses the full card height, so it sits at the very bottom
                // corner rather than above the bars.
                layoutBottom(imageAttributionView, h, 0, w, Gravity.END)
            }
            CardLayout.IMAGE_TOP -> {
                // After the image is placed, y is its bottom edge. The topic tag and duration are
                // laid upward from that edge, so they overlap the image's lower part instead of
                // taking space below it.
                y += layoutTop(imageOrVideoView, y, 0, w, Gravity.CENTER)
                layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                layoutBottom(topicTagView, y, 0, w, Gravity.START)
                layoutBottom(playbackDurationTextView, y, 0, w, Gravity.END)
                y += layoutTop(imageAttributionView, y, 0, w, Gravity.END)
                y += layoutTop(paywallIndicatorView, y, 0, w, Gravity.START)
                y += layoutTop(titleView, y, 0, w, Gravity.START)
                y += layoutTop(publisherAttributionView, y, 0, w, Gravity.START)
                layoutTop(excerptView, y, 0, w, Gravity.START)
            }
            CardLayout.IMAGE_RIGHT -> {
                y += layoutTop(topicTagView, y, 0, w, Gravity.START)
                y += layoutTop(paywallIndicatorView, y, 0, w, Gravity.START)
                y += layoutTop(titleView, y, 0, w, Gravity.START)
                // The image starts below the title. It goes at the left edge for right-to-left
                // text and at the right edge otherwise, bounded below by the bottom bars.
                if (layoutDirection == LayoutDirection.RTL) {
                    layoutLeft(imageOrVideoView, 0, y, bottomSectionH, Gravity.TOP)
                } else {
                    layoutRight(imageOrVideoView, w, y, bottomSectionH, Gravity.TOP)
                }
                layoutBottom(playbackDurationTextView, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.END)
                layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                // The attribution goes directly below the image, using the image's measured height
                // plus margins rather than its laid-out bottom.
                layoutTop(imageAttributionView, y + getMeasuredHeightWithMargins(imageOrVideoView), 0, w, Gravity.END)
                y += layoutTop(publisherAttributionView, y, 0, w, Gravity.START)
                layoutTop(excerptView, y, 0, w, Gravity.START)
            }
            // Without an image, the children are stacked top to bottom in a single column.
            CardLayout.NO_IMAGE -> {
                y += layoutTop(topicTagView, y, 0, w, Gravity.START)
                y += layoutTop(paywallIndicatorView, y, 0, w, Gravity.START)
                y += layoutTop(titleView, y, 0, w, Gravity.START)
                y += layoutTop(publisherAttributionView, y, 0, w, Gravity.START)
                layoutTop(excerptView, y, 0, w, Gravity.START)
            }
        }
    }

    // Offset from the top of the card at which the content starts.
    override fun setTopMargin(offset: Int): Boolean {
        // Always reports that the offset was accepted.
        topOffset = offset
        return true
    }

    /**
     * Asks the indicator for its hint only when the argument is true, and returns the argument
     * unchanged.
     */
    fun showPaywall(showPaywall: Boolean): Boolean {
        if (showPaywall) {
            paywallIndicatorView.showHintIfNeeded()
        }
        return showPaywall
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // Parent measurement.
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // The card takes the full size of both specs whatever their mode, so every later check
        // fits children inside fixed bounds.
        setMeasuredDimension(w, h)
        val density = getActivity().getResources().getDisplayMetrics().density
        val widthDp = w / density
        val heightDp = h / density
        // 100 dp converted to pixels. It is kept free for text below a gallery image, and it also
        // decides when gallery mode is dropped.
        val minTextHeight = (100 * density).toInt()
        val titleLen = titleView.getText().length
        val image = feedItem.getAvailableImage()
        // An item without an image gives 0 for both dimensions, which skips the aspect-ratio step
        // in IMAGE_RIGHT.
        val imageW = image?.original_width ?: 0
        val imageH = image?.original_height ?: 0
        // Read from whichever media view is visible, so the margins set below apply to that view.
        val imageLP = imageOrVideoView.getLayoutParams() as MarginLayoutParams
        val topicLP = topicTagView.getLayoutParams() as MarginLayoutParams
        val paywallIndicatorLP = paywallIndicatorView.getLayoutParams() as MarginLayoutParams
        val mediaDurationLP = playbackDurationTextView.getLayoutParams() as MarginLayoutParams

        // Compact cards hide the full action bar and the publisher attribution, and show the small
        // attribution if it has content. A card counts as compact at 180 dp tall or less, at 220
        // dp wide or less, or at 200 dp tall or less when the item has action bar attribution. For
        // example, a 320x190 dp card is compact only in the last case.
        val shouldHide = heightDp <= 180f || widthDp <= 220f ||
                (getItem().hasItemActionBarAttribution() && heightDp <= 200f)
        itemActionBar.visibility = if (shouldHide) GONE else VISIBLE
        smallAttributionView.visibility =
            if (shouldHide && smallAttributionView.hasContent()) VISIBLE else GONE
        publisherAttributionView.visibility =
            if (shouldHide || publisherAttributionView.text.isEmpty()) GONE else VISIBLE
        // Always measure the video icon so it has a size we can use later for layout.
        measureChildView(videoIconView, widthMeasureSpec, heightMeasureSpec)

        // Measure action bar
        measureChildView(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(itemActionBar, widthMeasureSpec, heightMeasureSpec)
        // Height already taken: topOffset plus both bottom bars, of which at most one is visible.
        // Each branch below starts its running used height from this.
        val headerHeight =
            topOffset + getMeasuredHeightWithMargins(smallAttributionView) + getMeasuredHeightWithMargins(itemActionBar)

        // Infer card layout?
        if (!layoutFixed) {
            // Drop gallery mode when there is not enough room left for text
            if (isGalleryPost && h - headerHeight - minTextHeight < (200 * density).toInt()) {
                // Gallery mode is dropped when less than 200 dp remains once the header and the
                // 100 dp text reserve are taken out. With density 2, a header of 100 px and h =
                // 600, 600 - 100 - 200 = 300 < 400, so the card switches to the single image. The
                // flag stays false until a caller sets it again.
                setIsGalleryPost(false)
                updateImages()
            }
            val avail = h - headerHeight
            // Runs only until a layout is assigned. This assignment goes through the setter, so
            // later passes keep the result.
            layout = chooseLayout(
                w,
                avail,
                h,
                feedItem,
                mustFullBleed,
                canFullBleed,
                isGalleryPost
            )
        }

        // Measure other components based on layout
        when (layout) {
            // Used height is the header plus the topic tag plus the publisher and duration row.
            // The title font is fitted to what remains, since the media fills the card underneath.
            CardLayout.FULL_BLEED -> {
                var avail: Int
                // paywall indicator at top
                paywallIndicatorLP.setMargins(
                    itemSpace, itemSpace, itemSpace,
                    itemSpace
                )
                measureChildView(paywallIndicatorView, widthMeasureSpec, heightMeasureSpec)

                // topic tag above the title
                topicLP.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                avail = headerHeight + getMeasuredHeightWithMargins(topicTagView)

                // publisher attribution & media duration at bottom
                mediaDurationLP.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildView(
                    playbackDurationTextView, widthMeasureSpec, heightMeasureSpec
                )
                // The publisher is measured with the duration label's width counted as used,
                // because the two share one row.
                measureChildWithMargins(
                    publisherAttributionView, widthMeasureSpec,
                    getMeasuredWidthWithMargins(playbackDurationTextView), heightMeasureSpec, avail
                )
                avail += Math.max(
                    getMeasuredHeightWithMargins(publisherAttributionView),
                    getMeasuredHeightWithMargins(playbackDurationTextView)
                )

                // Image fills the card; title overlaid on it.
                imageLP.setMargins(0, 0, 0, 0)
                // The media is measured to exactly the card's size.
                imageOrVideoView.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
                )
                hideOversizedVideoIcon()

                // Resize text to fit if we have too much for largest fonts
                updateTitleTextSize(
                    widthDp,
                    heightDp,
                    w,
                    titleLen,
                    h - avail
                )
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, avail)
                measureChildView(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
            }
            // The topic tag and duration sit over the image, so their heights are not added. The
            // running textAvailH adds the image attribution, publisher and paywall indicator, the
            // image takes at most what is left, and the title gets the height below the image.
            CardLayout.IMAGE_TOP -> {
                // Topic tag and media duration over the bottom of the image
                topicLP.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureChildView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                mediaDurationLP.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureChildView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

                // Attribution at top right
                measureChildView(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
                var textAvailH = headerHeight + getMeasuredHeightWithMargins(imageAttributionView)

                // Publisher attribution.
                measureChildWithMargins(
                    publisherAttributionView,
                    widthMeasureSpec,
                    0,
                    heightMeasureSpec,
                    textAvailH
                )
                textAvailH += getMeasuredHeightWithMargins(publisherAttributionView)
                val titleAvailH: Int

                // paywall indicator above title
                run {
                    paywallIndicatorLP.setMargins(itemSpace, itemSpace, itemSpace, 0)
                    measureChildWithMargins(
                        paywallIndicatorView,
                        widthMeasureSpec,
                        0,
                        heightMeasureSpec,
                        textAvailH
                    )
                    textAvailH += getMeasuredHeightWithMargins(paywallIndicatorView)
                    // Image.
                    imageLP.setMargins(0, 0, 0, 0)
                    // The image's height is capped by AT_MOST. For example, with h = 800 px,
                    // textAvailH = 300 and a 200 px reserve, a gallery image gets at most 300 px
                    // and a single image 500 px.
                    val hAvailableForImage = if (isGalleryPost) {
                        h - textAvailH - minTextHeight
                    } else {
                        h - textAvailH
                    }
                    imageOrVideoView.measure(
                        MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(hAvailableForImage, MeasureSpec.AT_MOST)
                    )
                    hideOversizedVideoIcon()
                    titleAvailH =
                        textAvailH + getMeasuredHeightWithMargins(imageOrVideoView) // Remaining Y coordinate.
                    updateTitleTextSize(
                        widthDp,
                        heightDp,
                        w,
                        titleLen,
                        h - titleAvailH
                    )

                    // See if there's room for the text
                    measureChildWithMargins(
                        titleView,
                        widthMeasureSpec,
                        0,
                        heightMeasureSpec,
                        titleAvailH
                    )
                }

                // If no room for title text, hide attribution to see if it helps
                var avail = titleAvailH
                // A title measured at height 0 did not fit. The publisher is hidden first and the
                // title measured again with that height freed, then the paywall indicator is
                // hidden in the same way.
                if (titleView.measuredHeight == 0) {
                    avail -= getMeasuredHeightWithMargins(publisherAttributionView)
                    publisherAttributionView.visibility = GONE
                    measureChildWithMargins(
                        titleView,
                        widthMeasureSpec,
                        0,
                        heightMeasureSpec,
                        avail
                    )
                    // If still no room for text, hide paywallIndicatorView
                    if (titleView.measuredHeight == 0) {
                        avail -= getMeasuredHeightWithMargins(paywallIndicatorView)
                        paywallIndicatorView.visibility = GONE
                        measureChildWithMargins(
                            titleView,
                            widthMeasureSpec,
                            0,
                            heightMeasureSpec,
                            avail
                        )
                    }
                }
                // avail is now the title's bottom. The excerpt is measured only if more than
                // lineHeight times minLines remains; for example, with 40 px lines and two minimum
                // lines it needs more than 80 px.
                avail += getMeasuredHeightWithMargins(titleView)

                // add description if space allows
                if (h - avail > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setWrapAround(null, 0, 0) // disable custom layout, if necessary
                    measureChildWithMargins(
                        excerptView,
                        widthMeasureSpec,
                        0,
                        heightMeasureSpec,
                        avail
                    )
                } else {
                    excerptView.visibility = GONE
                }
            }
            // The text column is measured from the top down: tag, paywall indicator, title. The
            // image then takes a side slot of half the width, below the title and sized to the
            // height left.
            CardLayout.IMAGE_RIGHT -> {
                // subject tags
                topicLP.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                val paywallY = headerHeight + getMeasuredHeightWithMargins(topicTagView)

                // paywall indicator above title
                paywallIndicatorLP.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(
                    paywallIndicatorView,
                    widthMeasureSpec,
                    0,
                    heightMeasureSpec,
                    paywallY
                )

                // see if text fits, resizing if needed
                val textAvailY = paywallY + getMeasuredHeightWithMargins(paywallIndicatorView)
                updateTitleTextSize(widthDp, heightDp, w, titleLen, h - textAvailY)
                measureChildWithMargins(
                    titleView, widthMeasureSpec, 0, heightMeasureSpec,
                    textAvailY
                )
                var avail = textAvailY + getMeasuredHeightWithMargins(titleView)

                // try to put image & attribution to the side
                val imageSpaceX: Int
                // The outer margin goes on the side where the image sits: left for right-to-left
                // text, right otherwise.
                if (layoutDirection == LayoutDirection.RTL) {
                    imageLP.setMargins(itemSpace, itemSpace, 0, 0)
                } else {
                    imageLP.setMargins(0, itemSpace, itemSpace, 0)
                }
                // Height left below the title for the image and its attribution.
                val imageAvailH = h - avail - imageLP.topMargin - imageLP.bottomMargin
                var imageWidth = (w - imageLP.leftMargin - imageLP.rightMargin) / 2
                // Scales the half-width slot to the image's aspect ratio and, if that is taller
                // than the space left, narrows it to fit the height. For example, with a 300 px
                // slot, a 1000x800 image and 200 px of height available, the scaled height would
                // be 240 px, so the width drops to 1000 * 200 / 800 = 250 px. If the item has no
                // image, or a zero dimension, the width is left as it is.
                if (imageW != 0 && imageH != 0 && imageWidth * imageH / imageW > imageAvailH) {
                    imageWidth = imageW * imageAvailH / imageH
                }
                // Match the size of previous images in this section
                if (commonImageWidth != 0) {
                    // Once a width has been stored, it overrides the aspect-ratio result,
                    // including a width that would otherwise fall under the 100 px limit.
                    imageWidth = commonImageWidth
                }
                // Slots of 100 px or less are dropped. The media and its attribution stay hidden
                // until the next bind shows them again.
                if (imageWidth > 100) { // image size OK
                    // Image attribution
                    measureChildWithMargins(
                        imageAttributionView,
                        MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.AT_MOST),
                        0,
                        heightMeasureSpec,
                        avail
                    )

                    // Image (exact width, limit height)
                    imageOrVideoView.measure(
                        MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                            imageAvailH - getMeasuredHeightWithMargins(imageAttributionView),
                            MeasureSpec.AT_MOST
                        )
                    )
                    hideOversizedVideoIcon()

                    // Width taken by the image, kept clear of text
                    imageSpaceX = getMeasuredWidthWithMargins(imageOrVideoView) + 0
                    // Stores the measured width, so every later IMAGE_RIGHT measure of this view
                    // uses the same width.
                    commonImageWidth = imageOrVideoView.measuredWidth
                } else { // Image too small relative to text: don't show it
                    imageOrVideoView.visibility = GONE
                    imageAttributionView.visibility = GONE
                    imageSpaceX = 0
                }

                mediaDurationLP.setMargins(itemSpace, 0, itemSpace, itemSpace)
                measureChildView(
                    playbackDurationTextView, widthMeasureSpec, heightMeasureSpec
                )
                // The publisher is measured with the image's width counted as used, so it stays
                // beside the image.
                measureChildWithMargins(
                    publisherAttributionView,
                    widthMeasureSpec,
                    imageSpaceX,
                    heightMeasureSpec,
                    avail
                )
                // The wrap height is the image plus its attribution, less the publisher's height,
                // because the publisher already covers that much of the side next to the image.
                // For example, 300 px of image, 30 px of attribution and a 50 px publisher leave
                // 280 px for the excerpt to wrap around.
                avail += getMeasuredHeightWithMargins(publisherAttributionView)

                // add description if it will fit
                if (h - avail > excerptView.lineHeight * excerptView.minLines) {
                    // Height of the region the description has to wrap around
                    val wrapHeight = getMeasuredHeightWithMargins(imageOrVideoView) + getMeasuredHeightWithMargins(imageAttributionView) -
                            getMeasuredHeightWithMargins(publisherAttributionView)
                    val excerptLP = excerptView.layoutParams as MarginLayoutParams
                    // The image sits at the top left for right-to-left text (see onLayout).
                    excerptView.setWrapAround(
                        if (layoutDirection == LayoutDirection.RTL) FLStaticTextView.WrapCorner.TOP_LEFT else FLStaticTextView.WrapCorner.TOP_RIGHT,
                        w - imageSpaceX - excerptLP.leftMargin - excerptLP.rightMargin,
                        wrapHeight
                    )
                    measureChildWithMargins(
                        excerptView, widthMeasureSpec, 0, heightMeasureSpec,
                        avail
                    )
                } else {
                    excerptView.visibility = GONE
                }
            }
            // Without media, the icon and duration are hidden. The publisher is measured first,
            // then the title, then the paywall indicator, and the topic tag is kept only if it
            // fits.
            CardLayout.NO_IMAGE -> {
                videoIconView.visibility = GONE
                playbackDurationTextView.visibility = GONE
                measureChildWithMargins(
                    publisherAttributionView,
                    widthMeasureSpec,
                    0,
                    heightMeasureSpec,
                    headerHeight
                )
                val avail = headerHeight + getMeasuredHeightWithMargins(publisherAttributionView)

                // see if text fits, resizing if needed
                updateTitleTextSize(
                    widthDp,
                    heightDp,
                    w,
                    titleLen,
                    h - avail
                )
                measureChildWithMargins(
                    titleView, widthMeasureSpec, 0, heightMeasureSpec,
                    avail
                )
                val avail2 = avail + getMeasuredHeightWithMargins(titleView)

                // paywall indicator below title
                paywallIndicatorLP.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(
                    paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec,
                    avail2
                )
                var excerptY = avail2 + getMeasuredHeightWithMargins(paywallIndicatorView)

                // Tag if there's room, and make sure space will be left for description
                topicLP.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                val tagHeight = getMeasuredHeightWithMargins(topicTagView)
                // The tag is dropped when it would reach past the card's bottom; otherwise the
                // excerpt starts below it.
                if (excerptY + tagHeight > h) {
                    topicTagView.visibility = GONE
                } else {
                    excerptY += tagHeight
                }
                // For example, with h = 600, a 40 px tag pushing excerptY to 520 and two 40 px
                // lines, 80 px is not more than 80. Since 80 + 40 = 120 > 80, the tag is hidden
                // and the excerpt starts at 480 with 120 px.
                val excerptAvailH = h - excerptY
                // add description if space allows
                if (excerptAvailH > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setWrapAround(null, 0, 0)
                    measureChildWithMargins(
                        excerptView, widthMeasureSpec, 0, heightMeasureSpec, excerptY
                    )
                } else {
                    val minExcerptH = (excerptView.lineHeight * excerptView.minLines).toFloat()
                    // If the tag's height plus the space left would hold the minimum excerpt, the
                    // tag is dropped for the excerpt. The tag's height is then taken back out of
                    // excerptY, so the excerpt starts in the space freed.
                    if (topicTagView.getVisibility() == VISIBLE && excerptAvailH + tagHeight > minExcerptH) {
                        // couldn't find room for description, remove tag and try again
                        topicTagView.visibility = GONE
                        excerptY -= tagHeight
                        excerptView.setWrapAround(null, 0, 0)
                        measureChildWithMargins(
                            excerptView, widthMeasureSpec, 0, heightMeasureSpec, excerptY
                        )
                    } else {
                        excerptView.visibility = GONE
                    }
                }
            }
        }
    }

    fun setCanFullBleed(canFullBleed: Boolean) {
        this.canFullBleed = canFullBleed
    }

    /**
     * Only action id 0 is wired, to both the flip button when it is visible and the small
     * attribution's matching action view. Any other id is ignored.
     */
    override fun setActionClickListener(actionId: Int, listener: OnClickListener) {
        if (actionId == 0) {
            itemActionBar.getFlipButtonIfVisible(actionId)?.setOnClickListener(listener)
            smallAttributionView.findActionView(actionId)?.setOnClickListener(listener)
        }
    }

    /**
     * The video is paused or resumed only while it is shown and autoplay is allowed. The image
     * view is told the page state whenever it is visible.
     */
    override fun setCarouselPageActive(active: Boolean) {
        if (videoView.visibility == VISIBLE && allowAutoPlay) {
            videoView.setPageActive(active)
            videoView.setAutoPlay(active)
            if (active) {
                videoView.resumePlayback()
            } else {
                videoView.pausePlayback()
            }
        }
        if (imageView.visibility == VISIBLE) {
            imageView.setActive(active)
        }
    }

    /**
     * Read by the next onMeasure that still infers the layout, which may reset it to false when
     * there is not enough room.
     */
    fun setIsGalleryPost(isGalleryPost: Boolean) {
        this.isGalleryPost = isGalleryPost
    }

    fun setMustFullBleed(mustFullBleed: Boolean) {
        this.mustFullBleed = mustFullBleed
    }

    companion object {
        /**
         * The checks run in order: a null item gives NO_IMAGE, a gallery post gives IMAGE_TOP,
         * mustFullBleed gives FULL_BLEED, and a missing image, a small area or a zero image
         * dimension gives NO_IMAGE. The full-bleed, image-top and image-right tests follow, and
         * NO_IMAGE is the fallback. A gallery post gets IMAGE_TOP even without an image.
         */
        fun chooseLayout(
            widthPx: Int,
            availableHeightPx: Int,
            totalHeightPx: Int,
            item: FeedItem?,
            mustFullBleed: Boolean,
            canFullBleed: Boolean,
            isGalleryPost: Boolean
        ): CardLayout {

            // Short circuit if no item
            if (item == null) {
                return CardLayout.NO_IMAGE
            }

            // Computed information.
            val metrics = FlipboardManager.getInstance()
                .resources.displayMetrics
            val density = metrics.density
            // Both dp values are truncated to whole numbers.
            val widthDp = (widthPx / density).toInt()
            val availableHeightDp = (availableHeightPx / density).toInt()
            if (isGalleryPost) {
                return CardLayout.IMAGE_TOP
            }
            if (mustFullBleed) {
                return CardLayout.FULL_BLEED
            }
            val image = item.getAvailableImage() ?: return CardLayout.NO_IMAGE
            // Don't place text on a small card.
            if (widthPx == 0 || availableHeightPx == 0
                || widthDp * availableHeightDp < 210 * 100
            ) {
                // The card is small when width times available height in dp is under 210 x 100.
                // For example, 200 x 120 = 24000 passes, but 200 x 100 = 20000 does not.
                return CardLayout.NO_IMAGE
            }

            val imageWidth = image.original_width
            val imageHeight = image.original_height
            if (imageWidth != 0 && imageHeight != 0) {
                val totalHeightDp = (totalHeightPx / density).toInt()
                // Height of the image when scaled to the card width
                val heightOccupied = imageHeight.toFloat() / imageWidth.toFloat() * widthPx
                // A 1200x800 image on a 600 px wide card occupies 400 px, which is 200 dp at
                // density 2.
                val heightOccupiedDp = heightOccupied / density
                // Compares the image's original pixel width against the card width in dp divided
                // by 1.3. For a 300 dp card, the image must be more than about 230 px wide.
                val stretchForWide = imageWidth > widthDp / 1.3
                // Show the image full-bleed if it fills over 70% of the card height and is wide enough.
                if (canFullBleed && heightOccupiedDp / totalHeightDp > 0.7 &&
                    stretchForWide && (!image.isGraphic() || item.getInlineH264VideoItem() != null)
                ) {
                    // A graphic image qualifies only when the item also has an inline H264 video.
                    return CardLayout.FULL_BLEED
                }
                // Show the image on top, if it's wider than it is tall AND there's enough room for
                // the title.
                val remainingText = ((availableHeightPx - heightOccupied)
                        / density).toInt()
                val titleLineEstimate = item.getStrippedTitle()?.let { title ->
                    (if (title.length > 3) 40 else 0) + (if (title.length > 30) 40 else 0)
                } ?: 0
                // remainingText is the dp height left under the scaled image. The title needs 0,
                // 40 or 80 dp, depending on whether it is longer than 3 and longer than 30
                // characters. For example, 800 px available minus a 400 px image at density 2
                // leaves 200 dp, which passes for a landscape image that is wide enough.
                if (remainingText > titleLineEstimate && imageWidth > imageHeight && stretchForWide) {
                    return CardLayout.IMAGE_TOP
                }

                // Show the image on the side if the card is tall enough and the image
                // would take more than half of the card width at full height.
                if (availableHeightDp >= 180 &&
                    availableHeightDp * (imageWidth.toFloat() / imageHeight.toFloat()) / widthDp > 0.5f
                ) {
                    // For example, 200 dp of available height with a 4:3 image gives a width of
                    // about 267 dp. On a 300 dp card that ratio is 0.89, which is over 0.5.
                    return CardLayout.IMAGE_RIGHT
                }
                return CardLayout.NO_IMAGE
            }
            return CardLayout.NO_IMAGE
        }
    }
}

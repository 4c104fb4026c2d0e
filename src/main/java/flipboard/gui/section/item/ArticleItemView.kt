/*
 * Shows one feed article as a tablet card: title, excerpt, image, image credit, attribution row,
 * and flip and overflow buttons, all inflated from one layout into this custom group. bind copies
 * an item's text, images and text direction into the children and wires up the buttons. It must
 * run before the first measure, because onMeasure reads the item through the lateinit feedItem.
 * onMeasure then picks an ImageLayout from the content size, the image's original dimensions,
 * mustFullBleed and oneUp, and sets margins, colors and button styles for that case before
 * measuring the children. onLayout reads the same imageLayout field to place the children, so the
 * two passes must stay in step for every case.
 */
package flipboard.gui.section.item

import actions.getActivity
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.common.getThemeValue
import app.common.setTextOrHide
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.lazyColor
import flipboard.gui.lazyDimen
import flipboard.gui.setMarginsRelative
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.AttributionTextBuilder
import flipboard.gui.section.FeedItemMenu
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.BitmapUtil
import kotlin.math.max
import resources.R

/**
 * MarginViewGroup that displays an article item with a title, attribution, excerpt, image, flip and overflow buttons.
 */
class ArticleItemView(context: Context) : MarginViewGroup(context), ItemView {
    /**
     * Arrangement chosen on each onMeasure pass and reused by the following onLayout. A case
     * without a branch in both when blocks would be neither measured nor placed. The two
     * FULL_BLEED cases are used only when mustFullBleed is set; the others come from the size
     * tests in onMeasure.
     */
    private enum class ImageLayout {
        NO_IMAGE,
        FULL_BLEED,
        FULL_BLEED_ONE_UP,
        IMAGE_TOP, // Image displayed at the top on its own.
        IMAGE_RIGHT,
        IMAGE_RIGHT_FULL_HEIGHT, // Image at the right, same height as article.
    }

    /** Item content. */
    private val excerptTextView: FLStaticTextView by bindView(R.id.item_article_excerpt_text_view)
    private val imageView: FLMediaViewGroup by bindView(R.id.item_article_image_view)
    private val imageAttributionTextView: TextView by bindView(R.id.item_article_image_attribution_text_view)
    private val titleTextView: TextView by bindView(R.id.item_article_title_text_view)

    private val buttonsContainerView: ViewGroup by bindView(R.id.item_article_buttons_container_view)
    private val flipButton: FLChameleonImageView by bindView(R.id.item_article_flip_button)
    private val overflowButton: FLChameleonImageView by bindView(R.id.item_article_overflow_button)

    private val attributionView: AttributionTablet by bindView(R.id.item_article_tablet_attribution)
    /**
     * Set only by bind, and only when both currentSection and item are non-null. getItem and
     * onMeasure read it, so reading it before such a bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem

    /**
     * Consulted only when mustFullBleed is true, where it picks FULL_BLEED_ONE_UP over FULL_BLEED;
     * written through setOneUp.
     */
    private var oneUp = false
    /**
     * Read by onMeasure and returned by isFullBleed. When it is true, the content area is
     * non-empty and the item has an image with positive original width and height, the card uses a
     * full bleed layout and skips the size tests.
     */
    var mustFullBleed = false

    init {
        // Inflating into this group first makes the layout's children exist here, so the id-bound
        // properties above find them.
        LayoutInflater.from(context).inflate(R.layout.item_article_view, this)
        val padding = resources.getDimensionPixelSize(R.dimen.tablet_padding)
        // onMeasure subtracts this padding to get the content box, and onLayout uses it as the
        // content edges.
        setPadding(padding, padding, padding, padding)
        // Lets children draw into the padding; the full bleed cases place the image from (0,0)
        // across the whole width, over the padding.
        clipToPadding = false
    }

    /**
     * Spacing used for child margins, for the image/text split ((maxContainerWidth - gap) / 2) and
     * for the exclusion width in onMeasure.
     */
    private val gap by lazyDimen(R.dimen.item_article_gap)

    /**
     * Resolved once at construction from the theme attribute; used for the title in every case
     * except FULL_BLEED, which switches to titleColorInverted.
     */
    private val titleColor = getThemeValue(context, R.attr.item_article_title_color)
    private val titleColorInverted by lazyColor(R.color.item_article_title_color_inverted)

    /**
     * Written only in onMeasure; until the first measure it stays NO_IMAGE.
     */
    private var imageLayout = ImageLayout.NO_IMAGE

    override fun getView(): ArticleItemView = this

    fun setOneUp(oneUp: Boolean) {
        this.oneUp = oneUp
    }

    override fun setActionClickListener(buttonId: Int, onClickListener: OnClickListener) {
        val view = getButtonView(buttonId)
        view?.setOnClickListener(onClickListener)
    }

    /**
     * Only id 0 maps to a view, the flip button. Any other id yields null, so
     * setActionClickListener ignores it.
     */
    fun getButtonView(buttonId: Int): View? {
        // Button id 0 is the flip button.
        return if (buttonId == 0) {
            flipButton
        } else null
    }

    fun hasButton(buttonId: Int): Boolean {
        return false
    }

    override fun getItem() = feedItem

    /**
     * Does nothing when currentSection or item is null, leaving earlier content and feedItem as
     * they were. Otherwise the visibility of the excerpt, image, image credit and flip button is
     * recomputed on every call.
     */
    override fun bind(section: Section?, currentSection: Section?, item: FeedItem?) {
        if (currentSection == null || item == null) return
        feedItem = item
        val itemLanguage = item.language
        // The same direction is applied to the group and both text views, so text and START/END
        // placement follow the item's language.
        val dir = BitmapUtil.getLayoutDirection(itemLanguage)
        layoutDirection = dir
        titleTextView.layoutDirection = dir
        excerptTextView.layoutDirection = dir

        titleTextView.setTextOrHide(item.strippedTitle)

        // Falls back to the primary item's plain text when there is no stripped excerpt. If both
        // are null or blank, the excerpt is hidden, attribution included.
        val strippedText = item.strippedExcerptText ?: item.primaryItem.plainText
        if (strippedText.isNullOrBlank()) {
            excerptTextView.visibility = View.GONE
        } else {
            val attribution = AttributionTextBuilder.buildAttribution(currentSection, item)
            // A non-blank attribution is prefixed with a bullet separator; for example,
            // attribution "A" and text "B" give "A • B".
            val formattedText = if (attribution.isNullOrBlank()) strippedText else "$attribution \u2022 $strippedText"
            excerptTextView.setTextWithLanguage(formattedText, itemLanguage)
            excerptTextView.visibility = View.VISIBLE
        }

        val image = item.availableImage
        if (image != null) {
            // Up to 4 croppable images are requested, and if none come back the single available
            // image is shown instead. Clicks and long clicks on the images are forwarded to this
            // view through the listeners defined at the bottom.
            val croppableImages = item.getCroppableImages(4)
            imageView.setImages(if (croppableImages.isEmpty()) listOf(image) else croppableImages, onClickListener, onLongClickListener)
            imageView.visibility = View.VISIBLE
            // The credit is upper-cased, and a null credit hides the view through setTextOrHide.
            imageAttributionTextView.setTextOrHide(item.imageAttribution?.toUpperCase())
        } else {
            imageView.visibility = View.GONE
            imageAttributionTextView.visibility = View.GONE
        }

        attributionView.bind(currentSection, item)
        flipButton.visibility = if (item.canShareLink) View.VISIBLE else View.GONE
        // The lambda captures this bind's item and section, and each bind replaces the listener
        // with one for the new item.
        overflowButton.setOnClickListener {
            FeedItemMenu.showOverflowMenuWithDefaults(getActivity(), overflowButton, item, currentSection, isTablet = true)
        }
    }

    /**
     * Mirrors mustFullBleed rather than the imageLayout chosen in onMeasure.
     */
    override fun isFullBleed(): Boolean {
        return mustFullBleed
    }

    /**
     * Positions children for the imageLayout picked in the last onMeasure, using the sizes
     * measured there. Coordinates are relative to this view: padLeft and padRight bound the
     * content horizontally, and padBottom is the bottom content edge. Each layoutTop result is
     * added to a running y, so views stacked this way follow one another.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val padLeft = paddingLeft
        var currentY = paddingTop
        val padRight = right - left - paddingRight
        val padBottom = bottom - top - paddingBottom
        when (imageLayout) {
            // Title (START) and buttons (END) share the first row, which advances y by the taller
            // of the two; attribution and excerpt stack below.
            ImageLayout.NO_IMAGE -> {
                // Layout text, no image.
                val yDelta = max(
                        layoutTop(titleTextView, currentY, padLeft, padRight, Gravity.START),
                        layoutTop(buttonsContainerView, currentY, padLeft, padRight, Gravity.END)
                )
                currentY += yDelta
                currentY += layoutTop(attributionView, currentY, padLeft, padRight, Gravity.CENTER_HORIZONTAL)
                layoutTop(excerptTextView, currentY, padLeft, padRight, Gravity.CENTER_HORIZONTAL)
            }
            ImageLayout.FULL_BLEED -> {
                // Layout image at its measured size from the top left corner.
                val imageHeight = imageView.measuredHeight
                // Placed at (0,0) without padding, so the image takes the top edge at the full
                // width it was measured with.
                imageView.layout(0, 0, imageView.measuredWidth, imageHeight)

                var currentYBottom = imageHeight
                // Attribution and buttons share a row resting on the image's bottom edge, and the
                // title sits directly above that row, so all three are drawn over the image. If
                // the image is 400 tall and the row takes 60, currentYBottom becomes 340 and the
                // title ends there.
                val deltaYBottom = max(
                        layoutAboveBottom(attributionView, currentYBottom, padLeft, padRight, Gravity.START),
                        layoutAboveBottom(buttonsContainerView, currentYBottom, padLeft, padRight, Gravity.END)
                )
                currentYBottom -= deltaYBottom

                layoutAboveBottom(titleTextView, currentYBottom, padLeft, padRight, Gravity.START)

                // Image attribution goes under the image.
                var currentYTop = imageHeight
                val deltaYTop = layoutTop(imageAttributionTextView, currentYTop, padLeft, padRight, Gravity.END)
                currentYTop += deltaYTop

                // Below the image, the credit goes first at END, then the excerpt starts where the
                // credit ended.
                currentY = currentYTop
                layoutTop(excerptTextView, currentY, padLeft, padRight, Gravity.CENTER_HORIZONTAL)
            }
            ImageLayout.FULL_BLEED_ONE_UP -> {
                // Layout image from the top left corner with the buttons above its bottom edge.
                val imageHeight = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageHeight)
                var currentYBottom = imageHeight
                // Only the buttons sit over the image, above its bottom edge; the title and
                // attribution go below the image at START.
                layoutAboveBottom(buttonsContainerView, currentYBottom, padLeft, padRight, Gravity.END)

                // Layout title and attribution under image
                currentY = imageHeight + layoutTop(titleTextView, imageHeight, padLeft, padRight, Gravity.START)
                currentY += layoutTop(attributionView, currentY, padLeft, padRight, Gravity.START)

                var currentYTop = imageHeight
                val deltaYTop = layoutTop(imageAttributionTextView, currentYTop, padLeft, padRight, Gravity.END)
                currentYTop += deltaYTop

                currentY = currentYTop
                layoutTop(excerptTextView, currentY, padLeft, padRight, Gravity.END)
            }
            // Vertical stack: image, its credit, the title and buttons row, attribution, then
            // excerpt.
            ImageLayout.IMAGE_TOP -> {
                // Layout image on top.
                currentY += layoutTop(imageView, currentY, padLeft, padRight, Gravity.CENTER_HORIZONTAL)
                // Display attribution under image.
                currentY += layoutTop(imageAttributionTextView, currentY, padLeft, padRight, Gravity.END)

                // Layout text below image.
                val yDelta = max(
                        layoutTop(titleTextView, currentY, padLeft, padRight, Gravity.START),
                        layoutTop(buttonsContainerView, currentY, padLeft, padRight, Gravity.END)
                )
                currentY += yDelta
                currentY += layoutTop(attributionView, currentY, padLeft, padRight, Gravity.CENTER_HORIZONTAL)

                // Paragraph text under text and image, may overflow off bottom of view.
                layoutTop(excerptTextView, currentY, padLeft, padRight, Gravity.CENTER_HORIZONTAL)
            }
            ImageLayout.IMAGE_RIGHT -> {
                // Layout header text first.
                val yDelta = max(
                        layoutTop(titleTextView, currentY, padLeft, padRight, Gravity.START),
                        layoutTop(buttonsContainerView, currentY, padLeft, padRight, Gravity.END)
                )
                currentY += yDelta
                currentY += layoutTop(attributionView, currentY, padLeft, padRight, Gravity.CENTER_HORIZONTAL)

                // layout excerpt text and image (at right) on same vertical axis.
                layoutTop(excerptTextView, currentY, padLeft, padRight, Gravity.CENTER_HORIZONTAL)
                // Excerpt and image share the same top y. The excerpt spans the whole content
                // width and relies on the exclusion area set in onMeasure to keep its text out of
                // the image's corner; the credit goes under the image.
                currentY += layoutTop(imageView, currentY, padLeft, padRight, Gravity.END)
                layoutTop(imageAttributionTextView, currentY, padLeft, padRight, Gravity.END)
            }
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                // The text column stacks from the top in its own counter. Image and buttons both
                // start at the original top y at END, so the buttons sit over the image, and the
                // credit is pinned to the bottom content edge rather than under the image.
                var currentYFromTop = currentY
                // Layout text header first with image on right.
                currentYFromTop += layoutTop(titleTextView, currentYFromTop, padLeft, padRight, Gravity.START)
                currentYFromTop += layoutTop(attributionView, currentYFromTop, padLeft, padRight, Gravity.START)
                currentYFromTop += layoutTop(excerptTextView, currentYFromTop, padLeft, padRight, Gravity.START)

                layoutTop(imageView, currentY, padLeft, padRight, Gravity.END)
                layoutAboveBottom(imageAttributionTextView, padBottom, padLeft, padRight, Gravity.END)

                layoutTop(buttonsContainerView, currentY, padLeft, padRight, Gravity.END)
            }
        }
    }

    /**
     * Sizes are read from the specs without checking their modes. The title size is set first
     * because it changes the title's measured height. Each case below then measures the children
     * in an order where later children are given the width or height already used by earlier ones.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        val maxContainerWidth = width - paddingLeft - paddingRight
        val maxContainerHeight = height - paddingTop - paddingBottom

        // Select a lower title text size for smaller card sizes.
        val scaledDensity = resources.displayMetrics.density
        // Pixel sizes are converted to dp for the thresholds below.
        val containerWidth = maxContainerWidth / scaledDensity
        val containerHeight = maxContainerHeight / scaledDensity
        val titleTextLength = titleTextView.text.length
        // Small applies when the box is under 300 dp wide, under 271 dp tall, or the title is over
        // 100 characters. Huge needs more than 500 dp width, more than 271 dp height and fewer
        // than 60 characters. Example: 320x400 dp with an 80-character title is medium. A box
        // exactly 271 dp tall is neither small by height nor huge.
        val titleSize =
                if (containerWidth < 300 || containerHeight < 271 || titleTextLength > 100) {
                    R.dimen.item_article_title_small_text_size
                } else if (containerWidth > 500 && containerHeight > 271 && titleTextLength < 60) {
                    R.dimen.item_article_title_huge_text_size
                } else {
                    R.dimen.item_article_title_medium_text_size
                }
        // Applied in pixels, since getDimensionPixelSize has already converted the dimen.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(titleSize).toFloat())

        // getItem reads the lateinit feedItem, so a measure before a successful bind throws.
        val image = getItem().availableImage

        imageLayout =
                if (maxContainerWidth > 0 && maxContainerHeight > 0 && image != null && image.original_width > 0 && image.original_height > 0) {
                    if (mustFullBleed) {
                        // A full image is requested.
                        if (oneUp) ImageLayout.FULL_BLEED_ONE_UP else ImageLayout.FULL_BLEED
                    } else {
                        val imageWidth = image.original_width
                        val imageHeight = image.original_height

                        // Image is considered narrow if its aspect ratio is less than half the container's
                        val containerAspectRatio = maxContainerWidth / maxContainerHeight.toFloat()
                        val imageAspectRatio = imageWidth / imageHeight.toFloat()

                        // Example: content 600x400 px (ratio 1.5) and image 300x900 (ratio 0.33)
                        // give 4.5, which is above 2, so the image is narrow.
                        val isNarrow = containerAspectRatio / imageAspectRatio > 2
                        // Height left after scaling the image to the full content width. At
                        // density 2, content 600x800 px with a 1200x600 image gives 800 -
                        // 600*600/1200 = 500 px, which is 250 dp.
                        val leftoverHeight = maxContainerHeight - maxContainerWidth * imageHeight / imageWidth.toFloat()
                        val leftoverHeightDp = leftoverHeight / scaledDensity

                        // In that example, 250 dp is above 240, the image is wider than tall, and
                        // 1200 exceeds 600/3, so IMAGE_TOP is chosen before the narrow test. The
                        // narrow example above has negative leftover height and becomes
                        // IMAGE_RIGHT_FULL_HEIGHT.
                        if (leftoverHeightDp > 240 && imageWidth > imageHeight && imageWidth > maxContainerWidth / 3.0f) {
                            // Lots of leftover height and a wide image: image goes at top.
                            ImageLayout.IMAGE_TOP
                        } else if (isNarrow) {
                            // Photo is used with same height as section title/blurb.
                            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT
                        } else {
                            ImageLayout.IMAGE_RIGHT
                        }
                    }
                } else {
                    ImageLayout.NO_IMAGE
                }

        // reset margins
        getMarginParams(titleTextView)!!.setMargins(0, 0, 0, 0)
        // Only the title, excerpt and buttons are zeroed, so margins from a previous case don't
        // carry over; each branch below sets just the margins its case needs.
        getMarginParams(excerptTextView)!!.setMargins(0, 0, 0, 0)
        getMarginParams(buttonsContainerView)!!.setMargins(0, 0, 0, 0)

        when (imageLayout) {
            ImageLayout.NO_IMAGE -> {
                // Text only, no image.

                attributionView.setInverted(false)

                // The first flag is false in NO_IMAGE, IMAGE_TOP and IMAGE_RIGHT, and true in the
                // three cases whose buttons are drawn over the image.
                BitmapUtil.setImageOrHide(flipButton, false, false)
                BitmapUtil.setImageOrHide(overflowButton, false, false)

                titleTextView.setTextColor(titleColor)

                getMarginParams(buttonsContainerView).setMarginsRelative(gap, 0, 0, 0)

                // Buttons are measured first so the title can be given the width left after them
                // and their gap margin.
                measureView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                measureChildWithMargins(titleTextView, widthMeasureSpec, measuredWidthWithMargins(buttonsContainerView), heightMeasureSpec, 0)

                measureView(attributionView, widthMeasureSpec, heightMeasureSpec)

                var height = max(measuredHeightWithMargins(buttonsContainerView), measuredHeightWithMargins(titleTextView))
                height += measuredHeightWithMargins(attributionView)

                // The excerpt is told the height already taken by the title row and attribution.
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, height)
            }
            ImageLayout.FULL_BLEED -> {
                // The overlay foreground is set in every case that draws controls over the image
                // and cleared to null in IMAGE_TOP and IMAGE_RIGHT, because the same image view is
                // reused across cases.
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.item_article_image_overlay))

                attributionView.setInverted(true)
                BitmapUtil.setImageOrHide(flipButton, true, false)
                BitmapUtil.setImageOrHide(overflowButton, true, false)

                titleTextView.setTextColor(titleColorInverted)

                getMarginParams(excerptTextView)!!.topMargin = gap

                getMarginParams(buttonsContainerView).setMarginsRelative(gap, 0, 0, gap)

                // Image uses the full view width.
                measureChildView(imageView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height * 4 / 5, MeasureSpec.AT_MOST))

                measureView(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)

                var currentHeight = measuredHeightWithMargins(imageView) + measuredHeightWithMargins(imageAttributionTextView)

                // The excerpt gets exactly the content width. Image height, credit height and
                // paddingBottom count as already used, leaving it the space under them.
                measureChildWithMargins2(
                        excerptTextView, MeasureSpec.makeMeasureSpec(maxContainerWidth, MeasureSpec.EXACTLY), 0,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST), currentHeight + paddingBottom
                )

                measureView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // Attribution shares its row with the buttons, so it gets the width left after
                // them.
                measureChildWithMargins(attributionView, widthMeasureSpec, measuredWidthWithMargins(buttonsContainerView), heightMeasureSpec, 0)

                measureView(titleTextView, widthMeasureSpec, heightMeasureSpec)
            }
            ImageLayout.FULL_BLEED_ONE_UP -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.item_article_image_overlay))

                attributionView.setInverted(false)
                BitmapUtil.setImageOrHide(flipButton, true, false)
                BitmapUtil.setImageOrHide(overflowButton, true, false)

                titleTextView.setTextColor(titleColor)

                getMarginParams(titleTextView)!!.topMargin = gap
                getMarginParams(excerptTextView)!!.topMargin = gap

                getMarginParams(buttonsContainerView)!!.bottomMargin = gap

                measureView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // Half the content width less the gap; for example, (600 - 20) / 2 = 290 px.
                // Attribution, title, credit and excerpt all use it.
                val halfWidthSpec = MeasureSpec.makeMeasureSpec((maxContainerWidth - gap) / 2, MeasureSpec.EXACTLY)

                measureChildView(attributionView, halfWidthSpec, heightMeasureSpec)
                var currentHeight = 0 + measuredHeightWithMargins(attributionView)
                // The title is measured below the attribution, using the height the attribution
                // took.
                measureChildWithMargins2(titleTextView, halfWidthSpec, 0, heightMeasureSpec, currentHeight)
                currentHeight += measuredHeightWithMargins(titleTextView)

                // Image uses the full view width.
                measureChildWithMargins2(
                        imageView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0, heightMeasureSpec, currentHeight
                )

                // Height left under the measured image, less bottom padding, caps the credit and
                // excerpt.
                val halfHeightSpec = MeasureSpec.makeMeasureSpec(height - measuredHeightWithMargins(imageView) - paddingBottom, MeasureSpec.AT_MOST)

                measureChildView(imageAttributionTextView, halfWidthSpec, halfHeightSpec)
                measureChildWithMargins2(excerptTextView, halfWidthSpec, 0, halfHeightSpec, measuredHeightWithMargins(imageAttributionTextView))
            }
            ImageLayout.IMAGE_TOP -> {
                imageView.setMediaViewGroupForeground(null)

                attributionView.setInverted(false)
                BitmapUtil.setImageOrHide(flipButton, false, false)
                BitmapUtil.setImageOrHide(overflowButton, false, false)

                titleTextView.setTextColor(titleColor)

                getMarginParams(titleTextView)!!.topMargin = gap

                getMarginParams(buttonsContainerView).setMarginsRelative(gap, gap, 0, 0)

                // The image fills the content width and takes at most 3/5 of the content height.
                measureChildView(imageView, MeasureSpec.makeMeasureSpec(maxContainerWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(maxContainerHeight * 3 / 5, MeasureSpec.AT_MOST))

                measureView(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)

                var currentHeight = measuredHeightWithMargins(imageView) + measuredHeightWithMargins(imageAttributionTextView)

                measureChildWithMargins(attributionView, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
                currentHeight += measuredHeightWithMargins(attributionView)

                measureView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // The title gets the width left after the buttons, below the height used by the
                // image, credit and attribution.
                measureChildWithMargins(titleTextView, widthMeasureSpec, measuredWidthWithMargins(buttonsContainerView), heightMeasureSpec, currentHeight)
                currentHeight += max(measuredHeightWithMargins(buttonsContainerView), measuredHeightWithMargins(titleTextView))

                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
            }
            ImageLayout.IMAGE_RIGHT -> {
                imageView.setMediaViewGroupForeground(null)

                attributionView.setInverted(false)
                BitmapUtil.setImageOrHide(flipButton, false, false)
                BitmapUtil.setImageOrHide(overflowButton, false, false)

                titleTextView.setTextColor(titleColor)

                getMarginParams(buttonsContainerView).setMarginsRelative(gap, 0, 0, 0)

                measureView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureView(attributionView, widthMeasureSpec, heightMeasureSpec)

                // Tracks the height used by the attribution and the title row; the image box
                // starts there.
                var yStart = measuredHeightWithMargins(attributionView)
                measureChildWithMargins(titleTextView, widthMeasureSpec, measuredWidthWithMargins(buttonsContainerView), heightMeasureSpec, yStart)
                yStart += max(measuredHeightWithMargins(buttonsContainerView), measuredHeightWithMargins(titleTextView))

                // The box is half the content width less the gap, and all the height under yStart;
                // it is then shrunk along one axis to match aspectRatio(). Example: content
                // 600x500, gap 20 and yStart 100 give a 290x400 box (ratio 0.725). Ratio 1.5 keeps
                // width 290 and sets height 290/1.5 = 193. Ratio 0.25 sets width 400*0.25 = 100.
                var imageWidth = (maxContainerWidth - gap) / 2
                var imageHeight = maxContainerHeight - yStart

                // Non-null here because IMAGE_RIGHT is chosen only when image != null.
                val aspectRatio = image!!.aspectRatio()

                if (aspectRatio >= imageWidth / imageHeight.toFloat()) {
                    imageHeight = (imageWidth / aspectRatio).toInt()
                } else {
                    imageWidth = (imageHeight * aspectRatio).toInt()
                    // Images narrower than 120 px are hidden with their credit until the next
                    // bind, which resets their visibility.
                    if (imageWidth < 120) { // Hide tiny images
                        imageView.visibility = View.GONE
                        imageAttributionTextView.visibility = View.GONE
                    }
                }
                measureChildView(imageView, MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY))

                val measuredImageWidth = measuredWidthWithMargins(imageView)

                // Image attribution is located under image
                var yImageStart = yStart
                yImageStart += measuredHeightWithMargins(imageView)

                // The credit starts under the image and is capped at the image's measured width.
                measureChildWithMargins2(
                        imageAttributionTextView, MeasureSpec.makeMeasureSpec(measuredImageWidth, MeasureSpec.AT_MOST), 0,
                        MeasureSpec.makeMeasureSpec(maxContainerHeight, MeasureSpec.AT_MOST), yImageStart
                )

                // The excerpt is given a top-right exclusion area. The values passed are the
                // content width left of the image and gap, and the stacked height of the image and
                // its credit, so the excerpt can still use the full width below that region.
                excerptTextView.setExclusionArea(
                        FLStaticTextView.Anchor.TOP_RIGHT, maxContainerWidth - (gap + measuredImageWidth),
                        measuredHeightWithMargins(imageView) + measuredHeightWithMargins(imageAttributionTextView)
                )
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, yStart)
            }
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.item_article_image_overlay))

                attributionView.setInverted(false)
                BitmapUtil.setImageOrHide(flipButton, true, false)
                BitmapUtil.setImageOrHide(overflowButton, true, false)

                titleTextView.setTextColor(titleColor)

                getMarginParams(buttonsContainerView).setMarginsRelative(0, gap, gap, 0)

                measureView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // Caps width at half the content width less the gap, e.g. 290 px for 600 wide with
                // gap 20.
                val topSpec = MeasureSpec.makeMeasureSpec((maxContainerWidth - gap) / 2, MeasureSpec.AT_MOST)
                val fullSpec = MeasureSpec.makeMeasureSpec(maxContainerHeight, MeasureSpec.AT_MOST)
                // The credit is measured first so its height can be reserved under the image. Once
                // the image's real width is known, the credit is measured again, no wider than the
                // image.
                measureChildView(imageAttributionTextView, topSpec, fullSpec)
                measureChildWithMargins2(imageView, topSpec, 0, fullSpec, measuredHeightWithMargins(imageAttributionTextView))

                var startWidth = measuredWidthWithMargins(imageView)
                measureChildView(imageAttributionTextView, MeasureSpec.makeMeasureSpec(startWidth, MeasureSpec.AT_MOST), fullSpec)

                // startWidth becomes the width used by the image side, so attribution, title and
                // excerpt fill the rest. Example: a 250 px image plus a 20 px gap leaves the text
                // the content width minus 270.
                startWidth += gap // Allow for space between image and text
                measureChildWithMargins(attributionView, widthMeasureSpec, startWidth, heightMeasureSpec, 0)

                var startHeight = measuredHeightWithMargins(attributionView)

                measureChildWithMargins(titleTextView, widthMeasureSpec, startWidth, heightMeasureSpec, startHeight)
                startHeight += measuredHeightWithMargins(titleTextView)

                measureChildWithMargins(excerptTextView, widthMeasureSpec, startWidth, heightMeasureSpec, startHeight)
            }
        }
        // Reports the raw spec sizes, whatever the measure modes were.
        setMeasuredDimension(width, height)
    }

    /**
     * Forwards image clicks to this view's own click handling. Both listeners are set at
     * construction, before any bind passes them to imageView.setImages.
     */
    private val onClickListener = OnClickListener { performClick() }

    private val onLongClickListener = OnLongClickListener { performLongClick() }

    /**
     * Returns the child's own params object, so margins set through it change the child directly
     * and apply from the next measure.
     */
    private fun getMarginParams(view: View): MarginLayoutParams {
        return view.layoutParams as MarginLayoutParams
    }
}

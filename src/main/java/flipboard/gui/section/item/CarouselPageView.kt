/*
 * Shows one page of a carousel: a full-page image when the bound item is a single, non-multipage
 * image, with positioned image and text overlays stacked above it. Callers set the page index and
 * layout bounds through setIndex and setLayoutBounds before bind, because bind and setOverlays
 * read index, topOffset and availableHeight to pick overlays and size them. bind loads the image,
 * then passes the item's overlay customizations to setOverlays, which adds one child view per
 * matching overlay and records image overlays in mediaViews. setCarouselPageActive later forwards
 * the page's active state to those recorded views, and taps on overlays with a click-out URL go
 * through onOverlayClick.
 */
package flipboard.gui.section.item

import actions.getActivity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.ads.ImageSizeCheck
import app.common.ViewUtils
import app.common.getColorCompat
import resources.R.color as ColorRes
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.CarouselItemView
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.service.AdManager3
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.util.ImageLoader

class CarouselPageView(context: Context) : FrameLayout(context), ItemView, CarouselItemView {
    private lateinit var section: Section
    private lateinit var feedItem: FeedItem
    /**
     * Vertical space reserved above the page; it is subtracted from availableHeight when scaling
     * overlay insets and added to the margin of a top-aligned overlay whose margin falls short of
     * it.
     */
    private var topOffset = 0
    /**
     * Compared against each overlay's targetMultipageIndex; it stays -1 until setIndex is called,
     * so before then only overlays targeting -1 match.
     */
    private var index = -1
    /**
     * Height the page may use; it defaults to the screen height until setLayoutBounds replaces it.
     */
    private var availableHeight = ViewUtils.screenHeight()

    /**
     * Extra dp added to every overlay margin on all four sides, on top of the overlay's own inset.
     */
    private val edgePadding = 12
    
    /** Overlay font sizes are scaled down by this factor */
    private val overlayTextScale = 0.9
    /**
     * Image overlays added by the current bind, kept so setCarouselPageActive can reach them; text
     * overlays are not recorded.
     */
    private var mediaViews: List<FLMediaView> = emptyList()

    init {
        // Background starts transparent.
        setBackground(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Only stores the values; call it before bind, since the image sizing and overlay margins read
     * them during bind and nothing recomputes them afterwards.
     */
    fun setLayoutBounds(topOffset: Int, availableHeight: Int) {
        this.topOffset = topOffset
        this.availableHeight = availableHeight
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    /**
     * If the item carries a flint ad, the click is handed to AdManager3 and logged with the item's
     * click value and tracking URLs; otherwise FlipboardUrlHandler gets the first try under the
     * "advertisement" source, and a generic ACTION_VIEW intent opens the URL only when that
     * returns false.
     */
    private fun onOverlayClick(carouselPage: CarouselPageView, url: String, view: View) {
        // Handle if tapped overlay is an advertisement item
        val flintAd = carouselPage.getItem().getFlintAd()
        if (flintAd != null) {
            val activity = carouselPage.getActivity()
            AdManager3.handleAdClick(activity, carouselPage.section, flintAd, url)
            AdManager3.logAdClick(carouselPage.getItem().clickValue, carouselPage.getItem().clickTrackingUrls, flintAd, false)
        } else {
            if (!FlipboardUrlHandler.handleUrl(carouselPage.context, Uri.parse(url), "advertisement", null)) {
                carouselPage.context.startActivity(Intent("android.intent.action.VIEW").setData(Uri.parse(url)))
            }
        }
    }

    /**
     * Adds a child view for each overlay whose target equals this page's index, in list order, so
     * later overlays draw above earlier ones; an overlay with an image becomes an FLMediaView even
     * if it also has text, and one with neither gets no view.
     */
    private fun setOverlays(overlayCustomizations: List<OverlayCustomizations>) {
        for (overlay in overlayCustomizations) {
            if (overlay.targetMultipageIndex == index) {
                var overlayView: View? = null
                if (overlay.image != null) {
                    // Render image overlay
                    val imageOverlay = FLMediaView(context)
                    overlayView = imageOverlay
                    // noCrop images use CENTER_INSIDE, so they are never scaled up; others use
                    // FIT_CENTER and also ask the loader to fit-center.
                    if (overlay.image.noCrop()) {
                        imageOverlay.scaleType = ImageView.ScaleType.CENTER_INSIDE
                        ImageLoader.newBuilder(context).load(overlay.image).into(imageOverlay)
                    } else {
                        imageOverlay.scaleType = ImageView.ScaleType.FIT_CENTER
                        ImageLoader.newBuilder(context).load(overlay.image).fitCenter().into(imageOverlay)
                    }
                    mediaViews = mediaViews + imageOverlay
                } else if (overlay.text != null) {
                    // Render text overlay
                    val textOverlay = FLStaticTextView(context)
                    overlayView = textOverlay
                    textOverlay.text = overlay.text
                    if (overlay.fontWeight != null && overlay.fontType != null) {
                        textOverlay.typeface = FlipboardManager.instance.getTypefaceByWeight(overlay.fontWeight, overlay.fontType)
                    }
                    // lineHeightMultiple is applied as the spacing multiplier with no extra
                    // spacing added.
                    textOverlay.setLineSpacing(0f, overlay.lineHeightMultiple)
                    textOverlay.setTextColor(getColorCompat(context, ColorRes.overlay_text_color))
                    // Example: a fontSize of 20 gives 18, while 15 gives 13.5, which toInt
                    // truncates to 13.
                    val fontSize = (overlay.fontSize * overlayTextScale).toInt()
                    textOverlay.applyTextSize(1, fontSize)
                }
                if (overlayView != null) {
                    // Set click handler and parameters
                    val clickOutURL = overlay.clickOutURL
                    if (clickOutURL != null) {
                        overlayView.setOnClickListener({ view -> onOverlayClick(this, clickOutURL, view) })
                    }
                        // An alignment string other than the three listed leaves that axis's
                        // gravity bits at 0, for the vertical and the horizontal alignment alike.
                        var verticalGravity = 0
                        when (overlay.verticalAlignment) {
                            "top" -> {
                                verticalGravity = Gravity.TOP
                            }
                            "center" -> {
                                verticalGravity = Gravity.CENTER_VERTICAL
                            }
                            "bottom" -> {
                                verticalGravity = Gravity.BOTTOM
                            }
                        }
                        var horizontalGravity = 0
                        when (overlay.horizontalAlignment) {
                            "left" -> {
                                horizontalGravity = Gravity.LEFT
                            }
                            "center" -> {
                                horizontalGravity = Gravity.CENTER_HORIZONTAL
                            }
                            "right" -> {
                                horizontalGravity = Gravity.RIGHT
                            }
                        }
                        val gravity = verticalGravity or horizontalGravity
                        // If we're centered, one of the insets should be ignored, pick the greater one.
                        // If a center exists when we have an image, don't set any insets.
                        var leftInset = overlay.leftInset
                        var rightInset = overlay.rightInset
                        // Example for a centered text overlay: insets of 10 and 30 both become 30,
                        // keeping equal margins; a centered image overlay drops both to 0, leaving
                        // only edgePadding.
                        if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                            if (overlay.image != null) {
                                leftInset = 0f
                                rightInset = 0f
                            } else {
                                if (rightInset > leftInset) {
                                    leftInset = rightInset
                                } else {
                                    rightInset = leftInset
                                }
                            }
                        }

                        // Scale vertical insets by the available height relative to the screen height
                        val height = availableHeight - topOffset
                        // Example: availableHeight 1800, topOffset 200 and a screen height of 2000
                        // give height 1600 and heightScale 0.8, so a topInset of 20 becomes 20 *
                        // 0.8 + 12 = 28 before conversion.
                        val heightScale = height.toFloat() / ViewUtils.screenHeight()
                    
                    addView(overlayView,
                            FrameLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT,
                            gravity
                    ).also {
                        // Horizontal insets are not scaled by heightScale; each is the overlay
                        // inset plus edgePadding, converted from dp.
                        it.leftMargin = ViewUtils.dpToPx(leftInset + edgePadding)
                        it.rightMargin = ViewUtils.dpToPx(rightInset + edgePadding)
                            val topMargin: Int = ViewUtils.dpToPxWithinHeight(overlay.topInset * heightScale + edgePadding, height)
                            // Keeps a top-aligned overlay below the top offset
                            it.topMargin = if (verticalGravity == Gravity.TOP && topMargin < topOffset) topMargin + topOffset else topMargin
                            it.bottomMargin = ViewUtils.dpToPxWithinHeight(overlay.bottomInset * heightScale + edgePadding, height)
                        // A positive max width and max height fix the view size, with the height
                        // converted against availableHeight rather than the inset height; without
                        // them an image overlay is sized from its original dimensions times
                        // ViewUtils.imageScale, and a text overlay stays WRAP_CONTENT.
                        if (overlay.imageMaxWidth > 0 && overlay.imageMaxHeight > 0) {
                                it.width = ViewUtils.dpToPx(overlay.imageMaxWidth)
                                it.height = ViewUtils.dpToPxWithinHeight(overlay.imageMaxHeight, availableHeight)
                        } else if (overlay.image != null) {
                                // If the overlay is an image with no defined max size, use the image original dimensions
                                val scaleToTarget = ViewUtils.imageScale(overlay.image.original_width, overlay.image.original_height)
                                it.width = ViewUtils.scaledDpToPx(overlay.image.original_width * scaleToTarget)
                                it.height = ViewUtils.scaledDpToPxWithinHeight(overlay.image.original_height * scaleToTarget, availableHeight)
                        }
                    })
                }
            }
        }
    }

    /**
     * Stores the item and section for getItem and the ad click path, builds the full-page image
     * only for a single non-multipage image, then lays out overlays; a null overlay list is
     * treated as empty.
     */
    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this@CarouselPageView.feedItem = item
        this@CarouselPageView.section = section
        // Single full-page image
        if (item.isImage && !item.isMultiPage) {
            val image = item.getImage();
            val imageHeight = image?.original_height;
            val imageWidth = image?.original_width;
            // The height limit adds topOffset back onto availableHeight, while the width limit is
            // the full screen width.
            val maxHeight = availableHeight + topOffset
            val maxWidth = ViewUtils.screenWidth();
            val imageView: FLMediaView = FLMediaView(context);
            val imageBuilder = ImageLoader.newBuilder(context)
                    .load(item.image);
                    // The loader runs only when both original dimensions are known.
                    if (imageWidth != null && imageHeight != null) {
                        val aspectRatio = (imageWidth * 1.0f) / imageHeight;
                        val containerAspectRatio = (maxWidth * 1.0f) / maxHeight;
                        // Picks the factor that makes the image fill the container's height when
                        // the image is relatively wider, and its width otherwise. Example: a
                        // 1000x500 image in a 1080x1920 area has ratio 2.0 against 0.5625, so
                        // scale is 1920 / 500 = 3.84.
                        val scale: Float = if (aspectRatio > containerAspectRatio) {
                            maxHeight.toFloat() / imageHeight
                        } else {
                            maxWidth.toFloat() / imageWidth
                        }
                        // When canCropToFill returns false for that scale and 25 dp converted for
                        // the activity, the image is letterboxed with FIT_CENTER and the page
                        // background becomes the first dominant color blended with
                        // image_background_blend, or black if there is none; otherwise the scale
                        // type and the transparent background are left unchanged.
                        if (!ImageSizeCheck.canCropToFill(imageWidth, imageHeight, maxWidth, maxHeight, scale, ViewUtils.dpToPxForActivity(25f, getActivity()))) {
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            imageBuilder.fitCenter();
                            val dominantColors = item.getImage()?.dominantColors
                            // check if there is at least one element
                            if (dominantColors?.isNotEmpty() == true) {
                                var color = dominantColors[0];
                                color = ViewUtils.blendColors(getColorCompat(context, ColorRes.image_background_blend), color);
                                background = ColorDrawable(color);
                            } else {
                                background = ColorDrawable(Color.BLACK);
                            }
                        }
                        imageBuilder.into(imageView);
                    }
            // Added before any overlay and filling the page, so every overlay draws on top of it.
            addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // Reset the overlay media views
        mediaViews = emptyList()
        // Add any available overlays on top of the asset
        val overlays = item.getOverlayCustomizations();
        setOverlays(if (overlays == null) emptyList() else overlays)
    }

    /**
     * Only image overlays receive the state, and only those recorded since the last bind.
     */
    override fun setCarouselPageActive(active: Boolean) {
        // Pass the page's active state on to the overlay media views
        for (view in mediaViews) {
            view.setActive(active)
        }
    }

    /**
     * Call before bind; overlays are chosen by comparing their target index against this value.
     */
    fun setIndex(index: Int) {
        this.index = index
    }

    /**
     * Carousel pages expose no action buttons: listeners are ignored and every option reports
     * disabled.
     */
    override fun setActionClickListener(i: Int, onClickListener: View.OnClickListener) {}
    override fun isOptionEnabled(i: Int): Boolean {
        return false
    }

    override fun getView(): CarouselPageView {
        return this
    }

    override fun isCarouselActive() = false
}

/*
 * Shows an MRAID ad as a feed item, with an optional report button in the bottom-right corner. The
 * ad's fixed-size web content is scaled down to fit the space it is given. bind ignores every call
 * after the first successful one; it connects the MraidView's callbacks to click tracking, metric
 * logging and navigation, then loads the item's script. onMeasure works out the scale and stores
 * scaledWidth and scaledHeight, which onLayout then uses to center the ad. A WebViewAdSession is
 * created on load only for preembedded ads; onStarted starts it, and onDetachedFromWindow finishes
 * it once an impression has been logged.
 */
package flipboard.gui.section.item

import actions.ElapsedTimer
import actions.getActivity
import ads.AdHelper
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import app.common.ViewUtils
import app.common.getColorCompat
import app.common.getThemeValue
import flipboard.activities.FlipboardActivity
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager3
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.BitmapUtil
import flipboard.util.FlipboardNavigator
import kotlin.math.min
import app.ads.WebViewAdSession
import app.resources.R.attr as ColorRes
import app.resources.R.color as ColorRes2
import app.resources.R.dimen as DimenRes
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import resources.R.layout as LayoutRes
import ads.AdImpressionTarget

class AdItemView2(context: Context) : MarginViewGroup(context), ItemView, AdImpressionTarget, ElapsedTimer.TimerListener {
    private var lightBackground = false
    private val itemSpaceOverflow: Int by bindDimen(DimenRes.item_space_overflow)
    private val mraidView by bindView<MraidView>(IdRes.mraid_view)
    /**
     * Read once when the view is built; it decides for the view's whole lifetime whether the
     * report button is added and shown.
     */
    private val placeholderEnabled = AdHelper.isAdReportButtonEnabled()
    private val placeholderImage = ImageView(context)
    /**
     * Set only at the end of a bind with a non-null item, so each view loads at most one ad.
     */
    private var bound = false
    private val elapsedTimer = ElapsedTimer(this)
    /**
     * Assigned in bind; getItem, onStarted and onDetachedFromWindow read it, so they need a
     * successful bind first.
     */
    private lateinit var contentItem: FeedItem
    /**
     * Size of the ad after scaling, written by onMeasure and read by onLayout to center the ad.
     */
    private var scaledWidth = 0
    private var scaledHeight = 0
    private var isOneByOne = false

    /**
     * Callback for when the underlying [MraidView] is fully loaded.
     */
    var onMraidViewLoaded: (() -> Unit)? = null

    /**
     * Created after the MRAID content loads, and only when the ad is preembedded; it stays null
     * otherwise, so every use goes through a safe call.
     */
    private var listener: WebViewAdSession? = null

    init {
        inflate(getContext(), LayoutRes.item_mraid_ad, this)

        // Vertical padding leaves room around the ad; bind clears it again for a 1x1 ad.
        setPadding(0, itemSpaceOverflow, 0, itemSpaceOverflow)

        if (placeholderEnabled) {
            placeholderImage.setImageResource(DrawableRes.ad_report_button)
            placeholderImage.setLayoutParams(MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT))
            val dimensionPixelSize = getResources().getDimensionPixelSize(DimenRes.ad_report_button_padding)
            placeholderImage.setPadding(dimensionPixelSize, dimensionPixelSize, dimensionPixelSize, dimensionPixelSize)
            addView(placeholderImage)
        }
        placeholderImage.setVisibility(if (placeholderEnabled) View.VISIBLE else View.GONE)
    }

    /**
     * Every native-feature callback set up in bind calls this before it opens a browser, dialer,
     * SMS app or video.
     */
    private fun trackClick() {
        val clickValue = contentItem.getClickValue()
        AdManager3.recordAdClick(
            clickValue,
            contentItem.getClickTrackingUrls(),
            contentItem.getFlintAd(),
            contentItem.getDfpNativeCustomTemplateAd(),
            "celtraTag",
            false
        )
    }

    fun destroyMraidView() {
        mraidView.destroy()
    }

    override fun setTopMargin(topMargin: Int): Boolean {
        return false
    }

    /**
     * The visible state is passed to the elapsed timer, and the same flag is returned.
     */
    override fun onVisibilityChanged(viewable: Boolean): Boolean {
        elapsedTimer.setVisible(viewable)
        return viewable
    }

    override fun getItem(): FeedItem = contentItem

    override fun getView(): AdItemView2 {
        return this
    }

    override fun setClickListener(f: Int, listener: View.OnClickListener) {
    }

    override fun hasDivider(): Boolean {
        return false
    }

    /**
     * The session is started on each call, but an impression is logged only while the ad's
     * impressionLogged flag is false.
     */
    override fun onStarted() {
        val ad = contentItem.getFlintAd()
        ad?.let {
            listener?.startSession()
            if (!it.impressionLogged) {
                AdManager3.logImpression(it.getImpressionValue(), AdManager3.AdEvent2.IMPRESSION, it.impression_tracking_urls, false, it, this)
                listener?.recordImpression()
            }
        }
    }

    override fun onStopped(watchTimeMs: Long) {
    }

    override fun bind(mainSection: Section?, section: Section?, item: FeedItem?) {
        // A second bind is ignored, and so is a null item; in both cases the current ad and
        // callbacks are kept.
        if (bound) {
            return
        }
        if (item == null) {
            return
        }

        contentItem = item
        if (lightBackground) {
            setBackgroundColor(context.getThemeValue(ColorRes.background_light))
        }

        contentItem.getSize()?.let {
            // A 1x1 ad fills the whole view without padding.
            isOneByOne = it.getWidth() == 1 && it.getHeight() == 1
            // The ad's declared size is converted with ViewUtils.scaleDimension into the
            // MraidView's layout params. onMeasure reads these back as the unscaled ad size.
            mraidView.layoutParams.also { layoutParams ->
                layoutParams.width = ViewUtils.scaleDimension(it.getWidth(), getActivity())
                layoutParams.height = ViewUtils.scaleDimension(it.getHeight(), getActivity())
            }
        }

        if (isOneByOne) {
            setPadding(0, 0, 0, 0)
        }

        mraidView.setUserAgentFormatter {
            BitmapUtil.formatFlipboardAndroidUserAgent(it)
        }

        // Only phone and SMS features are enabled here.
        mraidView.supportedFeatures = arrayOf(MraidView.Feature.TEL, MraidView.Feature.SMS).toSet()

        mraidView.setMraidNativeFeatureOpenBrowser { url: String ->
            trackClick()
            AdManager3.handleAdClick(getActivity(), section, contentItem.getFlintAd(), url)
        }

        mraidView.setMraidNativeFeatureCallTel {
            trackClick()
            getActivity().startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(it)))
        }

        mraidView.setMraidNativeFeatureSendSms {
            trackClick()
            getActivity().startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(it)))
        }

        mraidView.setMraidNativeFeaturePlayVideo {
            trackClick()
            val feedItem = FeedItem()
            feedItem.setId(it)
            feedItem.setSourceURL(it)
            feedItem.setType("video")
            feedItem.setDateCreated(System.currentTimeMillis())
            FlipboardNavigator.openItemLink(getActivity(), feedItem, "layout")
        }

        // Registered when the ad expands and unregistered when it closes; while it is registered,
        // a back press closes the MRAID view and the listener returns true.
        val backPressListener: FlipboardActivity.BackPressListener = FlipboardActivity.BackPressListener {
            mraidView.close()
            true
        }

        mraidView.setMraidViewLoaded {
            val flintAd = contentItem.getFlintAd()
            if (flintAd?.opensdk_preembedded == true) {
                // The session is created inside runOnMainFunction, which is handed the WebView.
                FlipboardManager.instance.runOnMainFunction {
                    listener =
                            WebViewAdSession.factory.create(mraidView.webView)
                }
            }
            onMraidViewLoaded?.invoke()
        }

        mraidView.setMraidViewExpanded {
            val href = contentItem.getMetricValues()?.tap_to_expand
            AdManager3.logAdMetricDefault(href, contentItem.getFlintAd(), true, false)
            getActivity().registerBackPressListener(backPressListener)
        }

        mraidView.setMraidViewClosed {
            val href = contentItem.getMetricValues()?.collapse
            AdManager3.logAdMetricDefault(href, contentItem.getFlintAd(), true, false)
            getActivity().unregisterBackPressListener(backPressListener)
        }

        // A missing script is loaded as an empty string.
        mraidView.loadContent(
                contentItem.getScript() ?: "",
                contentItem.getFlintAd()?.opensdk_preembedded ?: false
        )

        bound = true
        // The tint uses lightBackground as it stands at bind time; setLightBackground can change
        // it later.
        placeholderImage.setImageTintList(
                ColorStateList.valueOf(
                        context.getColorCompat(
                                if (lightBackground) ColorRes2.icon_on_light else ColorRes2.icon_on_dark
                        )
                )
        )
        placeholderImage.setOnClickListener {
            AdHelper.showReportMenu(getActivity(), section, item, this)
        }
    }

    override fun onDetachedFromWindow() {
        // The session is finished and cleared only if an impression was logged; otherwise it is
        // kept.
        val ad = contentItem.getFlintAd()
        ad?.let {
            if (it.impressionLogged) {
                listener?.finishSession()
                listener = null
            }
        }
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        // Despite its name, this is the bottom edge of the content area in local coordinates: for
        // a height of 400 and a bottom padding of 10 it is 390. The right edge on the next line
        // works the same way.
        val paddingBottom = bottom - top - paddingBottom
        val paddingRight = right - left - paddingRight
        // The scaled ad is centered in the content area: with a content width of 360, no left
        // padding and a scaledWidth of 300, xOffset is 30.
        val xOffset = paddingLeft + (paddingRight - paddingLeft - scaledWidth) / 2
        val yOffset = paddingTop + (paddingBottom - paddingTop - scaledHeight) / 2
        mraidView.layoutTop(yOffset, xOffset, paddingRight, Gravity.START)
        layoutAboveBottom(placeholderImage, paddingBottom, paddingLeft, paddingRight, Gravity.END)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        // A 1x1 ad is stretched to fill the whole size offered, with no scaling.
        if (isOneByOne) {
            scaledWidth = widthSize
            scaledHeight = heightSize

            mraidView.measure(
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
            )
        } else {
            val adjustedAvailableWidth = widthSize - paddingLeft - paddingRight
            val adjustedAvailableHeight = heightSize - paddingTop - paddingBottom
            val adWidth = mraidView.layoutParams.width
            val adHeight = mraidView.layoutParams.height
            // Each factor is the available space divided by the ad's unscaled size in that
            // direction.
            val xScaleFactor = adjustedAvailableWidth / adWidth.toFloat()
            val calcYScaleFactor = adjustedAvailableHeight / adHeight.toFloat()

            // For a wide ad, the width factor is used when the ad scaled by it still fits the
            // height; otherwise the smaller factor wins. Example: a 300x250 ad in a 150x100 space
            // gives 0.5 and 0.4; 250*0.5=125 does not fit in 100, so 0.4 is used.
            val yScaleFactor = if (adWidth > adHeight && adjustedAvailableHeight > adHeight * xScaleFactor) xScaleFactor else min(xScaleFactor, calcYScaleFactor)
            // Never magnify the ad beyond 1:1
            val scaleFactor = min(yScaleFactor, 1f)

            mraidView.scaleX = scaleFactor
            mraidView.scaleY = scaleFactor
            scaledWidth = (adWidth * scaleFactor).toInt()
            scaledHeight = (adHeight * scaleFactor).toInt()

            // The scale is applied around the view's center by default. Shifting by half the
            // difference moves the scaled content back to the top-left: a 300-wide ad at 0.5 scale
            // is 150 wide, so translationX is -75.
            mraidView.translationX = (scaledWidth - adWidth) / 2f
            mraidView.translationY = (scaledHeight - adHeight) / 2f

            // The MraidView is measured at its unscaled size; only its drawing is scaled.
            mraidView.measure(
                    MeasureSpec.makeMeasureSpec(adWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(adHeight, MeasureSpec.EXACTLY)
            )
        }

        // Allow the placeholder image to measure so that we can position it relative to the bottom right corner.
        measureChildView(placeholderImage, widthMeasureSpec, heightMeasureSpec)

        // The view always takes the full size it is offered, whatever the ad's size.
        setMeasuredDimension(widthSize, heightSize)
    }

    /**
     * Updates the button tint at once. The background color is applied only in bind, so calling
     * this after bind changes only the tint.
     */
    fun setLightBackground(lightBackground: Boolean) {
        placeholderImage.setImageTintList(
                ColorStateList.valueOf(
                        context.getColorCompat(
                                if (lightBackground) ColorRes2.icon_on_light else ColorRes2.icon_on_dark
                        )
                )
        )
        this.lightBackground = lightBackground
    }
}

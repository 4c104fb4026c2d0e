/*
 * Hosts a Google Ad Manager banner inside a feed item, centred in the view, with an optional
 * report icon in the bottom-end corner. The caller must assign publisherAdView before binding,
 * measuring or changing visibility, because all of them read it. bindItem sizes and adds the ad
 * view once. onMeasure sizes the ad from its fixed size, or from the offered space when the item
 * is full bleed, and onLayout centres it. Visibility changes pause or resume the ad and drive an
 * ElapsedTimer, whose start callback logs an impression and whose stop callback logs a viewed-time
 * metric.
 */
package flipboard.gui.section.item

import actions.ElapsedTimer
import ads.AdHelper
import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import app.common.ViewUtils
import app.common.getColorCompat
import app.common.isDarkTheme
import flipboard.activities.FlipboardActivity
import flipboard.gui.MarginViewGroup
import flipboard.model.FeedItem
import flipboard.service.AdManager3
import flipboard.service.FlipboardManager
import flipboard.service.Section
import ads.AdImpressionTarget
import app.resources.R.color as ColorRes2
import app.resources.R.dimen as DimenRes
import app.resources.R.drawable as DrawableRes

class BannerAdView(context: Context) : MarginViewGroup(context), ItemView, AdImpressionTarget, ElapsedTimer.TimerListener {
    /**
     * The setter swaps the report icon's image, and if the flag is true when the view attaches,
     * onAttachedToWindow hides the whole view.
     */
    var flipping: Boolean = false
        set(value) {
            flipIcon.setImageResource(if (value) {
                DrawableRes.ic_ad_report_flipping
            } else {
                DrawableRes.ic_ad_report
            })
            field = value
        }
    /**
     * Set from the item in bindItem; when true, onMeasure uses the offered space and resizes the
     * ad, and supportsFullBleed reports it.
     */
    var fullBleed: Boolean = false
    /**
     * Read once at construction; the icon is only configured and added as a child when this is
     * true.
     */
    private val flipEnabled = AdHelper.isAdReportButtonEnabled()
    private val flipIcon = ImageView(context)
    private val elapsedTimer = ElapsedTimer(this)
    /**
     * Guards bindItem so publisherAdView is added only once; adding a view that already has a
     * parent throws.
     */
    private var bound = false
    var fromBriefing = false

    lateinit var publisherAdView: AdManagerAdView

    /**
     * Last ad size in pixels, kept so that setAdSizes is only called when the computed size
     * actually changes.
     */
    private var measuredWidth =  0
    private var measuredHeight = 0

    init {
        val iconPadding = resources.getDimensionPixelSize(DimenRes.ad_report_icon_padding)
        // The icon tint follows the theme of the current activity
        val iconColor = if (FlipboardManager.getInstance().currentActivity?.isDarkTheme() == true) ColorRes2.icon_tint_dark else ColorRes2.icon_tint_light
        if (flipEnabled) {
            flipIcon.setImageResource(DrawableRes.ic_ad_report)
            flipIcon.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            flipIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
            flipIcon.imageTintList = ColorStateList.valueOf(flipIcon.context.getColorCompat(iconColor))
            addView(flipIcon)
        }
    }

    /**
     * Becoming visible also undoes the GONE set in onAttachedToWindow for a flipping ad; the flag
     * is returned unchanged.
     */
    override fun onVisibilityChanged(visible: Boolean): Boolean {
        elapsedTimer.setVisible(visible)
        if (visible) {
            visibility = View.VISIBLE
            publisherAdView.resume()
        } else {
            publisherAdView.pause()
        }
        return visible
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView() = this


    override fun setActionClickListener(actionId: Int, listener: View.OnClickListener) {}

    override fun setContentTopPadding(topPadding: Int) = false

    override fun onStopped(elapsedMillis: Long) {
        // Nothing is logged when the item carries no viewed metric value.
        feedItem.adMetricValues?.viewed?.let {
            AdManager3.logAdLoadMetric(it, elapsedMillis, null, null, isFromBriefing)
        }
    }

    var isFromBriefing: Boolean
        get() = fromBriefing
        /**
         * Renamed because fromBriefing already generates a JVM setter named setFromBriefing, and
         * this property's setter would clash with it.
         */
        @JvmName("assignFromBriefing") set(value){
            fromBriefing = value
        }

    override fun onStarted() {
        feedItem.flintAd?.let {
            AdManager3.logImpression(it.impressionValue, AdManager3.AdEvent2.IMPRESSION, it.impression_tracking_urls, isFromBriefing, it, null)
        }
    }

    private lateinit var feedItem: FeedItem

    override fun bindItem(referringSection: Section?, section: Section?, item: FeedItem?) {
        if (bound) {
            return
        }
        // A null item returns before bound is set, so a later call can still bind a real item.
        item ?: return


        feedItem = item
        fullBleed = item.isMraidFullBleed()

        val adViewPadding = resources.getDimensionPixelSize(DimenRes.banner_ad_vertical_margin)
        // The height is the ad size converted from dp, e.g. 250 dp at density 2 gives 500 px, with
        // equal vertical margins above and below.
        val layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewUtils.dpToPx(publisherAdView.adSize.height, context))
        layoutParams.setMargins(layoutParams.leftMargin, adViewPadding, layoutParams.rightMargin, adViewPadding)
        publisherAdView.layoutParams = layoutParams
        addView(publisherAdView)


        // The report menu only opens when the parent's context is a FlipboardActivity, which is
        // the same condition used to show the icon.
        flipIcon.setOnClickListener { view ->
            ((parent as? View)?.context as? FlipboardActivity)?.let {
                AdHelper.showReportMenu(it, section, item, this)
            }
        }

        bound = true

    }

    override fun supportsFullBleed() = fullBleed

    override fun onAttachedToWindow() {
        if (flipping) {
            visibility = View.GONE
        }
        flipIcon.visibility = if (flipEnabled && (parent as? View)?.context as? FlipboardActivity != null) View.VISIBLE else View.GONE
        super.onAttachedToWindow()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val contentRight = r - l - paddingRight
        val contentBottom = b - t - paddingBottom
        val adWidth = getMeasuredWidthWithMargins(publisherAdView)
        val adHeight = getMeasuredHeightWithMargins(publisherAdView)
        // Offset that centres the ad in the content box, e.g. 400 px of content and a 320 px ad
        // leave 40 px on each side.
        val horizontalPadding = (contentRight - paddingLeft - adWidth) / 2

        val verticalOffset = (contentBottom - paddingTop - adHeight) / 2
        layoutTop(publisherAdView, paddingTop + verticalOffset, right = contentRight, gravity = Gravity.START, left = paddingLeft + horizontalPadding);
        // The icon sits on the content bottom, pushed to the end edge.
        layoutAboveBottom(flipIcon, bottom = contentBottom, left = paddingLeft, right = contentRight, gravity = Gravity.END)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Fixed ads use their own dp size, e.g. 320x50 dp at density 3 gives 960x150 px;
        // full-bleed ads take the size the parent offers.
        val width = if (fullBleed) MeasureSpec.getSize(widthMeasureSpec) else ViewUtils.dpToPx(publisherAdView.adSize.width, context)
        val height = if (fullBleed) MeasureSpec.getSize(heightMeasureSpec) else ViewUtils.dpToPx(publisherAdView.adSize.height, context)
        if (width != measuredWidth || height != measuredHeight) {
            measuredWidth = width
            measuredHeight = height
            if (fullBleed) {
                // The new pixel size is converted back to dp, because AdSize takes dp.
                publisherAdView.setAdSizes(AdSize(ViewUtils.pxToDp(measuredWidth, context), ViewUtils.pxToDp(measuredHeight, context)))
            }
        }
        publisherAdView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY))
        // In an unspecified height, such as a scrolling parent, the view wraps the ad plus
        // padding; otherwise it takes the offered height.
        val measuredHeightWithPadding = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            val adHeight = getMeasuredHeightWithMargins(publisherAdView)
            paddingTop + adHeight + paddingBottom
        } else MeasureSpec.getSize(heightMeasureSpec)
        measureChildView(flipIcon, widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measuredHeightWithPadding)
    }

    /**
     * Releases the ad; the owner calls this when the view is discarded, and the ad view is not
     * usable afterwards.
     */
    fun destroyAd() {
        publisherAdView.destroy()
    }
}

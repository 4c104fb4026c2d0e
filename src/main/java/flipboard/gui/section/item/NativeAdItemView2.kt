/*
 * Presents a native ad feed item through a NativeAdItemView, which the alternate layout wraps in a
 * Google NativeAdView, and exposes the outer one of the two as its view. bindItem wires up click
 * handling, viewability sessions that follow page visibility, an impression log when the content
 * view's session begins, and open measurement for custom-template ads. The viewability tracker is
 * rebuilt after each session finishes, so a page that is shown again starts a fresh session.
 */
package flipboard.gui.section.item

import actions.CrashLogger
import actions.getActivity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.model.FeedItem
import flipboard.service.AdManager3
import flipboard.service.Section
import app.resources.R.dimen as DimenRes
import app.ads.ViewabilityTracker

class NativeAdItemView2(private val context: Context, isAlternateLayout: Boolean) : ItemView {
    private val horizontalPadding = context.resources.getDimensionPixelSize(DimenRes.item_padding)
    private val bottomPadding = context.resources.getDimensionPixelSize(DimenRes.item_padding_bottom)

    /**
     * Last visibility reported by onPageOffsetChanged; only a change from this value starts or
     * finishes a session.
     */
    private var pageVisible = false
    private var viewabilityTracker: ViewabilityTracker? = null
    private lateinit var adItem: FeedItem

    private val contentView = NativeAdItemView.create(context, isAdItem = true)
    private val nativeAdView: NativeAdView?
    private val rootView: ViewGroup

    /**
     * A tracker is only created when the ad has vendor verification scripts; otherwise the current
     * value is left as it is.
     */
    private fun setupViewabilityTracking() {
        adItem.flintAd?.vendor_verification_scripts?.let {
            viewabilityTracker = ViewabilityTracker.create(contentView, context, it, false)
        }
    }

    override fun setContentTopPadding(topPadding: Int) = false

    override fun setActionClickListener(actionId: Int, listener: View.OnClickListener) {}

    override fun supportsFullBleed() = false

    init {
        contentView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Padding goes on the content view in the standard layout and on the wrapper in the
        // alternate layout, so it is never applied twice.
        if (!isAlternateLayout) {
            contentView.setPadding(horizontalPadding, horizontalPadding, horizontalPadding, bottomPadding)
        }

        nativeAdView =
                if (isAlternateLayout)
                    contentView.wrapInNativeAdView().apply {
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        setPadding(horizontalPadding, horizontalPadding, horizontalPadding, bottomPadding)
                        // The wrapper stays hidden until the content view's session begins.
                        visibility = View.GONE
                    }
                else null

        rootView = if (nativeAdView != null) nativeAdView else contentView
    }

    override fun bindItem(referringSection: Section?, section: Section?, item: FeedItem?) {
        if (item == null) {
            return
        }

        adItem = item
        // Without refersTo the item is still stored for getItem, but nothing else is bound.
        val refersTo = item.refersTo ?: return
        nativeAdView?.setNativeAd(adItem.dfpUnifiedNativeAd)

        contentView.bindAd(adItem, section)

        // The listener is explicitly cleared in this case, so a reused view does not keep a click
        // handler from an earlier item.
        if (nativeAdView != null || refersTo.isDfpCustomTemplateAd) {
            contentView.setOnClickListener(null)
        } else {
            contentView.setOnClickListener { view ->
                AdManager3.handleAdClick(contentView.getActivity(), section, refersTo.flintAd, refersTo.sourceURL)
                AdManager3.logAdClick(refersTo.clickValue, refersTo.clickTrackingUrls, refersTo.flintAd, false)
            }
        }

        // Hidden to visible starts a session and records an impression; visible to hidden finishes
        // the session and builds a new tracker. A repeated true or false does nothing.
        contentView.onPageOffsetChanged = { visible ->
            if (viewabilityTracker != null) {
                if (!pageVisible && visible) {
                    viewabilityTracker?.apply {
                        startSession()
                        recordImpression()
                    }
                } else if (pageVisible && !visible) {
                    viewabilityTracker?.apply {
                        finishSession()
                    }
                    setupViewabilityTracking()
                }
            }
            pageVisible = visible
        }
        // The impression is logged here only for custom-template ads that also carry a flint ad.
        contentView.onSessionBegun = {
            nativeAdView?.visibility = View.VISIBLE
            adItem.flintAd?.let { flintAd ->
                if (adItem.dfpNativeCustomTemplateAd != null) {
                    AdManager3.logImpression(flintAd.impressionValue, AdManager3.AdEvent2.IMPRESSION, flintAd.impression_tracking_urls, false, flintAd, contentView)
                }
            }
        }

        // Cleared so that a tracker from a previously bound item is not reused; "facebook" and
        // "native_adx" subtypes get no tracker.
        viewabilityTracker = null
        if (adItem.flintAd?.sub_type != "facebook" && adItem.flintAd?.sub_type != "native_adx") {
            setupViewabilityTracking()
        }

        adItem.dfpNativeCustomTemplateAd?.customFormatId?.let {
            // Open measurement is not started for this custom format
            if (it == "11863818") return
            // A failure to start open measurement is not rethrown; it is logged with each asset
            // name and its text, e.g. "headline : X-body : Y - <format id>".
            try {
                adItem.dfpNativeCustomTemplateAd?.let {
                    it.displayOpenMeasurement?.apply {
                        setView(rootView)
                        start()
                    }
                }
            } catch (e: Exception) {
                adItem.dfpNativeCustomTemplateAd?.let { ad ->
                    val params = ad.availableAssetNames.joinToString("-") { "$it : ${ad.getText(it)}" }
                    CrashLogger.logException(e, "$params - ${ad.customFormatId}")
                }
            }
        }
    }

    override fun getItem(): FeedItem = adItem

    override fun getView() = rootView
}

/*
 * Shows one feed ad as an MRAID web view, scaling the ad to fit the row and tracking how long it
 * is seen. setAd must run first: it stores the item, sizes the ad view and wires its click,
 * expand, close and load callbacks before loading the script. Visibility changes go to an
 * ElapsedTimer, which calls onStarted and onStopped to open and close a measurement session and
 * log impressions and viewed time. onMeasure computes the scaled ad size that onLayout then uses
 * to place the ad.
 */
package flipboard.gui

import actions.ElapsedTimer
import actions.getActivity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import app.common.ViewUtils
import app.ads.WebViewAdSession
import ads.AdImpressionTarget
import app.resources.R.dimen as DimenRes
import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager2
import flipboard.service.AdManager3
import flipboard.service.FlipboardManager
import flipboard.util.BitmapUtil
import flipboard.util.FlipboardNavigator


class FeedAdView(context: Context, private val maxSize: Int?) : MarginViewGroup(context), AdImpressionTarget, ElapsedTimer.TimerListener {
	private lateinit var contentItem: FeedItem
	/**
	 * Scaled ad size computed in onMeasure and read by onLayout; these shadow the View getters of
	 * the same name.
	 */
	private var measuredWidth: Int = 0
	private var measuredHeight: Int = 0
	/**
	 * Set only at the end of a successful setAd, so a null item leaves the view open to a later
	 * setAd call.
	 */
	private var adInitialized: Boolean = false
	var onMraidViewLoaded: (() -> Unit)? = null
	internal lateinit var adManager: AdManager2

	private val mraidView by ViewBindings.bindView<MraidView>(this, IdRes.mraid_view)

	/**
	 * Created once the ad reports it has loaded, and set back to null in onStopped, so later
	 * visible periods pass null unless a load happens again.
	 */
	private var trackingCallback: WebViewAdSession? = null
	/**
	 * True only for a 1x1 ad, which fills the full measure spec instead of being scaled.
	 */
	private var exactSize = false
	private val visibilityHelper = ElapsedTimer(this)

	init {
		inflate(context, ResourceIdsK.mraid_ad_view, this)

		setLayoutParams(ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
		val verticalContentPaddingPadding = resources.getDimensionPixelSize(DimenRes.content_padding_vertical)
		val horizontalContentPaddingPadding = resources.getDimensionPixelSize(DimenRes.content_padding_horizontal)
		setPadding(horizontalContentPaddingPadding, verticalContentPaddingPadding,
				horizontalContentPaddingPadding, verticalContentPaddingPadding)
	}

	/**
	 * Shared by every native MRAID action below, so each opened link, call, SMS or video counts as
	 * a click.
	 */
	private fun trackClick() {
		AdManager3.recordAdClick(
				contentItem.getClickValue(), contentItem.clickTrackingUrls, contentItem.getFlintAd(),
				contentItem.getDfpNativeCustomTemplateAd(),
				"celtraTag", true)
	}

	/**
	 * Returning visible passes the flag through unchanged after forwarding it to the timer.
	 */
	override fun onVisibilityChanged(visible: Boolean): Boolean {
		visibilityHelper.setVisible(visible)
		return visible
	}

	/**
	 * Called by the timer when the ad leaves view; duration is logged as the viewed metric before
	 * the session ends.
	 */
	override fun onStopped(duration: Long) {
		if (!::contentItem.isInitialized) return
		if (contentItem.adMetricValues != null && contentItem.adMetricValues!!.viewed != null) {
			AdManager3.logAdLoadMetric(contentItem.adMetricValues!!.viewed!!, duration, null, null, true)
		}
		if (trackingCallback != null) {
			trackingCallback!!.finishSession()
		}
		trackingCallback = null
	}

	/**
	 * Starts the session before the impression call so the same session object goes with the
	 * impression.
	 */
	override fun onStarted() {
		if (!::contentItem.isInitialized) return

		if (trackingCallback != null) {
			trackingCallback!!.startSession()
		}
		val flintAd = contentItem.getFlintAd()
		if (flintAd != null) {
			adManager.trackImpression(flintAd, flintAd.impression_tracking_urls,
					AdManager3.AdEvent2.IMPRESSION,
					trackingCallback,
					this
			)
		}
	}


	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		val paddingLeft = paddingLeft
		val paddingTop = paddingTop
		val viewHeight = bottom - top - paddingBottom
		val viewWidth = right - left - paddingRight
		val offsetX = paddingLeft + (viewWidth - paddingLeft - measuredWidth) / 2
		val offsetY = paddingTop + (viewHeight - paddingTop - measuredHeight) / 2
		// The ad is placed at the vertical centre of the padded area; the horizontal offset also
		// centres it when the ad is narrower.
		MarginViewGroup.layoutStart(mraidView, offsetY, offsetX, viewWidth, Gravity.START)
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		var heightMeasureSpec = heightMeasureSpec
		// maxSize caps the height only for scaled ads; 1x1 ads keep the parent's spec.
		if (maxSize != null && !exactSize) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.AT_MOST)
		}
		val widthSize = MeasureSpec.getSize(widthMeasureSpec)
		val heightSize = MeasureSpec.getSize(heightMeasureSpec)
		if (exactSize) {
			measuredWidth = widthSize
			measuredHeight = heightSize
			mraidView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY))
		} else {
			val partialWidth = widthSize - paddingLeft - paddingRight
			val partialHeight = heightSize - paddingTop - paddingBottom
			val adWidth = mraidView.layoutParams.width
			val adHeight = mraidView.layoutParams.height
			val widthRatio = partialWidth / adWidth.toFloat()
			var heightRatio: Float
			// Width decides the scale when height is unbounded or a wide ad fits the height once
			// scaled to full width. Example: 1000 px free width and 460 px free height with a
			// 640x100 ad gives 1.5625, and 156.25 fits in 460.
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || adWidth > adHeight && partialHeight > adHeight * widthRatio) {
				heightRatio = widthRatio
			} else {
				heightRatio = partialHeight / adHeight.toFloat()
			}
			// The ad is shrunk but never enlarged; with 320 px free width the 640x100 ad gets 0.5
			// and is shown at 320x50.
			val ratio = Math.min(heightRatio, 1f)
			mraidView.setScaleX(ratio)
			mraidView.setScaleY(ratio)
			measuredWidth = (adWidth * ratio).toInt()
			measuredHeight = (adHeight * ratio).toInt()
			// With the default centre pivot, a scaled 640 px view is shifted by (320 - 640) / 2 =
			// -160 so its visible part starts at the left edge.
			mraidView.setTranslationX((measuredWidth - adWidth).toFloat() / 2)
			mraidView.setTranslationY((measuredHeight - adHeight).toFloat() / 2)
			// The child is measured at its unscaled size; the scale only changes how it is drawn.
			mraidView.measure(MeasureSpec.makeMeasureSpec(adWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(adHeight, MeasureSpec.EXACTLY))
			// Height wraps the scaled ad plus padding while the width takes the whole spec.
			setMeasuredDimension(widthSize, measuredHeight + paddingTop + paddingBottom)
			return
		}
		setMeasuredDimension(widthSize, heightSize)
	}

	fun setAd(item: FeedItem?) {
		if (adInitialized) return
		// A null item leaves contentItem unset, and the timer callbacks read contentItem, so they
		// do nothing until it is set.
		if (item == null) {
			return
		}
		contentItem = item
		if (item.size != null) {
			// a 1x1 ad takes the full measured size without padding
			exactSize = item.size!!.width == 1 && item.size!!.height == 1
			val layoutParams = mraidView.layoutParams
			// Item size is in dp and becomes pixel layout params, which onMeasure reads as the
			// ad's natural size.
			layoutParams.width = ViewUtils.dpToPx(item.size!!.width, this.getActivity())
			layoutParams.height = ViewUtils.dpToPx(item.size!!.height, this.getActivity())
		}
		if (exactSize) {
			setPadding(0, 0, 0, 0)
		}

		mraidView.userAgentFormatter = BitmapUtil::formatFlipboardAndroidUserAgent

		mraidView.supportedFeatures = listOf(MraidView.Feature.TEL, MraidView.Feature.SMS)

		mraidView.mraidNativeFeatureOpenBrowser = { url ->
			trackClick()
			AdManager3.handleAdClick(getActivity(), null, contentItem.getFlintAd(), url)
		}
		mraidView.mraidNativeFeatureCallTel = { url ->
			trackClick()
			val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
			getActivity().startActivity(intent)
		}

		mraidView.mraidNativeFeatureSendSms = { url ->
			trackClick()
			val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
			getActivity().startActivity(intent)
		}

		mraidView.mraidNativeFeaturePlayVideo = { url ->
			trackClick()

			val item = FeedItem()
			item.id = url
			item.sourceURL = url
			item.type = "video"
			item.dateCreated = System.currentTimeMillis()

			FlipboardNavigator.openItemLink(getActivity(), item, "layout")

		}

		// Registered while the ad is expanded so Back collapses it and the press counts as
		// handled.
		val backPressListener:FlipboardActivity.BackPressListener = object : FlipboardActivity.BackPressListener {
			override fun onPressBack(): Boolean {
				return closeMraidView()
			}
		}

		mraidView.mraidViewLoaded = {
			contentItem.flintAd?.let {
				if (it.opensdk_preembedded) {
					// The session wraps the ad's web view and is created on the main thread.
					FlipboardManager.instance.runOnMainFunction {
						trackingCallback = WebViewAdSession.factory.create(mraidView.webView)
					}
				}
			}

			if (onMraidViewLoaded !== null) {

				onMraidViewLoaded!!()
			}
		}
		// Expand and close each log their metric and add or remove the back listener, keeping it
		// registered only while expanded.
		mraidView.mraidViewExpanded = {
			AdManager3.logAdMetricDefault(contentItem.metricValues?.tap_to_expand, contentItem.flintAd, true, true)
			getActivity().registerBackPressListener(backPressListener)
		}
		mraidView.mraidViewClosed = {
			AdManager3.logAdMetricDefault(contentItem.metricValues?.collapse, contentItem.flintAd, true, true)
			getActivity().unregisterBackPressListener(backPressListener)
		}


		mraidView.loadContent(
				contentItem.script ?: "",
				contentItem.flintAd?.opensdk_preembedded ?: false
		)
		adInitialized = true;
	}

	fun destroy() {
		mraidView.destroy()
	}


	private fun closeMraidView(): Boolean {
		mraidView.close()
		return true
	}

}

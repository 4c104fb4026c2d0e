package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import resources.R.layout as LayoutRes

/**
 * The content of a native ad: the ad layout inflated into a frame, showing the ad's headline and
 * image. It says when the ad session begins (the first time the ad is seen after a bind) and
 * whenever its page comes into or goes out of view.
 */
class NativeAdItemView private constructor(context: Context, layoutId: Int, private val customTracking: Boolean, private val fixedWidth: Int?) :
    FrameLayout(context) {

    /** Called once per bound ad, when it is first seen. */
    var onSessionBegun: (() -> Unit)? = null

    /** Called with true when the ad's page comes into view and false when it leaves. */
    var onPageOffsetChanged: ((Boolean) -> Unit)? = null

    private val imageView = FLMediaView(context)
    private val headlineView = TextView(context)
    private var sessionBegun = false
    private var visibleToUser = false

    init {
        val content = LayoutInflater.from(context).inflate(layoutId, this, false)
        addView(content)
        val holder = content as? LinearLayout ?: LinearLayout(context).also {
            it.orientation = LinearLayout.VERTICAL
            addView(it)
        }
        holder.addView(imageView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        holder.addView(headlineView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** Shows the ad that [adItem] refers to (or the item itself when it refers to none). */
    fun bindAd(adItem: FeedItem, section: Section?) {
        val ad = adItem.refersTo ?: adItem
        headlineView.text = ad.title
        val image = ad.availableImage
        imageView.visibility = if (image != null) View.VISIBLE else View.GONE
        if (image != null) {
            ImageLoader.newBuilder(context).load(image).into(imageView)
        }
        sessionBegun = false
        if (visibleToUser) beginSession()
    }

    /** The holder of the view the ad is shown in: its native ad container once wrapped, else this view. */
    val viewHolder: flipboard.gui.AdViewHolder<View>
        get() = object : flipboard.gui.AdViewHolder<View> {
            override val view: View = parent as? NativeAdView ?: this@NativeAdItemView
        }

    /** Puts this view into a native ad container, which then stands for it in the page. */
    fun wrapInNativeAdView(): NativeAdView = NativeAdView(context).also {
        it.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSpec = fixedWidth?.let { MeasureSpec.makeMeasureSpec(it, MeasureSpec.EXACTLY) } ?: widthMeasureSpec
        super.onMeasure(widthSpec, heightMeasureSpec)
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (isVisible == visibleToUser) return
        visibleToUser = isVisible
        onPageOffsetChanged?.invoke(isVisible)
        if (isVisible) beginSession()
    }

    private fun beginSession() {
        if (!sessionBegun) {
            sessionBegun = true
            onSessionBegun?.invoke()
        }
    }

    companion object {
        /**
         * Makes the view with [layoutId]; [customTracking] says the caller reports impressions
         * itself, and [width] fixes the width the ad is laid out in.
         */
        @JvmStatic
        fun create(context: Context, layoutId: Int = LayoutRes.native_video_ad_item, customTracking: Boolean = false,
                   width: Int? = null, isAdItem: Boolean = false): NativeAdItemView =
            NativeAdItemView(context, layoutId, customTracking || isAdItem, width)
    }
}

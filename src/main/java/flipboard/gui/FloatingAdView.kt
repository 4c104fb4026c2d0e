package flipboard.gui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import app.resources.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.item.VideoAdItemView
import flipboard.model.Ad
import flipboard.service.AdManager2
import flipboard.service.Section

/**
 * A video (VAST) ad that floats over the feed at its ad position: the ad's video item in the given
 * container layout. With autoplay the video starts as soon as it is bound.
 */
internal class FloatingAdView(activity: FlipboardActivity, @LayoutRes layoutId: Int) : FrameLayout(activity), AdViewHolder<FloatingAdView> {
    private val container: ViewGroup = LayoutInflater.from(activity).inflate(layoutId, this, false) as ViewGroup

    override val view: FloatingAdView
        get() = this

    init {
        addView(container)
    }

    fun bind(adManager: AdManager2, section: Section, ad: Ad, autoPlay: Boolean) {
        container.removeAllViews()
        val adItemView = LayoutInflater.from(context).inflate(R.layout.video_ad_item_view, container, false) as VideoAdItemView
        adItemView.bind(null, section, ad.item)
        container.addView(adItemView)
        adItemView.setActive(autoPlay)
    }
}

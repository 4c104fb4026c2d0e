package flipboard.gui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import app.resources.R
import flipboard.gui.section.item.VideoAdItemView
import flipboard.model.Ad
import flipboard.service.AdManager2
import flipboard.service.Section

/**
 * Holds one video ad view for a feed row: the row keeps its video view across rebinds of the same
 * ad, and a new ad replaces it.
 */
internal class PersistentVideoAdView(context: Context, @LayoutRes layoutId: Int) : FrameLayout(context) {
    private val container: ViewGroup = LayoutInflater.from(context).inflate(layoutId, this, false) as ViewGroup
    private var boundAd: Ad? = null

    init {
        addView(container)
    }

    fun bindAd(adManager: AdManager2, section: Section, ad: Ad) {
        if (boundAd === ad) return
        boundAd = ad
        container.removeAllViews()
        val adItemView = LayoutInflater.from(context).inflate(R.layout.video_ad_item_view, container, false) as VideoAdItemView
        adItemView.bind(null, section, ad.item)
        container.addView(adItemView)
    }
}

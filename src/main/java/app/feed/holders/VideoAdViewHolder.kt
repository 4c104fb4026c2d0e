/*
 * Holds a persistent video ad view; on bind it passes the ad from the item's ad slot, the ad
 * manager and the section to that view. The factory builds the view from the parent's context.
 */
package app.feed.holders

import android.view.ViewGroup
import app.resources.R
import flipboard.gui.PersistentVideoAdView
import flipboard.service.AdManager2
import flipboard.service.Section

internal class VideoAdViewHolder(private val videoAdView: PersistentVideoAdView, private val adManager: AdManager2, section: Section) : PackageViewHolder(videoAdView) {
    override fun bindItem(packageItem: FeedPackageItem, section: Section) {
        // This cast throws if the item is not an AdItem.
        val ad = (packageItem as AdItem).adHolder.ad
        videoAdView.bindAd(adManager, section, ad)
    }

    companion object VideoAdViewHolderFactory {
        fun create(parent: ViewGroup, adManager: AdManager2, section: Section): VideoAdViewHolder {
            val videoAdView = PersistentVideoAdView(parent.context, R.layout.persistent_video_ad)

            return VideoAdViewHolder(videoAdView, adManager, section)
        }
    }
}

/*
 * Shows an ad item's own view in a feed package cell: create builds a themed FrameLayout, full
 * height for web views and wrap-content otherwise, and bindItem moves the ad view from any earlier
 * parent into it.
 */
package app.feed.holders

import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.gui.FeedAdView
import flipboard.service.AdManager2
import flipboard.service.Section
import app.common.getThemeValue
import app.resources.R

internal class AdPackageView(containerView: ViewGroup, private val adManager: AdManager2) : PackageViewHolder(containerView) {

    private val container = containerView

    override fun bindItem(packageItem: FeedPackageItem, section: Section) {
        // The cast is unchecked, so any item bound here must be a MraidAdItem or it throws.
        val view = (packageItem as MraidAdItem).adHolder.adView
        if (view is FeedAdView) {
            view.adManager = adManager
        }
        (view.parent as? ViewGroup)?.removeView(view)
        container.removeAllViews()
        container.addView(view)
    }

    companion object {
        fun create(parent: ViewGroup, adManager: AdManager2, isWebView: Boolean = false): AdPackageView {
            val context = parent.context
            val container = FrameLayout(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (isWebView) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT)
                setBackgroundColor(getThemeValue(context, R.attr.background_light))
            }
            return AdPackageView(container, adManager)
        }
    }
}

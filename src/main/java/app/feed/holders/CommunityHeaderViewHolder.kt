/*
 * Binds a community section's header: background image, title, author-description subtitle and a
 * metric bar. On each bind, the section's sidebar groups are filtered on a computation thread.
 * Only magazine-usage groups with a sidebar render hint and a non-null item list are kept. The
 * first kept group that has metrics is then shown on the main thread. Tapping the contributors
 * metric while signed out opens the layout action; other metric taps do nothing here.
 */
package app.feed.holders

import actions.SectionActionHandler
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.common.getColorCompat
import app.common.observeOnComputation
import app.common.observeOnMainThread
import app.common.setTextOrHide
import app.resources.R.color as ColorRes2
import app.resources.R.id as IdRes
import app.resources.R.layout as LayoutRes
import observers.ObserverAdapter
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class CommunityHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) :
    PackageViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.headerCommunity, parent, false)),
    ActivePageRecyclerViewWrapper.ActivePage {

    private val backgroundImage: FLMediaView = itemView.findViewById(IdRes.communityBackgroundImage)
    private val titleView: TextView = itemView.findViewById(IdRes.headerCommunityTitle)
    private val subtitleView: TextView = itemView.findViewById(IdRes.headerCommunitySubtitle)
    private val metricBar: MetricBar = itemView.findViewById(IdRes.headerCommunityMetricBar)

    init {
        // Selected and unselected states use the same color, so selection is not shown by text
        // color.
        metricBar.setSelectedTextColor(itemView.context.getColorCompat(ColorRes2.metricBarText))
        metricBar.setUnselectedTextColor(itemView.context.getColorCompat(ColorRes2.metricBarText))
        metricBar.setOnMetricClickListener { metricType ->
            if (!FlipboardManager.instance.user.isSignedIn && metricType == "contributors") {
                actionHandler.openLayout()
            }
        }
    }

    override fun bindItem(packageItem: FeedPackageItem, section: Section) {
        val imageUrl = section.imageUrl
        if (imageUrl != null) {
            ImageLoader.newBuilder(itemView.context)
                .load(imageUrl)
                .into(backgroundImage)
        } else {
            // Clearing keeps a recycled holder from showing the previous section's image.
            backgroundImage.clear()
        }

        titleView.text = section.displayTitle

        subtitleView.setTextOrHide(section.meta.authorDescription)

        // Filtering runs off the main thread, and only the metric binding, which touches views,
        // runs on it.
        section.sidebarGroupsObservable
            .observeOnComputation()
            .map(::filterSidebarGroups)
            .observeOnMainThread()
            .doOnNext(::bindMetrics)
            .subscribe(ObserverAdapter())
    }

    private fun filterSidebarGroups(sidebarGroups: List<SidebarGroup>): List<SidebarGroup> {
        return sidebarGroups.filter { group ->
            group.isMagazineUsageType
                    && group.renderHints.any { it.type == "sidebar" }
                    && group.items != null
        }
    }

    private fun bindMetrics(sidebarGroups: List<SidebarGroup>) {
        // If no group has metrics, the bar keeps whatever metrics it was given last.
        val group = sidebarGroups.firstOrNull { !it.metrics.isNullOrEmpty() } ?: return
        metricBar.setMetrics(group.metrics) { false }
    }
}

/*
 * Fills a feed row with a topic-discovery list for a section. The inflated root view is itself the
 * FollowDiscoveryListView, so no child lookup is needed. Binding takes the topics' franchise from
 * the package item.
 */
package app.feed.holders

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import app.resources.R
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.service.Section

class FollowDiscoveryHolder(context: Context, parent: ViewGroup?, private val maxHeight:Int) : PackageViewHolder(LayoutInflater.from(context).inflate(R.layout.follow_discovery_list, parent, false)) {

    private val listView:FollowDiscoveryListView = itemView as FollowDiscoveryListView
    private lateinit var recommendedTopicsItem: RecommendedTopicsItem

    override fun bindItem(packageItem: FeedPackageItem, section:Section) {

        // Only a RecommendedTopicsItem can be bound here; any other FeedPackageItem throws
        // ClassCastException on this cast.
        recommendedTopicsItem = packageItem as RecommendedTopicsItem
        // The height cap from the constructor is applied again on every bind, before the list is
        // filled.
        listView.maxHeight = maxHeight
        listView.showTopics(section, recommendedTopicsItem.franchise)

    }
}

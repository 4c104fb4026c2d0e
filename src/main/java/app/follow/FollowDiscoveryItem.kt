/*
 * Shows a follow-discovery topic list as one item in a section feed. bind stores the section,
 * turns the referring item into a FranchiseItem and hands both to the inflated
 * FollowDiscoveryListView. When the item becomes visible after bind, onVisibilityChanged logs a
 * "pageboxList" action through the optional SectionTracker and records the time on the section's
 * metadata.
 */
package app.follow

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ads.AdImpressionTarget
import app.resources.R.layout as LayoutRes
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.SectionTracker
import flipboard.gui.section.item.ItemView
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.toValidItem
import flipboard.service.Section

class FollowDiscoveryItem(context: Context, parent: ViewGroup?) : ItemView, AdImpressionTarget {

    /**
     * attachToRoot is false, so the list is not added to parent here; getView returns it for the
     * host to place.
     */
    private val listView = LayoutInflater
            .from(context)
            .inflate(LayoutRes.followDiscoveryList, parent, false) as FollowDiscoveryListView

    private var callback: SectionTracker? = null
    private lateinit var section: Section
    private var franchiseItem: FranchiseItem<FeedItem>? = null

    fun setCallback(c: SectionTracker?) {
        callback = c
    }

    override fun onVisibilityChanged(shown: Boolean): Boolean {
        // item is non-null only after bind, which sets the lateinit section first, so section is
        // never read uninitialized here.
        if (item != null && shown) {
            callback?.logItemAction(section, item!!, "pageboxList", "recommended_topics", item!!.itemInsertIndex)
            section.meta.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
        }
        // The result is always the incoming shown flag.
        return shown
    }

    override fun getItem(): FeedItem? = franchiseItem?.legacyItem

    override fun getView(): View = listView

    override fun bind(fromSection: Section?, section: Section, referringItem: FeedItem) {
        this.section = section
        franchiseItem = referringItem.toValidItem() as FranchiseItem<FeedItem>
        listView.showTopics(section, franchiseItem!!)
    }

    override fun setClickListener(what: Int, listener: View.OnClickListener) {
        // No-op
    }

    fun isSelectable(position: Int): Boolean = false

    fun isSticky(): Boolean = false

}

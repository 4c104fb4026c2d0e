/*
 * Shows recommended magazines in a horizontal carousel that snaps to one page at a time, and
 * reports which of them were seen. The factory wraps the inflated layout in a full-width
 * ConstraintLayout that becomes the holder's itemView. bindItem stores the
 * RecommendedMagazinesItem, installs a fresh adapter over its section items, requests commentary
 * for items with a social id and logs the carousel action. Each time scrolling comes to rest, the
 * scroll listener reads the stored item and passes the visible magazines to the tracker, so
 * bindItem must run before any scroll ends.
 */
package app.feed.holders

import actions.SectionActionHandler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.HorizontalSpacingDecoration
import flipboard.gui.section.SectionTracker
import flipboard.gui.section.item.MagazineListAdapter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.resources.R.dimen as DimenRes
import app.resources.R.id as IdRes
import app.resources.R.layout as LayoutRes
import app.resources.R.string as StringRes

class MagazineCarouselViewHolder private constructor(
        view: View,
        private val usageTracker: SectionTracker,
        private val actionHandler: SectionActionHandler
) : PackageViewHolder(view) {
    private val headerView: TextView = itemView.findViewById(IdRes.magazine_rec_framing_header)
    private val subheaderView: TextView = itemView.findViewById(IdRes.magazine_rec_framing_subheader)
    private val carouselList: RecyclerView = itemView.findViewById(IdRes.magazine_carousel_list)
    private val layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)

    private lateinit var followDiscoveryItem: RecommendedMagazinesItem

    init {
        val context = view.context
        headerView.text = context.getString(StringRes.magazine_rec_framing_header_text)
        subheaderView.text = context.getString(StringRes.magazine_rec_framing_subheader_text)

        // The snap helper makes each fling settle on a single carousel item rather than stopping
        // part-way.
        androidx.recyclerview.widget.PagerSnapHelper().attachToRecyclerView(carouselList)
        carouselList.layoutManager = layoutManager

        val margin = context.resources.getDimensionPixelSize(DimenRes.magazine_carousel_item_spacing)
        carouselList.addItemDecoration(HorizontalSpacingDecoration(margin))
        // Wrap-content height lets the horizontal list size itself to its items.
        carouselList.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        carouselList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // followDiscoveryItem is lateinit, so a scroll that settles before the first
                    // bindItem throws here.
                    val franchise = followDiscoveryItem
                    val items = franchise.sectionItems
                    if (items.isEmpty()) return

                    val lastIndex = items.lastIndex
                    val firstPosition = layoutManager.findFirstVisibleItemPosition()
                    // The layout manager reports -1 when nothing is visible, and its positions can
                    // run past the item list. Clamping keeps both ends in range: with 5 items, -1
                    // becomes 0 and 7 becomes 4.
                    val firstVisibleItem = firstPosition.coerceIn(0, lastIndex)
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition().coerceIn(0, lastIndex)
                    // subList's end is exclusive, so adding 1 keeps the last visible item. For
                    // example, visible positions 1..2 give items 1 and 2.
                    val visibleItems = items.subList(firstVisibleItem, lastVisibleItem + 1)
                            .map { it.item.legacyItem }
                    usageTracker.addRemoteIds(visibleItems, franchise.franchise.legacyItem)
                }
            }
        })
    }

    override fun bindItem(item: FeedPackageItem, section: Section) {
        // The cast throws ClassCastException if this holder is bound to any other package item
        // type.
        followDiscoveryItem = item as RecommendedMagazinesItem

        val sectionLinks = followDiscoveryItem.sectionItems
        // A new adapter is installed on every bind, so a recycled holder never shows the previous
        // carousel's list.
        carouselList.adapter = MagazineListAdapter(section, actionHandler, sectionLinks)

        // Request commentary for the carousel items that have a social id
        submitSocialIds(sectionLinks)

        val franchise = item.franchise.legacyItem
        usageTracker.logItemAction(section, franchise, "pageboxCarousel", "recommended_topic_magazines", franchise.itemInsertIndex)
    }

    private fun submitSocialIds(items: List<SectionItem>) {
        // The filter keeps only items whose section has a social id, which the !! reads then rely
        // on. associateBy keeps the last item when two items share a social id.
        FlipboardManager.instance.commentaryManager.fetchForItems(items.map { it.item.legacyItem }.filter { it.section?.socialId != null }.associateBy { it.section!!.socialId!! })
    }

    companion object Factory {
        fun create(
                parent: ViewGroup,
                sectionViewUsageTracker: SectionTracker,
                actionHandler: SectionActionHandler
        ): MagazineCarouselViewHolder {
            // The wrapper gets match-parent width and wrap-content height so the carousel fills
            // the feed's width.
            val wrappingLayout = ConstraintLayout(parent.context).apply {
                layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            // attachToRoot is true, so the inflated layout becomes a child of the wrapper, which
            // serves as the view passed to the holder.
            LayoutInflater.from(parent.context).inflate(LayoutRes.magazine_carousel, wrappingLayout, true)
            return MagazineCarouselViewHolder(wrappingLayout, sectionViewUsageTracker, actionHandler)
        }
    }

}

/*
 * Shows a feed item's child items as a horizontally snapping list of magazine cards and reports
 * how it is used. bind stores the item and section, fills the header texts, requests commentary
 * for the children's sections and installs a new adapter. The scroll listener and
 * onVisibilityChanged then read the stored feedItem and section, so bind has to run before either
 * fires. Whenever scrolling settles, the items on screen go to sectionViewUsageTracker, and
 * becoming visible or hidden switches the activity's carousel mode on or off.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import actions.getActivity
import flipboard.gui.FLTextView
import flipboard.gui.HorizontalSpacingDecoration
import flipboard.gui.section.SectionTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import resources.R
import ads.AdImpressionTarget

/**
 * A horizontal carousel of recommended magazine cards.
 */
class MagazineCarouselCard constructor(context: Context) : ConstraintLayout(context), ItemView,
    AdImpressionTarget {
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section
    var sectionViewUsageTracker: SectionTracker? = null

    private val rootView = LayoutInflater.from(context).inflate(R.layout.magazine_recommendation_card_carousel_view, this)
    private val headerView = rootView.findViewById<FLTextView>(R.id.magazine_rec_framing_header)
    private val subheaderView = rootView.findViewById<FLTextView>(R.id.magazine_rec_framing_subheader)
    private val carouselList: RecyclerView = rootView.findViewById(R.id.magazine_carousel_list)
    private val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)


    init {
        carouselList.layoutManager = layoutManager
        carouselList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // On settle, the visible range is clamped to valid indexes: a first position of -1
                // (NO_POSITION) becomes 0, and with 5 items and positions 1 to 3 the sublist
                // covers indexes 1, 2 and 3.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val items = (feedItem.items ?: return)
                    if (items.isEmpty()) return
                    val count = items.size
                    val remoteIds = items
                        .subList(
                            layoutManager.findFirstVisibleItemPosition().coerceIn(0, count - 1),
                            layoutManager.findLastVisibleItemPosition().coerceIn(0, count - 1) + 1
                        )
                    sectionViewUsageTracker?.addRemoteIds(remoteIds, feedItem)
                }
            }
        })
    }

    /**
     * Keeps only items whose section has a social id and removes duplicates by that id, with the
     * later item winning on a repeat, before handing the list to fetchCommentary.
     */
    private fun cacheSectionsBySocialId(list: List<FeedItem>) {

        FlipboardManager.getInstance()
            .fetchCommentary(
                list
                    .filter {
                        it.section?.socialId != null
                    }
                    .associateBy {
                        it.section!!.socialId!!
                    }.values.toList(), null
            )

    }

    fun hasPendingUpdates(): Boolean = false
    /**
     * Logs the card as a carousel action at its insert index each time it becomes visible, and
     * returns the flag unchanged.
     */
    override fun onVisibilityChanged(visible: Boolean): Boolean {
        if (visible) {
            sectionViewUsageTracker?.logItemAction(
                section, feedItem, PAGEBOX_CAROUSEL, FEED_ITEMS_NAME, feedItem.itemInsertIndex
            )
            getActivity().enterCarouselMode(false, false)
        } else {
            getActivity().exitCarouselMode()
        }
        return visible
    }

    override fun getView() = this
    override fun getItem() = feedItem
    override fun isOptionEnabled(type: Int) = false
    override fun bind(from: Section?, section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        headerView.text = context.getString(R.string.recommended_magazines_header)
        subheaderView.text = context.getString(R.string.recommended_magazines_subheader)

        // A new snap helper is made on every bind but only attached if the list has none yet.
        val snapHelper: androidx.recyclerview.widget.SnapHelper = androidx.recyclerview.widget.PagerSnapHelper()
        feedItem.items?.let {
            cacheSectionsBySocialId(it)
        }
        // A fresh adapter replaces the old one on every bind, so recycled cards show the new
        // item's children; a null list shows an empty carousel.
        carouselList.adapter = MagazineListAdapter2(section, feedItem.items ?: emptyList())
        // Attaching a snap helper sets the list's fling listener, and attaching another one over
        // it throws, so a non-null listener means a helper from an earlier bind is already in
        // place.
        if (carouselList.onFlingListener == null) snapHelper.attachToRecyclerView(carouselList)
        // The spacing decoration is added once, on the first bind.
        if (carouselList.itemDecorationCount == 0) carouselList.addItemDecoration(
            HorizontalSpacingDecoration(
                context.resources.getDimensionPixelSize(
                    R.dimen.magazine_carousel_item_spacing
                )
            )
        )
    }

    override fun setActionClickListener(position: Int, onClickListener: OnClickListener) = Unit

    companion object {
        private const val PAGEBOX_CAROUSEL = "pageboxCarousel"
        private const val FEED_ITEMS_NAME = "recommended_topic_magazines"
    }
}

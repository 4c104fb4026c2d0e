/*
 * Shows a titled, horizontally scrolling carousel of a feed item's child items and reports which
 * of them are on screen. Styled attributes pick the spacing and a tile type, and the tile type
 * picks the inflated layout and edge offset before any child view is looked up. With a tracker
 * set, onVisibilityChanged(true) before bindItem would read the unset lateinit feedItem, so
 * binding comes first. Visible-item tracking runs from three places: when the view becomes
 * visible, when scrolling settles while visible, and once after the first layout that follows a
 * bind.
 */
package flipboard.gui.section.item

import actions.SnapHelperAttacher
import actions.activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.common.setTextOrHide
import flipboard.gui.HorizontalSpacingDecoration
import flipboard.gui.section.SectionTracker
import flipboard.model.FeedItem
import flipboard.service.Section
import ads.AdImpressionTarget

class DiscoveryModuleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), ItemView, AdImpressionTarget {

    private val layoutResId: Int
    private val itemOffset: Int
    private val itemView: View
    private val recyclerView: RecyclerView
    private val titleView: TextView
    private val subtitleView: TextView?
    private lateinit var discoveryModuleAdapter: FeedItemAdapter

    private var items: List<FeedItem> = emptyList()
    private lateinit var feedItem: FeedItem
    private var section: Section? = null

    var sectionViewUsageTracker: SectionTracker? = null

    private var visibleToUser = false
    private var spacing: Int
    private var adapterTileType: AdTileType

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.DiscoveryModuleView, 0, 0)
        spacing = a.getDimensionPixelSize(
            R.styleable.DiscoveryModuleView_itemSpacing,
            context.resources.getDimensionPixelSize(R.dimen.discovery_module_spacing)
        )
        // A missing attribute (default -1) or an ordinal at or past the enum size makes getOrNull
        // return null, so the tile type falls back to STANDARD_SQUARE.
        adapterTileType = AdTileType.values()
            .getOrNull(a.getInt(R.styleable.DiscoveryModuleView_adapterTileType, -1))
            ?: AdTileType.STANDARD_SQUARE
        a.recycle()
        // Each branch assigns both layoutResId and itemOffset, which must be set before the
        // inflation below uses them.
        when (adapterTileType) {
            AdTileType.TALL -> {
                layoutResId = R.layout.discovery_module_tall
                itemOffset = context.resources.getDimensionPixelOffset(R.dimen.discovery_module_tall_offset)
            }
            AdTileType.STANDARD_SQUARE -> {
                layoutResId = R.layout.discovery_module_standard_square
                itemOffset = context.resources.getDimensionPixelOffset(R.dimen.discovery_module_standard_square_offset)
            }
        }
        // Inflating with this view as root attaches the layout to it and returns the root, so
        // itemView is this module itself.
        itemView = LayoutInflater.from(context).inflate(layoutResId, this)

        recyclerView = itemView.findViewById(R.id.discovery_module_recycler_view)
        titleView = itemView.findViewById(R.id.discovery_module_title_view)
        // findViewById yields null when the inflated layout has no such view, hence the nullable
        // field and the safe call in bindItem.
        subtitleView = itemView.findViewById(R.id.discovery_module_subtitle_view)

        recyclerView.addItemDecoration(HorizontalSpacingDecoration(spacing, itemOffset))
        SnapHelperAttacher().attachTo(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Tracking waits until the scroll comes to rest and runs only while the module is
                // on screen, so positions passed during a fling are not reported.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && visibleToUser) {
                    trackVisibleItems()
                }
            }
        })
    }

    /**
     * Calculate the sub-items that are currently visible via [RecyclerView] scroll and emit
     * using [sectionViewUsageTracker].
     */
    private fun trackVisibleItems() {
        val section = section ?: return

        val tracker = sectionViewUsageTracker ?: return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        if (items.isEmpty()) return
        val lastItemIndex = items.size - 1
        // Positions are clamped because the layout manager reports -1 when nothing is laid out;
        // with 5 items and -1 from both calls, first and last become 0 and only the first item is
        // reported.
        val first = layoutManager.findFirstVisibleItemPosition().coerceIn(0, lastItemIndex)
        val last = layoutManager.findLastVisibleItemPosition().coerceIn(0, lastItemIndex)
        // subList's end index is exclusive, hence last + 1.
        val visibleItems = items.subList(first, last + 1)
        tracker.setChildItems(visibleItems, feedItem, section, "discovery_module")
    }

    /**
     * Stores the flag read by the scroll and layout callbacks, logs a display, enters carousel
     * mode and tracks on show, and leaves carousel mode on hide; it returns the visibility it was
     * given.
     */
    override fun onVisibilityChanged(isVisible: Boolean): Boolean {
        visibleToUser = isVisible
        if (isVisible) {
            sectionViewUsageTracker?.logItemDisplay(
                section,
                feedItem,
                "pageboxCarousel",
                "discovery_module"
            )
            activity.enterCarouselMode(false, false)
            trackVisibleItems()
        } else {
            activity.exitCarouselMode()
        }
        return isVisible
    }

    override fun getItem(): FeedItem = feedItem

    override fun getView(): View = this

    override fun bindItem(parentSection: Section?, section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        // A new adapter on every bind, so a reused view starts from the new item's list.
        discoveryModuleAdapter = FeedItemAdapter(adapterTileType)
        titleView.setTextOrHide(item.title)
        subtitleView?.setTextOrHide(item.subtitle)
        items = item.items.orEmpty()
        // Each child gets this module's item as its parent group before the list is submitted.
        items.forEach { it.parentGroup = feedItem }
        discoveryModuleAdapter.submitList(items)
        recyclerView.adapter = discoveryModuleAdapter
        // The listener removes itself on its first call, so tracking runs once per bind, after the
        // new list has been laid out and visible positions are meaningful.
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                if (visibleToUser) {
                    trackVisibleItems()
                }
            }
        })
    }

    override fun setActionClickListener(i: Int, onClickListener: View.OnClickListener) {
        // No actions
    }

    override fun setContentTopPadding(topPadding: Int): Boolean = false

    override fun supportsFullBleed(): Boolean = false
}

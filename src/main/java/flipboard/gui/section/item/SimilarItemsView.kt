/*
 * Stacks an optional child item view above a horizontal list of similar items. bind stores the
 * section and item and builds the list adapter from the item's similar items, and setChildView
 * attaches the lead view. onMeasure sizes the list first and gives the child the leftover height.
 * onLayout places the child at the top and the list under it, then records where the list band
 * starts so onInterceptTouchEvent leaves touches there to the list. Visibility changes switch the
 * activity's swipe and touch navigation off or back on.
 */
package flipboard.gui.section.item

import actions.getActivity
import ads.AdImpressionTarget
import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.MarginViewGroup
import flipboard.gui.MarginViewGroup.LayoutHelper
import flipboard.gui.bindView
import flipboard.gui.section.SectionTracker
import flipboard.gui.section.SimilarItemAdapter
import flipboard.model.FeedItem
import flipboard.service.Section
import resources.R

class SimilarItemsView(context: Context) : MarginViewGroup(context), TrackedItemView, AdImpressionTarget {
    private val recyclerView by bindView<RecyclerView>(R.id.similar_items_recycler_view)

    var adapter: SimilarItemAdapter? = null
    private var childView: ItemView? = null
    lateinit var feedItem: FeedItem
    /**
     * feedItem is lateinit, so this throws if it is called before bind.
     */
    override fun getItem(): FeedItem = feedItem

    lateinit var section: Section
    var sectionViewUsageTracker: SectionTracker? = null

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.similar_items_view, this)
    }

    override fun setActionClickListener(position: Int, onClickListener: OnClickListener) {
        // childView is only set through setChildView, so clicks are dropped until then.
        if (childView != null) {
            childView!!.setActionClickListener(position, onClickListener)
        }
    }

    override fun onVisibilityChanged(detached: Boolean): Boolean {
        // When detached is true, swipe and touch navigation are turned off. Otherwise the touch
        // state is restored, and the flag is returned unchanged either way.
        if (detached) {
            getActivity().applyNavigationState(swipe = false, touch = false)
        } else {
            getActivity().restoreTouchState()
        }
        return detached
    }

    override fun isDismissable(): Boolean {
        return false
    }

    override fun getView(): SimilarItemsView = this

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        this.feedItem = item
        val context = getContext()
        // A null similarItems list gives an empty adapter rather than failing.
        adapter = SimilarItemAdapter(context, section, item.similarItems ?: emptyList())
        val recyclerViewContext = getContext()
        recyclerView.setLayoutManager(LinearLayoutManager(recyclerViewContext, LinearLayoutManager.HORIZONTAL, false))
        val spacing = getResources().getDimensionPixelSize(R.dimen.similar_items_spacing)
        // Each child gets the spacing on both its left and right, so neighbours sit twice as far
        // apart. For example, 8 px gives 16 px between items and 8 px at each end.
        recyclerView.addItemDecoration(ItemSpacingDecoration(spacing))
        recyclerView.setAdapter(adapter)
    }


    /**
     * This is set in onLayout. Before the first layout it is 0, so every touch falls inside the
     * list band.
     */
    private var touchBoundaryTop = 0
    private var touchBoundaryLeft = 0
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Leave touches inside the inner RecyclerView's area to the RecyclerView.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN
                && ev.x >= touchBoundaryLeft && ev.y >= touchBoundaryTop) {
            return false
        }

        // Same for move events inside that area.
        if (ev.actionMasked == MotionEvent.ACTION_MOVE
                && ev.x >= touchBoundaryLeft && ev.y >= touchBoundaryTop) {
            return false
        }
        // Touches above the list band, over the child view, go through normal interception.
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Only the top edge is derived from the list height; the left boundary is this view's own left
     * edge, so any x at or past it counts as inside.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val itemLeft = paddingLeft
        val itemRight = right - left - paddingRight
        // The returned value is used as the top for the list, which places the list directly under
        // the child.
        val nextBottom = LayoutHelper.layoutTop(childView?.view, paddingTop, itemLeft, itemRight, Gravity.CENTER)
        LayoutHelper.layoutTop(recyclerView, nextBottom, itemLeft, itemRight, Gravity.CENTER)
        // This assumes the list ends at the bottom edge. For example, a 600 px tall view with a
        // 200 px list gives 400, so touches at y of 400 or more belong to the list.
        touchBoundaryTop = bottom - top - recyclerView.measuredHeight
        touchBoundaryLeft = 0
    }

    @SuppressWarnings("SuspiciousNameCombination")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(widthSize, heightSize)
        // The list is measured first with the parent's own specs so that its height is known
        // before the child is sized.
        measureChildView(recyclerView, widthMeasureSpec, heightMeasureSpec)

        // For example, a height of 600 and a list taking 200 including margins leaves the child
        // exactly 400 px tall at full width.
        var remainingHeight = heightSize - LayoutHelper.getMeasuredHeightWithMargins(recyclerView)
        measureChildView(childView?.view, MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.EXACTLY))
    }

    fun setChildView(childViewHolder: ItemView) {
        this.childView = childViewHolder
        addView(childViewHolder.view)
    }

    fun canScroll(direction: Int): Boolean {
        // The direction is ignored, and this view never reports that it can scroll.
        return false
    }

    class ItemSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.left = spacing
            outRect.right = spacing
        }
    }
}

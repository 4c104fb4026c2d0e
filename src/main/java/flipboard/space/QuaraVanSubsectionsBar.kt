/*
 * Shows a scrollable row of subsection titles beneath an optional header view. Each constructor
 * inflates the layout and wires a SubsectionsAdapter and spacing decoration into the recycler
 * view. bindSubsections passes the list, selection index and click callback to the adapter and
 * restores scroll from the state holder. onDetachedFromWindow saves the scroll position back into
 * that same holder. The bar itself goes GONE only when both header and title row are hidden.
 */
package flipboard.space

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.model.ValidSectionLink
import app.common.getThemeValue
import resources.R
import app.quaravan.QuaraVanView

class QuaraVanSubsectionsBar : ConstraintLayout {
    /**
     * Both constructors repeat the same setup; keep them in step.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.topic_space_subsections_bar, this)
        setBackgroundColor(getContext().getThemeValue(R.attr.subsectionsBarBackground))

        subsectionsAdapter = SubsectionsAdapter()
        recyclerView = findViewById<RecyclerView>(R.id.subsections_recycler_view).apply {
            adapter = subsectionsAdapter
            addItemDecoration(SubsectionSpacingDecoration(this@apply, this@QuaraVanSubsectionsBar))
        }
        headerView = findViewById<View>(R.id.topic_space_subsections_recyclerview_header_view)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.topic_space_subsections_bar, this)
        setBackgroundColor(getContext().getThemeValue(R.attr.subsectionsBarBackground))

        subsectionsAdapter = SubsectionsAdapter()
        recyclerView = findViewById<RecyclerView>(R.id.subsections_recycler_view).apply {
            adapter = subsectionsAdapter
            addItemDecoration(SubsectionSpacingDecoration(this@apply, this@QuaraVanSubsectionsBar))
        }
        headerView = findViewById<View>(R.id.topic_space_subsections_recyclerview_header_view)
    }

    private var subsectionBarVisible = true
    private var headerViewVisible = true
    private var scrollState: QuaraVanView.StateHolder? = null
    private val subsectionsAdapter: SubsectionsAdapter
    private val recyclerView: RecyclerView
    private val headerView: View

    val isHeaderViewVisible: Boolean
        get() = headerViewVisible

    val isSubsectionBarVisible: Boolean
        get() = subsectionBarVisible

    fun bindSubsections(
        subsections: List<ValidSectionLink>,
        activeSubsection: String?,
        stateHolder: QuaraVanView.StateHolder?,
        onUserSelectedSubsection: (ValidSectionLink) -> Unit
    ) {
        // Stays -1 when activeSubsection is null or matches nothing; otherwise the first match
        // wins, so ids a, b, c with active b give 1.
        var selectedPosition = -1
        for (i in subsections.indices) {
            val subsection = subsections[i]
            if (subsection.remoteId == activeSubsection) {
                selectedPosition = i
                break
            }
        }

        // Hand the new list and selection to the adapter
        subsectionsAdapter.setSubsections(subsections, selectedPosition, onUserSelectedSubsection)
        this.scrollState = stateHolder

        // Restoring after the adapter update makes the saved position apply to the new list; the
        // layout must supply a LinearLayoutManager for this cast.
        stateHolder?.state?.let {
            (recyclerView.layoutManager as LinearLayoutManager).onRestoreInstanceState(it)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Each touch-down asks a hosting FlipboardActivity to update its navigation state before
        // the touch is dispatched; other contexts are skipped.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            (context as? FlipboardActivity)?.applyNavigationState(false, true)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDetachedFromWindow() {
        // Saving into the bound holder lets a later bindSubsections with the same holder restore
        // the scroll position.
        scrollState?.state = recyclerView.layoutManager?.onSaveInstanceState()
        super.onDetachedFromWindow()
    }

    fun setHeaderViewVisible(headerViewVisible: Boolean) {
        headerView.visibility = if (headerViewVisible) VISIBLE else GONE
        // Uses the new header value with the stored bar flag: header hidden while titles show
        // keeps the bar VISIBLE, and both hidden make it GONE.
        visibility = if (!headerViewVisible && !subsectionBarVisible) GONE else VISIBLE
        this.headerViewVisible = headerViewVisible
    }

    fun setShowUnderline(showUnderline: Boolean) {
        subsectionsAdapter.setUnderlineVisible(showUnderline)
    }

    fun setSubsectionBarVisible(subsectionBarVisible: Boolean) {
        recyclerView.visibility = if (subsectionBarVisible) VISIBLE else GONE
        visibility = if (!headerViewVisible && !subsectionBarVisible) GONE else VISIBLE
        this.subsectionBarVisible = subsectionBarVisible
    }

    private class SubsectionSpacingDecoration(
        recyclerView: RecyclerView,
        private val bar: QuaraVanSubsectionsBar
    ) : RecyclerView.ItemDecoration() {
        /**
         * Leading spacing is half the slop dimension and trailing is the margin minus that; a 16
         * px slop and 24 px margin would give 8 and 16.
         */
        private val leadingSpacing = recyclerView.resources.getDimensionPixelSize(R.dimen.default_card_height_slop) / 2
        private val trailingSpacing: Int = recyclerView.resources.getDimensionPixelSize(R.dimen.activity_vertical_margin) - leadingSpacing

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            if (position == 0) {
                // Operator set fills left, top, right, bottom: the first title gets a left inset
                // and the last a right inset; with one title only the first branch applies.
                outRect[trailingSpacing, 0, 0] = 0
            } else if (position == bar.subsectionsAdapter.subsections.size - 1) {
                outRect[0, 0, trailingSpacing] = 0
            }
        }
    }
}

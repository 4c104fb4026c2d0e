package actions

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.SnapHelper

/**
 * A [SnapHelper] for horizontal linear layouts that snaps items to the start of the parent.
 */
class FeedSnapHelper : LinearSnapHelper() {

    /**
     * Only the first slot (x) is filled and the second stays 0, so snapping moves along the
     * horizontal axis only. Layout managers that cannot scroll horizontally throw here instead of
     * snapping.
     */
    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val out = IntArray(2)
        for (i in 0..1) out[i] = 0
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToStart(targetView, verticalHelper ?: getVerticalHelper(layoutManager))
        } else {
            throw IllegalStateException("Vertical linear layout managers are not supported")
        }
        return out
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager?): View? {
        return if (layoutManager is LinearLayoutManager) {
            if (layoutManager.canScrollHorizontally()) {
                findStartView(layoutManager, verticalHelper ?: getVerticalHelper(layoutManager))
            } else {
                throw IllegalStateException("Vertical linear layout managers are not supported")
            }
        } else {
            super.findSnapView(layoutManager)
        }
    }

    /**
     * Created once from the first layout manager passed in and reused afterwards, even if a
     * different layout manager is attached later.
     */
    private var verticalHelper: OrientationHelper? = null

    private fun getVerticalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        val helper = verticalHelper ?: OrientationHelper.createHorizontalHelper(layoutManager)
        verticalHelper = helper
        return helper
    }

    private fun distanceToStart(targetView: View, helper: OrientationHelper): Int {
        return helper.getDecoratedStart(targetView) - helper.startAfterPadding
    }

    /**
     * Return the child view that is currently aligned to the start of the parent.
     *
     * @param layoutManager The [RecyclerView.LayoutManager] associated with the attached [RecyclerView].
     * @param helper The relevant [OrientationHelper] for the attached [RecyclerView].
     *
     * @return The child view that is currently aligned to the start of the parent or
     * null if no suitable child view could be found.
     */
    private fun findStartView(layoutManager: RecyclerView.LayoutManager, helper: OrientationHelper): View? {
        if (layoutManager is LinearLayoutManager) {
            var firstChildPosition: Int = layoutManager.findFirstVisibleItemPosition()
            val lastVisibleItemPosition: Int = layoutManager.findLastCompletelyVisibleItemPosition()
            val isLastItem: Boolean = lastVisibleItemPosition == layoutManager.itemCount - 1
            // There is no snap target when nothing is visible or when the last item is fully
            // visible, so the end of the list is not pulled off its edge.
            if (firstChildPosition == RecyclerView.NO_POSITION || isLastItem) {
                return null
            }
            val child = layoutManager.findViewByPosition(firstChildPosition)
            // Example: with helper.getDecoratedMeasurement(child) of 301, the integer half is 150. The first child is
            // kept when helper.getDecoratedEnd(child) is 150 or more. At 149, or at 0, the next position is used
            // instead.
            if (helper.getDecoratedEnd(child) >= helper.getDecoratedMeasurement(child) / 2 && helper.getDecoratedEnd(child) > 0) {
                return child
            } else {
                if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1) {
                    return null
                } else {
                    return layoutManager.findViewByPosition(firstChildPosition + 1)
                }
            }
        }

        return super.findSnapView(layoutManager)
    }

}

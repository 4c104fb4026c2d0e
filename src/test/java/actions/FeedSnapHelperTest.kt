/*
 * Tests FeedSnapHelper on real RecyclerViews laid out under Robolectric. The list helper builds a
 * 1000 px square list of ten 300 px items, scrolled so that a chosen item starts at a given
 * offset. The tests check which view findSnapView picks and the x and y distances that
 * calculateDistanceToFinalSnap returns for it. They also check that a list scrolled to its last
 * item gets no snap view and that a vertical layout manager is refused.
 */
package actions

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FeedSnapHelperTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Ten 300 px items in a 1000 px wide list scrolled so [position] starts at [offset]. */
    private fun list(orientation: Int, position: Int, offset: Int): RecyclerView {
        val list = RecyclerView(context)
        val manager = LinearLayoutManager(context, orientation, false)
        list.layoutManager = manager
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = 10
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(View(parent.context).apply {
                        layoutParams = RecyclerView.LayoutParams(300, 300)
                    }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        }
        // The scroll offset takes effect at the next layout, which the measure and layout below
        // force, so the child views exist when the list is returned.
        manager.scrollToPositionWithOffset(position, offset)
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 1000)
        return list
    }

    /**
     * The !! makes the test throw if the position has no view in the laid-out part of the list.
     */
    private fun item(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun snapsToTheStartOfTheItemThatIsMostlyShownOrToTheNextOne() {
        // first item shows 200 of its 300 px: it snaps back to the start
        val mostlyShown = list(LinearLayoutManager.HORIZONTAL, 0, -100)
        val manager = mostlyShown.layoutManager!!
        val helper = FeedSnapHelper()
        assertSame(item(mostlyShown, 0), helper.findSnapView(manager))
        // The distance is x then y: item 0 starts at -100, so a horizontal scroll of -100 and no
        // vertical scroll brings its start to 0.
        assertEquals(listOf(-100, 0), helper.calculateDistanceToFinalSnap(manager, item(mostlyShown, 0)).toList())

        // first item shows only 100 px: the next one is brought to the start
        val mostlyHidden = list(LinearLayoutManager.HORIZONTAL, 0, -200)
        val helper2 = FeedSnapHelper()
        assertSame(item(mostlyHidden, 1), helper2.findSnapView(mostlyHidden.layoutManager))
        // Item 1 starts at 300 - 200 = 100, so a horizontal scroll of 100 brings it to the start.
        assertEquals(listOf(100, 0), helper2.calculateDistanceToFinalSnap(mostlyHidden.layoutManager!!, item(mostlyHidden, 1)).toList())
    }

    @Test
    fun theEndOfTheListIsLeftAloneAndVerticalListsAreRefused() {
        // When the list is scrolled to item 9, the last one, findSnapView returns null.
        assertNull(FeedSnapHelper().findSnapView(list(LinearLayoutManager.HORIZONTAL, 9, 0).layoutManager))
        val vertical = list(LinearLayoutManager.VERTICAL, 0, 0).layoutManager
        // A vertical layout manager makes findSnapView throw IllegalStateException.
        assertTrue(runCatching { FeedSnapHelper().findSnapView(vertical) }.exceptionOrNull() is IllegalStateException)
    }
}

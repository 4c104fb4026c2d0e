/*
 * Drives SearchActionBar on its own. Entering search mode swaps the title row for the text field
 * and logs an enter event. The first back press leaves search mode before any press reaches
 * onClickBack. Typed text reaches searchTextChangedCallback only once typing pauses. Rx
 * computation work is routed to a TestScheduler so that time is advanced by hand, and
 * RxJavaPlugins is reset after each test.
 */
package app.viewhistory

import android.os.Looper
import android.view.View
import android.widget.EditText
import app.R
import flipboard.toolbox.usage.RecordingUsage
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SearchActionBarTest {
    private val context = RuntimeEnvironment.getApplication()
    private val submitted = RecordingUsage.install(context)
    /**
     * Set before the bar below is built, so any computation scheduler the bar takes is this one.
     */
    private val clock = TestScheduler().also { scheduler -> RxJavaPlugins.setComputationSchedulerHandler { scheduler } }
    private val bar = SearchActionBar(context)
    private val searchField = bar.findViewById<EditText>(R.id.view_history_action_bar_search_edit_text)!!
    private val back = bar.findViewById<View>(R.id.view_history_action_bar_back_button)!!

    @After
    fun resetSchedulers() = RxJavaPlugins.reset()

    @Test
    fun searchModeSwapsTheTitleRowForTheFieldAndBackLeavesItBeforeLeavingTheScreen() {
        val modes = mutableListOf<Boolean>()
        var backs = 0
        bar.searchModeToggled = { modes += it }
        bar.onClickBack = { backs++ }

        bar.searchButton.performClick()
        assertEquals(View.VISIBLE, searchField.visibility)
        listOf(bar.titleView, bar.searchButton, bar.clearButton).forEach { assertEquals(View.GONE, it.visibility) }
        assertEquals(UsageEvent.EventAction.enter, submitted.last().action)
        assertEquals(UsageEvent.Filter.search_history, submitted.last().data["type"])

        back.performClick()
        // The first back press only leaves search mode; onClickBack is not called.
        assertEquals(0, backs)
        assertEquals(View.GONE, searchField.visibility)
        listOf(bar.titleView, bar.searchButton, bar.clearButton).forEach { assertEquals(View.VISIBLE, it.visibility) }
        assertEquals(UsageEvent.EventAction.exit, submitted.last().action)
        // The exit event carries the time spent in search as a Long.
        assertTrue(submitted.last().data["time_spent"] is Long)
        // With search already closed, collapseSearch returns false.
        assertFalse(bar.collapseSearch())

        back.performClick()
        assertEquals(1, backs)
        assertEquals(listOf(true, false), modes)
    }

    @Test
    fun typingShowsTheSearchIconOnlyWhenEmptyAndQueriesOnceTypingPauses() {
        val queries = mutableListOf<String?>()
        bar.searchTextChangedCallback = { queries += it }
        bar.searchButton.performClick()

        searchField.setText("c")
        // With text in the field, the leading drawable is cleared.
        assertNull(searchField.compoundDrawables[0])
        clock.advanceTimeBy(200, TimeUnit.MILLISECONDS)
        searchField.setText("ca")
        clock.advanceTimeBy(200, TimeUnit.MILLISECONDS)
        searchField.setText("cat")
        // Each earlier change came 200 ms after the one before and sent nothing; 500 ms of quiet
        // lets the last text through, so only "cat" is sent.
        clock.advanceTimeBy(500, TimeUnit.MILLISECONDS)
        // Draining the main looper lets work posted there run before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<String?>("cat"), queries)

        searchField.setText("")
        // An empty field shows the leading search icon again.
        assertNotNull(searchField.compoundDrawables[0])
    }
}

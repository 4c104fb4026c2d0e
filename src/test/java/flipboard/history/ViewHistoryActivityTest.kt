/*
 * Robolectric tests for the view history. Items go into the database through ViewHistoryHelper and
 * are read back from the DAO. ViewHistoryActivity's paged adapter then lists and filters them, and
 * they are cleared after a confirmation dialog. A second test round-trips a stored item through
 * ValidItemJsonConverter. The database is emptied before each test, and the local settle helper
 * polls the main looper because the checked results appear only after pending work runs.
 */
package flipboard.history

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.viewhistory.ViewHistoryAdapter
import app.viewhistory.ViewHistoryHelper
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.GlobalPrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.click
import testing.type
import testing.views

@RunWith(RobolectricTestRunner::class)
class ViewHistoryActivityTest {
    /**
     * Looked up on each access through the database singleton rather than held.
     */
    private val dao get() = ViewHistoryDatabase.getInstance().getViewHistoryDao()

    @Before
    fun emptyHistory() = kotlin.concurrent.thread { ViewHistoryDatabase.getInstance().clearAllTables() }.join()

    /**
     * Builds a FeedItem from JSON whose source URL is made from the domain and the id; the parse
     * result is asserted non-null.
     */
    private fun item(id: String, type: String, title: String, domain: String) = JsonUtils.fromJson(
        """{"id": "$id", "type": "$type", "title": "$title", "sourceURL": "https://$domain/$id", "sourceDomain": "$domain"}""",
        FeedItem::class.java)!!

    /**
     * Blocks on the suspending DAO call so assertions can read the stored rows directly.
     */
    private fun stored() = runBlocking { dao.loadItems(1, true, 50) }

    /**
     * Runs up to 50 rounds of idling the main looper, checking the condition and sleeping 100 ms,
     * about 5 seconds in all. It returns quietly either way, so the assertion that follows is what
     * fails.
     */
    private fun settle(done: () -> Boolean) {
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(100)
        }
    }

    @Test
    fun viewedItemsAreRecordedListedSearchedAndCleared() {
        ViewHistoryHelper.createAndInsertViewHistoryItem(item("p1", "post", "Batteries that charge in minutes", "volt.example"))
        ViewHistoryHelper.createAndInsertViewHistoryItem(item("p2", "post", "How compilers guess", "code.example"))
        // Only posts, section links and videos are recorded.
        ViewHistoryHelper.createAndInsertViewHistoryItem(item("s1", "status", "A status", "status.example"))
        settle { stored().size == 2 }
        assertEquals(setOf("p1", "p2"), stored().map { it.id }.toSet())
        // The default of false means this passes only if the flag was written as true.
        assertTrue(GlobalPrefs.getGlobalSharedPrefs().getBoolean("view_history_has_items", false))

        val profile = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        ViewHistoryActivity.launch(profile, "profile_icon_button")
        // The launch is only recorded; the activity is then built from that intent so its extras
        // reach it.
        val intent: Intent = shadowOf(profile).nextStartedActivity
        val activity = Robolectric.buildActivity(ViewHistoryActivity::class.java, intent).setup().get()
        val list = views(activity.window.decorView).filterIsInstance<RecyclerView>().first()
        val adapter = list.adapter as ViewHistoryAdapter
        settle { adapter.itemCount == 2 }
        assertEquals(setOf("p1", "p2"), adapter.snapshot().items.map { it.id }.toSet())

        // Searching matches the title, the publisher or the domain, in any case.
        val search = activity.findViewById<EditText>(R.id.view_history_action_bar_search_edit_text)!!
        // Upper-case input still matches the first title.
        type(search, "BATTER")
        settle { adapter.itemCount == 1 }
        assertEquals(listOf("p1"), adapter.snapshot().items.map { it.id })
        type(search, "code.example")
        // Waits on the ids, not the count: the count is already 1 from the previous search, so it
        // would not show that the new results arrived.
        settle { adapter.snapshot().items.map { it.id } == listOf("p2") }
        assertEquals(listOf("p2"), adapter.snapshot().items.map { it.id })

        // Clearing asks first, then empties the database.
        var cleared = false
        ViewHistoryHelper.confirmClearHistory(activity, ViewHistoryDatabase.getInstance()) { cleared = true }
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        settle { stored().isEmpty() }
        assertTrue(cleared)
        assertTrue(stored().isEmpty())
        // With a default of true, this passes only once the flag is stored as false.
        settle { !GlobalPrefs.getGlobalSharedPrefs().getBoolean("view_history_has_items", true) }
        assertFalse(GlobalPrefs.getGlobalSharedPrefs().getBoolean("view_history_has_items", true))
    }

    @Test
    fun storedItemsConvertBackAndBrokenJsonIsRefused() {
        val converter = ValidItemJsonConverter()
        val valid = item("p3", "post", "Round trip", "trip.example").toValidItem()!!
        assertEquals("p3", converter.fromJson(converter.toJson(valid)).id)
        // JSON that lacks the fields a valid item needs must throw, and so must text that is not
        // JSON.
        assertTrue(runCatching { converter.fromJson("""{"id": "x", "type": "post"}""") }.isFailure)
        assertTrue(runCatching { converter.fromJson("not json") }.isFailure)
    }
}

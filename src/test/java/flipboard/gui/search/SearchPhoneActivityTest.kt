/*
 * Tests the phone search screen. Starting it with a query shows the backend's matching results,
 * and tapping one opens SectionActivity for that section and adds the section to the user. A
 * second test submits queries with Enter and reads the recent-searches JSON array kept in global
 * shared preferences. The array holds at most five lowercased queries, newest first; a repeat
 * moves to the front and blank input is ignored.
 */
package flipboard.gui.search

import android.app.Activity
import android.view.KeyEvent
import android.widget.EditText
import flipboard.service.GlobalPrefs
import res.R
import flipboard.activities.SectionActivity
import flipboard.service.FlipboardManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.Backend
import testing.tap
import testing.texts
import testing.type

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class SearchPhoneActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = Backend.start()
        @AfterClass @JvmStatic fun down() = Backend.stop()
    }

    @Test
    fun queryShowsTheStandInsResultsAndOpensOne() {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Started with "trav", the screen searches as it opens, so the results arrive without any
        // typing.
        SearchPhoneActivity.start(from, "trav")
        val intent = shadowOf(from).nextStartedActivity
        val activity = Robolectric.buildActivity(SearchPhoneActivity::class.java, intent).setup().visible().get()
        Backend.settle(150) { texts(activity.window.decorView).contains("Travel") }
        tap(activity.window.decorView, "Travel")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
        // The section id carries its slash percent-encoded, the same form the user's section
        // lookup uses.
        assertEquals("flipboard/topic%2Ftravel", opened.getStringExtra("extra_section_id"))
        assertEquals("Travel", FlipboardManager.instance.user.getSectionById("flipboard/topic%2Ftravel")!!.title)
    }

    @Test
    fun recentSearchesKeepTheLastFiveLowercasedNewestFirst() {
        // Built with no intent, so the screen opens without a query.
        val activity = Robolectric.buildActivity(SearchPhoneActivity::class.java).setup().visible().get()
        val input = activity.findViewById<EditText>(R.id.search_view_input)!!
        fun search(query: String) {
            type(input, query)
            input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        }
        fun recent() = GlobalPrefs.getGlobalSharedPrefs().getString("recent_search_suggestions", null)
        // Removed and committed synchronously first, so no earlier list carries into this test.
        GlobalPrefs.getGlobalSharedPrefs().edit().remove("recent_search_suggestions").commit()
        search("  ")
        // A whitespace-only query writes nothing, so the key stays absent.
        assertEquals(null, recent())
        listOf("Travel", "b", "c", "d", "e").forEach(::search)
        // Five queries fill the list: "Travel" is stored as "travel" and, being the oldest, sits
        // last.
        assertEquals("[\"e\",\"d\",\"c\",\"b\",\"travel\"]", recent())
        // A repeat moves to the front; a sixth query drops the oldest.
        search("TRAVEL")
        search("f")
        // "TRAVEL" lowercases to the stored "travel" and moves it to the front without a
        // duplicate; "f" then makes six entries, so the oldest, "b", is dropped.
        assertEquals("[\"f\",\"travel\",\"e\",\"d\",\"c\"]", recent())
    }
}

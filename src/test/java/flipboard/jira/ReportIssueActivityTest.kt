/*
 * Robolectric tests for ReportIssueActivity against the test backend. launch starts the screen
 * from a host activity with one feed item and a link, then builds it from the recorded intent.
 * pick waits for a drop-down entry in the topmost window and clicks it through its ListView. The
 * first test fills every field and sends the report. It reads the filed issue back from the
 * tracker client and checks its fields, description lines and attachments, then relaunches to see
 * the reporter offered as a chip. The second sends an almost empty form and expects field errors
 * and no dialog.
 */
package flipboard.jira

import android.content.Intent
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout
import flipboard.io.FavoritesManager
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testing.AppPrefs
import testing.Backend
import testing.find
import testing.tap
import testing.texts
import testing.touch
import testing.type
import testing.windows
import app.resources.R.id as IdRes

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class ReportIssueActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = Backend.start()
        @AfterClass @JvmStatic fun down() = Backend.stop()
    }

    @Before
    fun freshPrefs() = AppPrefs.useCurrentApp()

    private fun launch(): ReportIssueActivity {
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val item = JsonUtils.fromJson("""{"id": "i1", "type": "post", "title": "T", "sourceURL": "https://news.example/a"}""", FeedItem::class.java)!!
        // The feed item's source URL and the link passed here are what later appear in the issue
        // description.
        ReportIssueActivity.launch(host, null, listOf(item), "https://aml.example/1", null)
        val intent: Intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(ReportIssueActivity::class.java, intent).setup().get()
    }

    /** Taps the entry showing [text] in the drop-down list that shows above the screen. */
    private fun pick(text: String) {
        Backend.settle { find(windows().last(), text) != null }
        val entry = find(windows().last(), text)!!
        // The drop-down entry is a row of a ListView, so the click goes through the list with the
        // entry's own position.
        val list = entry.parent as ListView
        list.performItemClick(entry, list.getPositionForView(entry), 0)
    }

    @Test
    fun filesTheIssueWithItsAttachmentsAndShowsItsKey() {
        val activity = launch()
        // The reporter is looked up as it is typed and picked from the names found.
        type(activity.findViewById<AutoCompleteTextView>(IdRes.report_issue_reporter_text)!!, "cas")
        pick("Casey Reader")
        // The area and the type open their lists on a tap.
        touch(activity.findViewById(IdRes.report_issue_area_text)!!)
        pick(IssueComponent.CLIENT.displayName)
        touch(activity.findViewById(IdRes.report_issue_type_text)!!)
        pick(IssueType.TASK.displayName)
        type(activity.findViewById<EditText>(IdRes.report_issue_summary_text)!!, "Feed stops loading")
        type(activity.findViewById<EditText>(IdRes.report_issue_description_text)!!, "After a flip the feed is blank.")
        // The user's favourites (loaded as the screen comes up) go with the report.
        Backend.settle { FavoritesManager.allFavorites().isNotEmpty() }
        tap(activity.window.decorView, "Send")

        // Done: a dialog names the new issue, which the tracker holds with the report's files.
        Backend.settle { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.adapter?.count == 2 }
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.endsWith("APP-1") })
        // The issue is fetched back through the tracker client, blocking on the suspending call.
        val issue = runBlocking { FlipboardManager.instance.pushManager.client.getIssue("APP-1") }.fields
        // A single list comparison, so a mismatch prints every checked value: project, first
        // component, first label, issue type, reporter and summary.
        assertEquals(listOf("13570", "14752", "core", "3", "1001", "Feed stops loading"),
            listOf(issue.project.id, issue.components!![0].id, issue.labels!![0], issue.issuetype.id, issue.reporter.id, issue.summary))
        listOf("After a flip the feed is blank.", "[Source URL]: https://news.example/a", "[AML URL]: https://aml.example/1").forEach {
            assertTrue(it, issue.description.contains(it))
        }
        // containsAll lets the report carry further attachments, such as the network file read
        // below.
        assertTrue(issue.attachments!!.map { it.filename }.containsAll(listOf("device.json", "items.json", "global_prefs.json", "favorites.json", "logcat.txt", "config.json")))
        // The app is in front, so its network state goes with the report as not paused.
        val network = java.net.URL(issue.attachments!!.first { it.filename == "network.json" }.jsonUrl).readText()
        assertTrue(network, network.contains("\"paused\":false"))

        // The chosen reporter is offered again the next time.
        val again = launch()
        // The first chip in the group must carry the name picked in the earlier report.
        val chip = again.findViewById<android.view.ViewGroup>(IdRes.report_issue_reporter_chip_group)!!.getChildAt(0) as Chip
        assertEquals("Casey Reader", chip.text.toString())
    }

    @Test
    fun sendingAnIncompleteFormMarksEveryMissingFieldAndSendsNothing() {
        val activity = launch()
        // Spaces alone count as a missing summary.
        type(activity.findViewById<EditText>(IdRes.report_issue_summary_text)!!, "   ")
        tap(activity.window.decorView, "Send")
        listOf(IdRes.report_issue_reporter_input_layout, IdRes.report_issue_area_input_layout,
            IdRes.report_issue_summary_input_layout, IdRes.report_issue_description_input_layout).forEach {
            assertNotNull(activity.findViewById<TextInputLayout>(it)!!.error)
        }
        // No dialog at all means nothing was sent.
        assertNull(ShadowDialog.getLatestDialog())
    }
}

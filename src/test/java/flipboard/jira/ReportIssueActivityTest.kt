package flipboard.jira

import android.content.Intent
import android.os.Looper
import android.widget.AutoCompleteTextView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout
import com.sun.net.httpserver.HttpServer
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.service.GlobalPrefs
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.AppPrefs
import java.net.InetSocketAddress
import java.util.Collections
import app.resources.R.id as IdRes

@RunWith(RobolectricTestRunner::class)
class ReportIssueActivityTest {
    companion object {
        /** The issue tracker, on this machine: what it was sent, as "METHOD path" to body. */
        private val received = Collections.synchronizedList(mutableListOf<Pair<String, String>>())
        private lateinit var tracker: HttpServer

        @BeforeClass @JvmStatic
        fun startTracker() {
            tracker = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
                createContext("/") { exchange ->
                    val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                    val path = exchange.requestURI.path
                    received += "${exchange.requestMethod} $path" to (exchange.requestHeaders.getFirst("X-Atlassian-Token") + "\n" + body)
                    val answer = when {
                        path.endsWith("/user/search") -> """[{"accountId": "a1", "displayName": "Casey Reporter", "avatarUrls": {}}]"""
                        path == "/rest/api/2/issue" -> """{"key": "APP-7"}"""
                        else -> ""
                    }.toByteArray()
                    exchange.sendResponseHeaders(200, if (answer.isEmpty()) -1 else answer.size.toLong())
                    if (answer.isNotEmpty()) exchange.responseBody.use { it.write(answer) }
                    exchange.close()
                }
                start()
            }
        }

        @AfterClass @JvmStatic
        fun stopTracker() = tracker.stop(0)
    }

    @Before
    fun pointAtTracker() {
        AppPrefs.useCurrentApp()
        GlobalPrefs.getGlobalSharedPrefs().edit().putString("pref_key_issue_tracker_base_url", "http://localhost:${tracker.address.port}").commit()
        received.clear()
    }

    private fun settle(tries: Int = 60, done: () -> Boolean) {
        repeat(tries) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(100)
        }
    }

    private fun launch(): ReportIssueActivity {
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val item = JsonUtils.fromJson("""{"id": "i1", "type": "post", "title": "T", "sourceURL": "https://news.example/a"}""", FeedItem::class.java)!!
        ReportIssueActivity.launch(host, null, listOf(item), "https://aml.example/1", null)
        val intent: Intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(ReportIssueActivity::class.java, intent).setup().get()
    }

    @Test
    fun filesTheIssueThenAttachesTheReportToIt() {
        val activity = launch()
        val reporter = activity.findViewById<AutoCompleteTextView>(IdRes.report_issue_reporter_text)!!
        reporter.setText("cas")
        settle { reporter.adapter != null }
        assertEquals("GET /rest/api/3/user/search", received.first().first)
        reporter.onItemClickListener.onItemClick(ListView(activity), null, 0, 0)
        val area = activity.findViewById<AutoCompleteTextView>(IdRes.report_issue_area_text)!!
        area.onItemClickListener.onItemClick(ListView(activity), null, IssueComponent.CLIENT.ordinal, 0)
        activity.findViewById<TextView>(IdRes.report_issue_summary_text)!!.text = "Feed stops loading"
        activity.findViewById<TextView>(IdRes.report_issue_description_text)!!.text = "After a flip the feed is blank."
        activity.findViewById<android.view.View>(IdRes.report_issue_send_button)!!.performClick()
        settle { received.size >= 3 }

        val issue = received.single { it.first == "POST /rest/api/2/issue" }.second
        listOf("\"13570\"", "\"14752\"", "\"core\"", "\"a1\"", "Feed stops loading", "After a flip the feed is blank.",
            "[Source URL]: https://news.example/a", "[AML URL]: https://aml.example/1").forEach {
            assertTrue(it, issue.contains(it))
        }
        val attachments = received.single { it.first == "POST /rest/api/2/issue/APP-7/attachments" }.second
        assertTrue(attachments.startsWith("no-check\n"))
        listOf("device.json", "items.json", "global_prefs.json", "logcat.txt", "config.json").forEach {
            assertTrue(it, attachments.contains("filename=\"$it\""))
        }
        // Done: a dialog offers the new issue's link.
        settle { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.adapter?.count == 2 }
        assertEquals("Copy link", (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter.getItem(0))

        // The chosen reporter is offered again the next time.
        val again = launch()
        val chip = again.findViewById<android.view.ViewGroup>(IdRes.report_issue_reporter_chip_group)!!.getChildAt(0) as Chip
        assertEquals("Casey Reporter", chip.text.toString())
    }

    @Test
    fun sendingAnIncompleteFormMarksEveryMissingFieldAndSendsNothing() {
        val activity = launch()
        activity.findViewById<TextView>(IdRes.report_issue_summary_text)!!.text = "   "
        activity.findViewById<android.view.View>(IdRes.report_issue_send_button)!!.performClick()
        settle(10) { false }
        listOf(IdRes.report_issue_reporter_input_layout, IdRes.report_issue_area_input_layout,
            IdRes.report_issue_summary_input_layout, IdRes.report_issue_description_input_layout).forEach {
            assertNotNull(activity.findViewById<TextInputLayout>(it)!!.error)
        }
        assertTrue(received.isEmpty())
    }
}

/*
 * Exercises two AdHelper paths. The first is video ad quartile tracking: a local HTTP server
 * captures the tracker hits, and the listener's calls are recorded in order. The second builds an
 * ad request's parameter map from a position, the unit's key-values and the brand safety keys. The
 * quartile test passes one fired array to every trackPlaybackPercent call, so that array decides
 * which quartiles are still open. It drains the main looper after each call before checking
 * anything.
 */
package ads

import android.os.Looper
import app.ads.PlaybackListener
import com.sun.net.httpserver.HttpServer
import flipboard.model.AdMetricValues
import flipboard.model.AdUnit
import flipboard.model.Tracking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class AdHelperTest {
    @Test
    fun videoAdQuartilesFireTheirTrackersAndListenerOnceEach() {
        // The ad's tracking URLs point at a recorder on this machine.
        val hits = Collections.synchronizedList(mutableListOf<String>())
        // Port 0 lets the system choose a free port, which is read back from server.address when
        // the URLs are built; the loopback address keeps the server local.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every request path is recorded and answered with 204 and no body. The list is
        // synchronized because the server's threads add to it while the test thread reads it.
        server.createContext("/") { hits += it.requestURI.path; it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        try {
            val base = "http://localhost:${server.address.port}"
            val tracking = listOf(Tracking(start = listOf("$base/start"), firstQuartile = listOf("$base/q1"),
                midpoint = listOf("$base/mid"), thirdQuartile = listOf("$base/q3"), complete = listOf("$base/done")))
            val heard = mutableListOf<String>()
            val listener = object : PlaybackListener {
                override fun onStart(duration: Float, volume: Float) { heard += "start" }
                override fun onFirstQuartile() { heard += "q1" }
                override fun onMidpoint() { heard += "mid" }
                override fun onThirdQuartile() { heard += "q3" }
                override fun onComplete() { heard += "done" }
            }
            // One slot per tracked event, from start to complete. It is shared by every play call,
            // so a quartile marked here counts as already fired.
            val fired = BooleanArray(5)
            fun play(percent: Int) {
                AdHelper.trackPlaybackPercent(null, percent, AdMetricValues(), listener, 1f, null, tracking, fired, false, true)
                // Runs whatever the call posted to the main looper before the next call or
                // assertion.
                shadowOf(Looper.getMainLooper()).idle()
            }
            play(60)
            // Repeating 60 adds nothing. 101, past the end, adds complete and then third quartile.
            // The final 100 adds nothing more.
            play(60)
            play(101)
            play(100)
            // Each call walks back from the current quartile to the last one fired.
            assertEquals(listOf("mid", "q1", "start", "done", "q3"), heard)
            // Tracker requests arrive on the server's threads, so this polls up to 50 times, 100
            // ms apart, until five hits are in.
            repeat(50) { if (hits.size < 5) Thread.sleep(100) }
            assertEquals(setOf("/start", "/q1", "/mid", "/q3", "/done"), hits.toSet())
            // Checking the count as well as the set shows that no tracker URL was hit twice.
            assertEquals(5, hits.size)

            // Without the ad's metric values nothing fires, and the quartile stays open for a later call.
            val open = BooleanArray(5)
            AdHelper.trackPlaybackPercent(null, 30, null, listener, 1f, null, tracking, open, false, true)
            assertFalse(open[0] || open[1])
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun adRequestCarriesThePositionTheUnitsKeysAndOnlyTheBrandSafetyKeysThatAreThere() {
        val unit = AdUnit().apply { kvs = mapOf("section" to "travel", "ngl" to "unit") }
        val keys = BrandSafetyTargetingKeys(setOf("news"), emptySet(), emptySet(), setOf("https://example.com/a"),
            "https://example.com/a", false)
        // The unit's own "ngl" value does not come through: the map holds "1" here and "0" in the
        // plain call below, so the call's arguments set that key.
        val params = AdHelper.buildAdRequestParams(true, false, 3, false, unit, keys)
        assertEquals("travel", params["section"])
        assertEquals("1", params["ngl"])
        assertEquals(3, params["ad_position"])
        assertEquals("0", params["autoplay_video_ok"])
        assertEquals(setOf("news"), params["brand_safety_tags"])
        // Entries the keys leave empty stay out of the map, so there is no keywords entry.
        assertNull(params["keywords"])
        assertEquals("https://example.com/a", params["turl"])
        assertEquals("0", params["isFirstAdjacentItemClean"])

        // With no unit and no keys, turl and isFirstAdjacentItemClean are left out of the map
        // entirely.
        val plain = AdHelper.buildAdRequestParams(false, false, 1, true, null, null)
        assertEquals("0", plain["ngl"])
        assertNull(plain["turl"])
        assertNull(plain["isFirstAdjacentItemClean"])
    }
}

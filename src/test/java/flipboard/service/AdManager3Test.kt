/*
 * Tests the ad manager's usage logging and tracking-URL hits. A small HTTP server on the loopback
 * interface records the path of every request, and RecordingUsage collects submitted usage events
 * for counting. The static logImpression and logAdClick calls are checked for deduplication, for
 * skipping an unvalued impression and for skipping a blank click URL. A manager bound to a section
 * is checked for how it places ads on landed pages and for the lastPlacedPage it keeps. Tracker
 * requests complete off the test thread, so each test waits on the recorded list before asserting.
 */
package flipboard.service

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import flipboard.model.Ad
import flipboard.toolbox.usage.RecordingUsage
import flipboard.toolbox.usage.UsageEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class AdManager3Test {
    private val submitted = RecordingUsage.install(RuntimeEnvironment.getApplication())

    // The ad's tracking URLs point at a recorder on this machine.
    private val hits = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Port 0 lets the system pick a free port, which is read back into base. Each request has its
     * path recorded and is answered with 204 and no body.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { hits += it.requestURI.path; it.sendResponseHeaders(204, -1); it.close() }
        start()
    }
    private val base = "http://localhost:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    /**
     * Polls up to 50 times at 100 ms, about five seconds, and returns without failing if the count
     * is never reached, leaving the failure to the assertions. It then idles the main looper so
     * main-thread work posted by the logging runs.
     */
    private fun awaitHits(count: Int) {
        repeat(50) { if (hits.size < count) Thread.sleep(100) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anAdsImpressionIsLoggedAndTrackedOnlyOnce() {
        val ad = Ad().apply { ad_id = 7; ad_type = Ad.TYPE_NATIVE_AD; impression_tracking_urls = listOf("$base/imp") }
        AdManager3.logImpression("imp-7", AdManager3.AdEvent2.IMPRESSION, ad.impression_tracking_urls, false, ad, null)
        // The same impression is logged a second time, and this second call must add neither a
        // tracker hit nor a usage event.
        AdManager3.logImpression("imp-7", AdManager3.AdEvent2.IMPRESSION, ad.impression_tracking_urls, false, ad, null)
        awaitHits(1)
        assertTrue(ad.impressionLogged)
        assertEquals(listOf("/imp"), hits)
        val display = submitted.single()
        assertEquals(UsageEvent.EventAction.display, display.action)
        assertEquals(UsageEvent.EventCategory.ad, display.category)
        assertEquals("impression", display.data["imp_event"])
        assertEquals("imp-7", display.data["imp_type"])

        // An ad shown without an impression value is not counted yet.
        val unvalued = Ad().apply { ad_id = 8 }
        AdManager3.logImpression(null, AdManager3.AdEvent2.IMPRESSION, listOf("$base/other"), false, unvalued, null)
        assertEquals(false, unvalued.impressionLogged)
        // The count is still one, the event from the valued impression above.
        assertEquals(1, submitted.size)
    }

    @Test
    fun aClickIsLoggedAndItsTrackersFire() {
        // The empty URL in the middle must be skipped, so only the two real trackers are hit.
        val ad = Ad().apply { ad_id = 9; ad_type = Ad.TYPE_NATIVE_AD; click_tracking_urls = listOf("$base/click1", "", "$base/click2") }
        AdManager3.logAdClick("imp-9", ad.click_tracking_urls, ad, false)
        awaitHits(2)
        // Compared as a set because the two requests may finish in either order.
        assertEquals(setOf("/click1", "/click2"), hits.toSet())
        val click = submitted.single()
        assertEquals(UsageEvent.EventAction.click, click.action)
        assertEquals(9, click.data["ad_id"])
    }

    @Test
    fun anAdLandedOnIsPlacedOnceAndItsImpressionLogged() {
        // The size lambda supplies a 1080 by 1920 screen, the trailing callback does nothing, and
        // reinit runs before the first page is landed on.
        val manager = AdManager3.createForSection("flipboard/topic%2Ftravel", { android.graphics.Point(1080, 1920) }) { }
        manager.reinit(0, 0, 0, null, null)
        val placed = mutableListOf<Ad>()
        val ad = Ad().apply { ad_id = 5; ad_type = Ad.TYPE_NATIVE_AD; impression_value = "imp-5"; impression_tracking_urls = listOf("$base/imp5") }
        manager.onPageLanded(3, ad, 1, null, null, null) { placed += it }
        // Landing on page 3 again with the same ad must neither place it again nor log a second
        // impression.
        manager.onPageLanded(3, ad, 1, null, null, null) { placed += it }
        awaitHits(1)
        assertEquals(listOf(ad), placed)
        assertEquals(3, manager.lastPlacedPage)
        assertEquals(listOf("/imp5"), hits)
        assertEquals(listOf(UsageEvent.EventAction.display), submitted.map { it.action })

        // Ads keep a free page between them; a no-ad (placed at the page it was given) does not take its page.
        val noAd = Ad().apply { ad_type = Ad.TYPE_NO_AD; page = 5 }
        manager.onPageLanded(5, noAd, 1, null, null, null) { placed += it }
        assertEquals(4, manager.lastPlacedPage)
        val next = Ad().apply { ad_id = 6; ad_type = Ad.TYPE_NATIVE_AD; impression_value = "imp-6" }
        // With the last placed page at 4, page 5 is too close, so this ad is not placed here and
        // is placed only on landing at page 6.
        manager.onPageLanded(5, next, 1, null, null, null) { placed += it }
        manager.onPageLanded(6, next, 1, null, null, null) { placed += it }
        assertEquals(listOf(ad, noAd, next), placed)
        assertEquals(6, manager.lastPlacedPage)
    }
}

package flipboard.service

import flipboard.io.ItemCache
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.Backend

@RunWith(RobolectricTestRunner::class)
@Config(application = Backend.App::class)
class FeedSectionUpdaterTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = Backend.start(user = null)
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    @Test
    fun refreshLoadsTheFeedAndKeepsItOnDisk() {
        val travel = FlipboardManager.instance.user.getOrCreateSectionById("flipboard/topic%2Ftravel")
        assertTrue(FeedSectionUpdater.refreshSection(travel, false, false))
        // One refresh of a section at a time: a second one while it runs is skipped.
        assertFalse(FeedSectionUpdater.refreshSection(travel, false, false))
        Backend.settle(50) { !travel.isRefreshing }

        val ids = listOf("i6", "i7", "i8")
        assertEquals(ids, travel.items.filter { it.type == "post" }.map { it.id })
        // The refreshed items are in the item cache, read back as the next start reads them.
        assertEquals(ids, ItemCache.readItemsFromDiskById(travel.remoteId).filter { it.type == "post" }.map { it.id })
        assertEquals("Night trains return to the mountains", travel.findItem("i6")?.title)
    }
}

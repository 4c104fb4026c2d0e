/*
 * Checks the wording TimeFormatter.formatTimeAgo returns, with Robolectric's application context,
 * for times a few minutes, half an hour and a full day before now.
 */
package actions

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TimeFormatterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val minute = 60_000L

    @Test
    fun recentTimesReadAsJustNowThenMinutesThenYesterday() {
        // All three offsets count back from this one clock reading, taken before any call.
        val now = System.currentTimeMillis()
        assertEquals("Just now", TimeFormatter.formatTimeAgo(context, now - 4 * minute).toString())
        assertEquals("Minutes ago: 30", TimeFormatter.formatTimeAgo(context, now - 30 * minute).toString())
        assertEquals("Yesterday", TimeFormatter.formatTimeAgo(context, now - 24 * 60 * minute).toString())
    }
}

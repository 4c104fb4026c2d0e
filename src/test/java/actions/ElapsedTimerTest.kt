/*
 * Checks that ElapsedTimer reports a start only when it first becomes visible, and reports the
 * visible time when it is hidden again; a hide before any show, and repeated calls with the same
 * value, add no events.
 */
package actions

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ElapsedTimerTest {
    @Test
    fun reportsStartOnceAndTheVisibleTimeWhenHidden() {
        val events = mutableListOf<String>()
        val timer = ElapsedTimer(object : ElapsedTimer.TimerListener {
            override fun onStarted() { events += "started" }
            override fun onStopped(elapsed: Long) { events += "stopped $elapsed" }
        })

        timer.setVisible(false)
        timer.setVisible(true)
        timer.setVisible(true)
        // The Robolectric clock moves 500 ms, which is the elapsed value expected in the stop
        // event.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        timer.setVisible(false)
        timer.setVisible(false)

        assertEquals(listOf("started", "stopped 500"), events)
    }
}

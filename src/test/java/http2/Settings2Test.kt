/*
 * Checks the HTTP/2 settings holder. Unset ids answer their defaults, or the fallback passed in,
 * and set ignores ids outside its accepted range. merge copies only the ids the other object
 * assigned, leaving this object's own values in place.
 */
package http2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class Settings2Test {
    @Test
    fun unsetValuesFallBackAndMergeCopiesOnlyAssignedIds() {
        val settings = Settings2()
        assertEquals(-1, settings.enablePush())
        assertEquals(Settings2.DEFAULT_INITIAL_WINDOW_SIZE, settings.initialWindowSize())
        assertEquals(Int.MAX_VALUE, settings.maxConcurrentStreams())
        assertEquals(16384, settings.maxFrameSize(16384))

        // Only the first two calls take effect: ids 10 and -1 are dropped, which is why size() is
        // 2.
        settings.set(1, 0).set(Settings2.INITIAL_WINDOW_SIZE, 1000).set(10, 5).set(-1, 5)
        assertEquals(0, settings.enablePush())
        assertEquals(1000, settings.initialWindowSize())
        assertEquals(2, settings.size())

        val other = Settings2().set(Settings2.MAX_CONCURRENT_STREAMS, 100).set(5, 32768)
        settings.merge(other)
        assertEquals(100, settings.maxConcurrentStreams())
        assertEquals(32768, settings.maxFrameSize(16384))
        assertEquals(1000, settings.initialWindowSize())
        // Four ids are now set: the two set earlier plus the two merged in. The window size, never
        // set on the other object, keeps its 1000.
        assertEquals(4, settings.size())
        assertFalse(settings.isSet(2))
    }
}

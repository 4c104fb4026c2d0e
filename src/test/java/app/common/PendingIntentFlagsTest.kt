/*
 * Checks that PendingIntentFlags.withMutabilityFlag adds FLAG_MUTABLE when asked for mutable and
 * FLAG_IMMUTABLE otherwise, and keeps the FLAG_UPDATE_CURRENT bit it was given.
 */
package app.common

import android.app.PendingIntent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PendingIntentFlagsTest {
    @Test
    fun addsTheMutabilityFlagAskedForAndKeepsTheOthers() {
        val flags = PendingIntent.FLAG_UPDATE_CURRENT
        assertEquals(flags or PendingIntent.FLAG_MUTABLE, PendingIntentFlags.withMutabilityFlag(flags, true))
        assertEquals(flags or PendingIntent.FLAG_IMMUTABLE, PendingIntentFlags.withMutabilityFlag(flags, false))
    }
}

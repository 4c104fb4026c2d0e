/*
 * Checks CircleTransform on a 100 by 60 bitmap: the result is 60 by 60, the length of the shorter
 * side, and the source bitmap is recycled.
 */
package actions

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CircleTransformTest {
    @Test
    fun cropsToSquareOfTheShorterSideAndRecyclesTheSource() {
        val source = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888)
        val result = CircleTransform(2, 0).transform(source)
        assertEquals(60, result.width)
        assertEquals(60, result.height)
        assertTrue(source.isRecycled)
    }
}

/*
 * Checks FocusCropTransformation with a focus at the centre. A 200 by 400 bitmap becomes a new 100
 * by 100 bitmap and the source is recycled. A 200 by 200 bitmap, which already has the target
 * aspect, comes back as the same object and is not recycled. A target width of 0 throws
 * IllegalArgumentException.
 */
package actions

import android.graphics.Bitmap
import android.graphics.PointF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FocusCropTransformationTest {
    private val centre = PointF(0.5f, 0.5f)

    @Test
    fun cropsOtherAspectsToTheTargetSizeAndKeepsAMatchingOne() {
        val tall = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888)
        val cropped = FocusCropTransformation(100, 100, centre).transform(tall)
        assertEquals(100, cropped.width)
        assertEquals(100, cropped.height)
        assertTrue(tall.isRecycled)

        val square = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        assertSame(square, FocusCropTransformation(100, 100, centre).transform(square))
        assertFalse(square.isRecycled)

        assertThrows(IllegalArgumentException::class.java) {
            FocusCropTransformation(0, 100, centre).transform(square)
        }
    }
}

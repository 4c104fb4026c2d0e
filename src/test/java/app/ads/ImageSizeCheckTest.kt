package app.ads

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ImageSizeCheckTest {
    @Test
    fun scaledImageMayExceedTheViewOnlyByTheScaledFudge() {
        // fudge 4 at scale 2 allows 16 px over the view in each direction
        assertTrue(ImageSizeCheck.isViewable(200, 100, 384, 184, 2f, 4))
        assertFalse(ImageSizeCheck.isViewable(201, 100, 384, 184, 2f, 4))
        assertFalse(ImageSizeCheck.isViewable(200, 101, 384, 184, 2f, 4))
    }
}

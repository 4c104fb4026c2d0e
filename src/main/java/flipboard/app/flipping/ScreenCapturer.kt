/*
 * A capture is a bitmap the size of the view in ARGB_8888, filled with the colour and then drawn
 * over by the view. create does not use its context.
 */
package flipboard.app.flipping

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/**
 * Draws a view into a bitmap over the given background color; recycle the capture once used.
 */
class ScreenCapturer private constructor(private val backgroundColor: Int) {

    class Capture(private val bitmap: Bitmap) {
        fun getBitmap(): Bitmap = bitmap
    }

    fun capture(view: View): Capture? {
        // A view with zero width or height, such as one not yet laid out, gets no capture, because
        // a bitmap needs positive sizes.
        if (view.width <= 0 || view.height <= 0) {
            return null
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(backgroundColor)
        view.draw(canvas)
        return Capture(bitmap)
    }

    companion object {
        @JvmStatic
        fun create(context: Context, backgroundColor: Int): ScreenCapturer = ScreenCapturer(backgroundColor)

        @JvmStatic
        fun recycle(capture: Capture?) {
            // A null capture is accepted and does nothing.
            capture?.getBitmap()?.recycle()
        }
    }
}

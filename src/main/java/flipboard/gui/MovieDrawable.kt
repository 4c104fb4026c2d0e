/*
 * Plays an animated Movie as a Drawable. While it is started, each draw picks the frame from the
 * time since start, modulo the movie's duration, scales the movie to the bounds, and asks to be
 * drawn again. This keeps frames coming until stop. Stop only clears the flag, so the loop ends
 * after the next draw.
 */
package flipboard.gui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Movie
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock

/**
 * Plays a decoded GIF [Movie], scaled to the drawable's bounds, while it is started.
 */
class MovieDrawable(val movie: Movie) : Drawable(), Animatable {
    private var startTime = 0L
    private var running = false

    override fun draw(canvas: Canvas) {
        val duration = movie.duration()
        if (running && duration > 0) {
            // With a 1000 ms movie and 2500 ms since start, setTime gets 500. A zero duration
            // skips this step to avoid taking a modulo by zero.
            movie.setTime(((SystemClock.uptimeMillis() - startTime) % duration).toInt())
        }
        val width = movie.width()
        val height = movie.height()
        canvas.save()
        if (width > 0 && height > 0) {
            // Scales about the bounds' top-left, so the movie drawn there fills the bounds; a
            // 100x50 movie in 200x200 bounds scales by 2 and 4. A zero-sized movie is drawn
            // unscaled, which avoids dividing by zero.
            canvas.scale(bounds.width().toFloat() / width, bounds.height().toFloat() / height, bounds.left.toFloat(), bounds.top.toFloat())
        }
        movie.draw(canvas, bounds.left.toFloat(), bounds.top.toFloat())
        canvas.restore()
        if (running) {
            // Requesting another draw is what advances the animation frame by frame.
            invalidateSelf()
        }
    }

    override fun getIntrinsicWidth(): Int = movie.width()

    override fun getIntrinsicHeight(): Int = movie.height()

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = if (movie.isOpaque) PixelFormat.OPAQUE else PixelFormat.TRANSLUCENT

    override fun start() {
        if (!running) {
            running = true
            // The start time is recorded so that playback begins at frame 0; a second start while
            // running is ignored rather than restarting.
            startTime = SystemClock.uptimeMillis()
            invalidateSelf()
        }
    }

    override fun stop() {
        running = false
    }

    override fun isRunning(): Boolean = running
}

package flipboard.model

import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable

import base.Subscription

/**
 * An image as the server sends it: the same picture at several sizes, its original size, and
 * hints (comma-separated, e.g. "domcolor-ff0000-00ff00,focus-320-180,nocrop,still,graphic").
 * An image built from one URL (an ad's creative) uses that URL at every size.
 */
class Image(url: String? = null, thumbnailUrl: String? = null) : Subscription() {
    var originalURL: String? = url
    var smallURL: String = thumbnailUrl ?: url ?: ""
    var mediumURL: String = url ?: ""
    var largeURL: String = url ?: ""
    var xlargeURL: String = url ?: ""
    var original_width: Int = 0
    var original_height: Int = 0
    var original_hints: String? = null
    var attribution: String? = null
    var videoURL: String? = null
    var canSaveImage: Boolean = true
    /** The color (ARGB) to show behind the image, when the server names one. */
    var backgroundColorHint: Long? = null

    /** An image already loaded in memory (an ad SDK hands one over); not sent or stored. */
    @Transient
    private var loadedDrawable: Drawable? = null

    val drawable: Drawable? get() = loadedDrawable

    private fun hasHint(hint: String) = original_hints?.split(',')?.any { it.trim() == hint } ?: false

    val isStill: Boolean get() = hasHint("still")

    fun isGraphic(): Boolean = hasHint("graphic")

    fun noCrop(): Boolean = original_hints?.contains("nocrop") ?: false

    /** Wide enough and not a graphic or an uncroppable image. */
    fun canShowFullBleed(): Boolean = !isGraphic() && !noCrop() && original_width > 0 && original_height > 0

    fun aspectRatio(): Float = if (original_height > 0) original_width.toFloat() / original_height else 0f

    /** The colors of a "domcolor-" hint, empty when there is none. */
    val dominantColors: IntArray
        get() {
            val hint = original_hints?.split(',')?.firstOrNull { it.startsWith("domcolor-") } ?: return IntArray(0)
            return hint.removePrefix("domcolor-").split('-').filter { it.isNotEmpty() }.mapNotNull {
                try {
                    Color.parseColor("#$it")
                } catch (e: IllegalArgumentException) {
                    null
                }
            }.toIntArray()
        }

    /** The point a crop keeps in view, from a "focus-X-Y" hint, in pixels of the original. */
    val focus: PointF?
        get() {
            val hint = original_hints?.split(',')?.firstOrNull { it.startsWith("focus-") } ?: return null
            val parts = hint.removePrefix("focus-").split('-')
            val x = parts.getOrNull(0)?.toFloatOrNull() ?: return null
            val y = parts.getOrNull(1)?.toFloatOrNull() ?: return null
            return PointF(x, y)
        }

    private fun sizes() = listOf(smallURL, mediumURL, largeURL, xlargeURL)

    /** The URL to show the image by: its largest size. */
    val image: String? get() = largestAvailableUrl

    val largestAvailableUrl: String?
        get() = sizes().lastOrNull { it.isNotEmpty() } ?: originalURL

    /** Whether the image has any URL to load it from. */
    fun hasValidUrl(): Boolean = !largestAvailableUrl.isNullOrEmpty()

    /** The smallest size that still covers width x height; the largest one when none does. */
    fun getBestFitUrl(width: Int, height: Int): String? {
        val longest = maxOf(width, height)
        val wanted = when {
            longest <= SMALL_MAX -> 0
            longest <= MEDIUM_MAX -> 1
            longest <= LARGE_MAX -> 2
            else -> 3
        }
        val all = sizes()
        return all.drop(wanted).firstOrNull { it.isNotEmpty() }
            ?: all.take(wanted).lastOrNull { it.isNotEmpty() }
            ?: originalURL
    }

    fun setDrawable(drawable: Drawable?) {
        loadedDrawable = drawable
    }

    companion object {
        const val SMALL_MAX = 240
        const val MEDIUM_MAX = 500
        const val LARGE_MAX = 1000
    }
}

package app.common

import android.content.Context
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrixColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.LruCache

/**
 * Utilities related to manipulating colors.
 */
object ColorUtils {
  // Caches color filters by color.
  private val colorFilterCache = LruCache<Int, ColorFilter>(30)

  /**
   * Parses a string as a hex color, returning black if it is not a valid color.
   */
  @JvmStatic
  fun parseColor(color: String?) = parseColorOrDefault(color)

  @JvmStatic
  fun parseColorOrDefault(color: String?): Int {
    // A null input becomes the text "#null", which fails to parse and falls back to black.
    return try {
      Color.parseColor("#" + color)
    } catch (iae: IllegalArgumentException) {
      iae.printStackTrace()
      Color.BLACK
    }
  }

  @JvmStatic
  fun getColorFilter(color: Int): ColorFilter {
    val cache = colorFilterCache
    var colorFilter = cache.get(color)
    // Cache is keyed by the full ARGB int, so colors differing only in alpha get separate filters;
    // at most 30 are kept.
    if (colorFilter == null) {
      // Paints every pixel in the color's RGB, scaling the source alpha by the color's alpha.
      colorFilter = ColorMatrixColorFilter(floatArrayOf(
          0.toFloat(), 0.toFloat(), 0.toFloat(), 0.toFloat(), (color shr 16 and 0xFF).toFloat(),
          0.toFloat(), 0.toFloat(), 0.toFloat(), 0.toFloat(), (color shr 8 and 0xFF).toFloat(),
          0.toFloat(), 0.toFloat(), 0.toFloat(), 0.toFloat(), (color and 0xFF).toFloat(),
          0.toFloat(), 0.toFloat(), 0.toFloat(), (color shr 24 and 0xFF) / 255.0f,
          0.toFloat()))
      cache.put(color, colorFilter)
    }
    return colorFilter
  }

  @JvmStatic
  fun getColorFilterForRes(context: Context, res: Int): ColorFilter {
    return ColorUtils.getColorFilter(context.getColorCompat(res))
  }

  /**
   * Modifies only the alpha component of a color.
   *
   * @param alphaFactor the factor by which the alpha is scaled
   * @return [color] with its alpha scaled by the given [alphaFactor], kept within [0, 255]
   */
  @JvmStatic
  fun withAlphaFactor(color: Int, alphaFactor: Float): Int {
    // Example: alpha 0x80 (128) with factor 0.5 gives 64.5, truncated to 64; the 0.5 added before
    // truncation rounds to nearest, and the result is clamped to 0..255.
    val baseAlpha = color shr 24 and 0xff
    return Color.argb((baseAlpha * alphaFactor + 0.5f).toInt().coerceIn(0, 255), color shr 16 and 0xFF,
        color shr 8 and 0xFF, color and 0xFF)
  }

  /**
   * Sets the drawable to use the specified color tint.
   * The method returns [drawable], marked as mutable.
   *
   * @param color the color to apply to [drawable]
   * @return [drawable], with its color changed to [color]
   */
  @JvmStatic
  fun tintDrawable(drawable: Drawable, color: Int): Drawable {
    // Mutating first keeps the filter from changing other drawables that share the same constant
    // state.
    drawable.mutate()
    drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    return drawable
  }

  /**
   * Adds pressed-state feedback in [color] to a drawable: a ripple on Lollipop and later,
   * a pressed-state layer before. Returns [drawable] unchanged if the color is fully transparent.
   *
   * @param drawable the `Drawable` to which the feedback is added
   * @param color    the color of the feedback
   */
  fun applyRipple(drawable: Drawable?, color: Int): Drawable? {
    // Unsigned shift reads the alpha byte; a fully transparent color skips the feedback layer
    // entirely.
    if (color ushr 24 != 0) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // The drawable becomes the ripple content; the null mask bounds the ripple by that
        // content.
        return android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList(arrayOf(intArrayOf(android.R.attr.state_pressed)), intArrayOf(color)), drawable, null)
      }

      val rippleDrawable = StateListDrawable()
      rippleDrawable.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(color))
      // With no drawable, the pressed-state list stands alone; otherwise it is layered on top so
      // it covers the drawable when pressed.
      return if (drawable == null) rippleDrawable else LayerDrawable(arrayOf(drawable, rippleDrawable))
    }
    return drawable
  }
}

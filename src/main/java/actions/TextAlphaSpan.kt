package actions

import android.graphics.Color
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance

import kotlin.math.roundToInt

/**
 * A span for adjusting the opacity of an applied span without interfering with other spans
 * @param alphaFactor the transparency used as a multiplier for the already established opacity
 */
class TextAlphaSpan(private val alphaFactor: Float) : CharacterStyle(), UpdateAppearance {
        /**
         * Scales only the alpha byte and keeps RGB. For example, an alpha of 200 with alphaFactor
         * 0.5 gives 100, so stacked spans multiply their opacities.
         */
        override fun updateDrawState(tp: TextPaint) {
            val color: Int = tp.getColor()
            val alpha = (color.ushr(24) * alphaFactor).roundToInt()
            val red: Int = color ushr 16 and 0xFF
            val green: Int = color ushr 8 and 0xFF
            val blue: Int = color and 0xFF
            tp.setColor(Color.argb(alpha, red, green, blue))
        }
}

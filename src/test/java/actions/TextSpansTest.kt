/*
 * Checks the text spans against a real TextPaint with native graphics. TextAlphaSpan multiplies
 * the paint's current alpha and keeps its RGB channels, so two 0.5 spans take the alpha from 200
 * to 100 and then to 50. TypefaceSpan sets its typeface and fakes only the styles the paint asked
 * for that the new typeface lacks.
 */
package actions

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextPaint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextSpansTest {
    @Test
    fun alphaSpanScalesOnlyTheOpacityAndStackedSpansMultiply() {
        val paint = TextPaint().apply { color = Color.argb(200, 10, 20, 30) }
        TextAlphaSpan(0.5f).updateDrawState(paint)
        assertEquals(Color.argb(100, 10, 20, 30), paint.color)
        TextAlphaSpan(0.5f).updateDrawState(paint)
        assertEquals(50, Color.alpha(paint.color))
    }

    @Test
    fun typefaceSpanFakesOnlyTheStylesTheNewTypefaceLacks() {
        val plain = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
        val boldItalicPaint = TextPaint().apply { typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC) }
        // A bold-italic paint given a plain serif typeface gets fake bold, and a -0.25 skew in
        // place of italic.
        TypefaceSpan(plain).updateMeasureState(boldItalicPaint)
        assertSame(plain, boldItalicPaint.typeface)
        assertTrue(boldItalicPaint.isFakeBoldText)
        assertEquals(-0.25f, boldItalicPaint.textSkewX, 0f)

        // the new typeface is already bold: nothing faked
        val boldPaint = TextPaint().apply { typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) }
        // This case goes through updateDrawState, and the bold the paint asks for is already in
        // the new typeface.
        TypefaceSpan(Typeface.create(Typeface.SERIF, Typeface.BOLD)).updateDrawState(boldPaint)
        assertFalse(boldPaint.isFakeBoldText)
        assertEquals(0f, boldPaint.textSkewX, 0f)
    }
}

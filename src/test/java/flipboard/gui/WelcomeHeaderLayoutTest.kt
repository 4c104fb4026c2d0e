/*
 * Lays out WelcomeHeaderLayout at a fixed size and checks where its parts land. On a 600x2000
 * screen, the square, rectangle and bottom area rows are visible below a background 600 high, and
 * the continue button ends at the bottom edge. On a 600x610 screen, those rows are GONE and the
 * background grows to the full 610.
 */
package flipboard.gui

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import app.resources.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WelcomeHeaderLayoutTest {
    private fun laidOut(width: Int, height: Int): WelcomeHeaderLayout {
        // Built under AppTheme so that themed attributes resolve when the layout's views are
        // created.
        val layout = WelcomeHeaderLayout(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        layout.findViewById<TextView>(R.id.welcomeHeader)!!.text = "Welcome"
        layout.findViewById<TextView>(R.id.welcomeSubheader)!!.text = "Pick what you like"
        layout.continueButton.text = "Continue"
        // Exact specs force the tested width and height, whatever the content asks for.
        layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout.layout(0, 0, width, height)
        return layout
    }

    @Test
    fun tallScreensStackTheTileRowsBelowTheTopSquareAndButtonSitsAtTheBottom() {
        val layout = laidOut(600, 2000)
        val square = layout.findViewById<View>(R.id.welcomeSecondRowSquare)!!
        val rectangle = layout.findViewById<View>(R.id.welcomeThirdRowRectangle)!!
        val bottomArea = layout.findViewById<View>(R.id.welcomeBottomArea)!!
        assertEquals(View.VISIBLE, square.visibility)
        // At width 600, the square is 200 on each side, a third of the width, and starts 200 down.
        assertEquals(listOf(200, 200, 200), listOf(square.top, square.width, square.height))
        // The rectangle is two squares wide, 400x200, in the next row starting at 400.
        assertEquals(listOf(400, 400, 200), listOf(rectangle.top, rectangle.width, rectangle.height))
        // The bottom area runs from 600 to the 2000 height, so its height is 2000 - 600 = 1400.
        assertEquals(listOf(600, 1400), listOf(bottomArea.top, bottomArea.height))
        assertEquals(600, layout.findViewById<View>(R.id.welcomeBackground)!!.height)
        assertEquals(2000, layout.continueButton.bottom)
    }

    @Test
    fun shortScreensDropTheTileRowsAndStretchTheBackground() {
        val layout = laidOut(600, 610)
        listOf(R.id.welcomeSecondRowSquare, R.id.welcomeThirdRowRectangle, R.id.welcomeBottomArea).forEach {
            assertEquals(View.GONE, layout.findViewById<View>(it)!!.visibility)
        }
        assertEquals(610, layout.findViewById<View>(R.id.welcomeBackground)!!.height)
        assertEquals(610, layout.continueButton.bottom)
    }
}

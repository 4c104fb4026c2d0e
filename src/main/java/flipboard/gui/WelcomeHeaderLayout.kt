/*
 * Lays out a welcome screen: a background, a logo centred in a top square, optional second and
 * third rows, header and subheader text, and a continue button pinned to the bottom. onMeasure
 * shrinks the text until it fits. It then sets smallLayout, which hides the rows and recolours the
 * text when the text and button don't fit below the top area. onLayout reads that flag and the
 * measured sizes, so it depends on a measure pass having run first, which is the normal view
 * order. In both layouts the header texts are centred in the space between the last placed row and
 * the button.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.resources.R.attr as ColorRes
import app.resources.R.id as IdRes
import res.R.layout as LayoutRes
import res.R.color as PaletteRes
import app.common.getThemeValue

/**
 * Only a Context constructor exists, so the view is built in code rather than inflated from XML,
 * and the lint warning about this is suppressed.
 */
@SuppressLint("ViewConstructor")
class WelcomeHeaderLayout(context: Context) : MarginViewGroup(context) {
    private val backgroundView by bindView<View>(IdRes.welcomeBackground)
    private val secondRowSquareView by bindView<View>(IdRes.welcomeSecondRowSquare)
    private val thirdRowRectangleView by bindView<View>(IdRes.welcomeThirdRowRectangle)
    private val bottomAreaView by bindView<View>(IdRes.welcomeBottomArea)
    private val logoView by bindView<ImageView>(IdRes.welcomeLogo)
    private val headerView by bindView<TextView>(IdRes.welcomeHeader)
    private val subheaderView by bindView<TextView>(IdRes.welcomeSubheader)
    val continueButton by bindView<IconButton>(IdRes.welcomeContinueButton)
    private val textColorForSmallDevices: Int by bindColor(PaletteRes.welcomeTextColorSmall)
    private val textColor = context.getThemeValue(ColorRes.welcomeTextColor)
    /**
     * Set by onMeasure and read by onLayout to decide whether the rows are placed.
     */
    private var smallLayout = false

    init {
        LayoutInflater.from(context).inflate(LayoutRes.welcomeHeader, this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        // Child coordinates are relative to this view, hence right minus left; children span from
        // paddingLeft to this edge.
        val rightWithPadding = right - left - paddingRight
        val top1 = paddingTop
        val horizontalBounds = MarginViewGroup
        // background starts at the top
        horizontalBounds.layoutTop(backgroundView, top1, paddingLeft, rightWithPadding, 1)

        // logo goes in top square
        val squareSide = (rightWithPadding - paddingLeft) / 3
        horizontalBounds.run {
            // Centres the logo vertically in the top square: with squareSide 360 and a logo 120
            // tall including margins, logoTop is paddingTop plus 120.
            val logoTop = top1 +
                    (squareSide - getMeasuredHeightWithMargins(logoView)) / 2
            layoutTop(logoView, logoTop, paddingLeft, rightWithPadding, 1)
        }
        // Rows start below the top square; the value each layoutTop call returns is added to curY
        // to move below the row just placed.
        var curY: Int = top1 + squareSide

        // In the small layout the rows are hidden, so curY stays at the bottom of the top square
        // and the texts centre between that point and the button.
        if (!smallLayout) {
            curY += horizontalBounds.layoutTop(secondRowSquareView, curY, paddingLeft, rightWithPadding, 5)
            curY += horizontalBounds.layoutTop(thirdRowRectangleView, curY, paddingLeft, rightWithPadding, 5)
            // bottom area below the rows
            horizontalBounds.layoutTop(bottomAreaView, curY, paddingLeft, rightWithPadding, 1)
        }

        // button always at the bottom
        val bottomBound = bottom - top - paddingBottom
        // The button is placed upward from bottomBound, and subtracting the returned amount gives
        // its top edge, which is the lower limit for the texts.
        val buttonTop = bottomBound - horizontalBounds.layoutAboveBottom(continueButton, bottomBound, paddingLeft, rightWithPadding, 1)
        // center the header texts in the space between the rows and the button
        val extraSpace = buttonTop - curY -
                (getMeasuredHeightWithMargins(headerView) + getMeasuredHeightWithMargins(subheaderView))
        // Half the spare space goes above the header: with buttonTop 1700, curY 1080 and texts 300
        // tall, extraSpace is 320 and headerTop is 1240.
        val headerTop = curY + extraSpace / 2
        curY = headerTop + horizontalBounds.layoutTop(headerView, headerTop, paddingLeft, rightWithPadding, 1)
        horizontalBounds.layoutTop(
                view = subheaderView,
                top = curY,
                left = paddingLeft,
                right = rightWithPadding,
                gravity = 1
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        // The button is measured first because its height limits the space left for the texts.
        measureChildView(continueButton, widthMeasureSpec, heightMeasureSpec)
        val buttonHeight = MarginViewGroup.getMeasuredHeightWithMargins(continueButton)
        // The space below the top area, which is as tall as the view is wide, minus the button.
        // For example, a view 1920 high and 1080 wide with a 200 button leaves 640.
        val topContentHeight = height - width - buttonHeight

        // shrink the text until it fits
        var headerTextSize = 46F
        var subheaderTextSize = 18F
        var textSizeAttempts = 8
        var textHeight: Int
        // Each pass measures, then lowers the sizes by 2 and 1 dip, and stops once the texts fit
        // or after 8 passes. The smallest sizes tried are therefore 32 and 11 dip, and the test
        // uses the height from the last measure.
        do {
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, headerTextSize)
            subheaderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, subheaderTextSize)
            measureChildView(headerView, widthMeasureSpec, heightMeasureSpec)
            measureChildView(subheaderView, widthMeasureSpec, heightMeasureSpec)
            headerTextSize -= 2F
            subheaderTextSize -= 1F
            textSizeAttempts--
            textHeight = MarginViewGroup.run {
                getMeasuredHeightWithMargins(headerView) + getMeasuredHeightWithMargins(subheaderView)
            }
        } while (textSizeAttempts > 0 && textHeight > topContentHeight)

        // use the small layout if the text and button don't fit below the top square
        smallLayout = height - width < textHeight + buttonHeight
        // A third of the full width: 1080 gives 360, making the second row 360 square and the
        // third row 720 by 360.
        val squareSize = width / 3
        // In the small layout the texts get the whole height below the top square, so they return
        // to the full 46 and 18 dip and use the small-device colour.
        if (smallLayout) {
            secondRowSquareView.visibility = View.GONE
            thirdRowRectangleView.visibility = View.GONE
            bottomAreaView.visibility = View.GONE
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 46F)
            subheaderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
            measureChildView(headerView, widthMeasureSpec, heightMeasureSpec)
            measureChildView(subheaderView, widthMeasureSpec, heightMeasureSpec)
            headerView.setTextColor(textColorForSmallDevices)
            subheaderView.setTextColor(textColorForSmallDevices)
        } else {
            secondRowSquareView.visibility = View.VISIBLE
            secondRowSquareView.layoutParams.also {
                it.width = squareSize
                it.height = squareSize
            }
            measureChildView(secondRowSquareView, widthMeasureSpec, heightMeasureSpec)
            thirdRowRectangleView.visibility = View.VISIBLE
            thirdRowRectangleView.layoutParams.also {
                it.width = squareSize * 2
                it.height = squareSize
            }
            measureChildView(thirdRowRectangleView, widthMeasureSpec, heightMeasureSpec)
            bottomAreaView.visibility = View.VISIBLE
            bottomAreaView.layoutParams.also {
                it.width = width
                // The bottom area fills everything below the top square.
                it.height = height - width
            }
            measureChildView(bottomAreaView, widthMeasureSpec, heightMeasureSpec)
            headerView.setTextColor(textColor)
            subheaderView.setTextColor(textColor)
        }
        // The background is a width-sized square normally, or the full height in the small layout.
        backgroundView.layoutParams.also {
            it.width = width
            it.height = if (smallLayout) height else width
        }
        measureChildView(backgroundView, widthMeasureSpec, heightMeasureSpec)
        // The logo's height is fixed at a third of squareSize, 120 for a 1080 width, while its
        // width follows the parent's spec.
        logoView.measure(
                widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(
                        squareSize / 3, View.MeasureSpec.EXACTLY
                )
        )
        // The spec sizes are used directly, whatever their mode.
        setMeasuredDimension(width, height)
    }

    companion object {}
}

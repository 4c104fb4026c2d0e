/*
 * Lays out a reorderable list row in code: an image at the start edge, the title text and icon on
 * one row with the personalize button below them, and the reorder handle and remove button at the
 * end edge, mirrored for right-to-left layouts. onMeasure gives the title text the width left
 * after the other children. onLayout moves an offset inward from each edge through the placement
 * helpers.
 */
package ads

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.common.getThemeValue
import app.resources.R.attr as ColorRes
import app.resources.R.id as IdRes
import app.resources.R.layout as LayoutRes
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import kotlin.math.max

class ReorderableItemView(context: Context) : MarginViewGroup(context) {
    val itemImageView: ImageView by bindView(IdRes.itemImage)
    val titleTextView: TextView by bindView(IdRes.titleText)
    val titleIconView: View by bindView(IdRes.titleIcon)
    val personalizeButton: View by bindView(IdRes.personalizeButton)
    val removeButton: ImageView by bindView(IdRes.removeButton)
    val reorderHandleView: View by bindView(IdRes.reorderHandle)

    init {
        // The children must be inflated into this group before any bound view property is read.
        inflate(context, LayoutRes.item_reorderable, this)
        setBackgroundColor(getThemeValue(context, ColorRes.itemBackground))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        val rtl: Boolean = layoutDirection == View.LAYOUT_DIRECTION_RTL

        // The offset starts at the start edge: 0 for left-to-right and width for right-to-left.
        var offset = if (rtl) width else 0
        offset += placeReversed(itemImageView, offset, 0, height, Gravity.CENTER_VERTICAL, rtl)

        val personalizeButtonHeight: Int = personalizeButton.measuredHeightWithMargins
        val titleIconHeight: Int = titleIconView.measuredHeightWithMargins
        val titleTextHeight: Int = titleTextView.measuredHeightWithMargins
        val topText: Int = max(titleTextHeight, titleIconHeight)
        val middleAlignedTop: Int = height + 0
        // This centres the title row and the button as one block. For example, with height 100, a
        // title row of 30 and a button of 20, (100-30-20)/2 is 25, so the button's bottom sits at
        // 75 and the block spans 25 to 75.
        val personalizeButtonCentersVertically: Int = height - (middleAlignedTop - topText - personalizeButtonHeight) / 2

        // The personalize button sits below the title row and does not advance the offset
        placeReversed(personalizeButton, offset, 0, personalizeButtonCentersVertically, Gravity.BOTTOM, rtl)

        // The title row's bottom sits on the button's top (75-20=55 in the example). A shorter
        // child is raised by half the height difference, so a 24-pixel text ends at 52 and stays
        // centred beside a 30-pixel icon.
        val topTextVerticalCenterInParent: Int = personalizeButtonCentersVertically - personalizeButtonHeight
        val hiddenOffsetTitleText: Int = (topText - titleTextHeight) / 2
        offset += placeReversed(titleTextView, offset, 0, topTextVerticalCenterInParent - hiddenOffsetTitleText, Gravity.BOTTOM, rtl)

        val hiddenOffsetIcon: Int = (topText - titleIconHeight) / 2
        offset += placeReversed(titleIconView, offset, 0, topTextVerticalCenterInParent - hiddenOffsetIcon, Gravity.BOTTOM, rtl)

        // The offset restarts at the end edge, so the reorder handle is outermost and the remove
        // button lies just inward of it.
        offset = (if (rtl) 0 else width)
        offset += placeByDirection(reorderHandleView, offset, 0, height, Gravity.CENTER_VERTICAL, rtl)

        placeByDirection(removeButton, offset, 0, height, Gravity.CENTER_VERTICAL, rtl)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var usedWidth = 0
        measureView(itemImageView, widthMeasureSpec, heightMeasureSpec)
        usedWidth += itemImageView.measuredWidthWithMargins
        measureView(removeButton, widthMeasureSpec, heightMeasureSpec)
        usedWidth += removeButton.measuredWidthWithMargins
        measureView(reorderHandleView, widthMeasureSpec, heightMeasureSpec)
        usedWidth += reorderHandleView.measuredWidthWithMargins
        // The personalize button is limited only by the image, remove and handle widths. Its own
        // width is not added to usedWidth because it sits on a separate row below the title.
        measureChildWithMargins(personalizeButton, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)
        measureView(titleIconView, widthMeasureSpec, heightMeasureSpec)
        usedWidth += titleIconView.measuredWidthWithMargins
        // The title text is measured last and gets whatever width remains after the image, remove
        // button, reorder handle and icon.
        measureChildWithMargins(titleTextView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)
    }
}

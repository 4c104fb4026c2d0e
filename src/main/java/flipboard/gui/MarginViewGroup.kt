package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * Base ViewGroup that knows about margins.
 */
abstract class MarginViewGroup : ViewGroup {

    /** The measure and layout helpers, also usable outside a MarginViewGroup. */
    companion object LayoutHelper {
        /**
         * @return Left edge x position
         */
        @SuppressLint("RtlHardcoded")
        private fun getHorizontalOffset(
                view: View,
                lp: ViewGroup.MarginLayoutParams,
                width: Int,
                start: Int,
                end: Int,
                gravity: Int
        ): Int {
            // Resolves START/END into LEFT/RIGHT using the view's layout direction, so RTL layouts
            // mirror correctly.
            val direction = Gravity.getAbsoluteGravity(gravity, view.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK
            // Only the horizontal bits are compared, so vertical gravity in the same value does
            // not affect this.
            return when (direction) {
                Gravity.LEFT ->
                    // Align to left margin
                    start + lp.leftMargin
                Gravity.RIGHT ->
                    // Align to right margin
                    end - lp.rightMargin - width
                else ->
                    // Center
                    start + lp.leftMargin + (end - start - lp.leftMargin - width - lp.rightMargin) / 2
            }
        }

        /**
         * @return Top edge y position
         */
        private fun getVerticalOffset(
                lp: ViewGroup.MarginLayoutParams,
                height: Int,
                start: Int,
                end: Int,
                gravity: Int
        ): Int {
            // Only the vertical bits are compared, so horizontal gravity in the same value does
            // not affect this.
            return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.TOP ->
                    // Align to top margin
                    start + lp.topMargin
                Gravity.BOTTOM ->
                    // Align to bottom margin
                    end - lp.bottomMargin - height
                else ->
                    // Center
                    start + lp.topMargin + (end - start - lp.topMargin - height - lp.bottomMargin) / 2
            }
        }

        /**
         * Measure the margin area for the specified child.
         *
         * @param view Child to measure. May be null.
         * @return The area consumed by [view] and its margins
         */
        @JvmStatic
        fun getMeasuredHeightWithMargins(view: View?): Int {
            // GONE children contribute no space, same as a null view.
            return if (view == null || view.visibility == View.GONE) {
                0
            } else {
                // Requires MarginLayoutParams; other params types throw ClassCastException, which
                // checkLayoutParams guards against.
                with(view.layoutParams as ViewGroup.MarginLayoutParams) {
                    topMargin + view.measuredHeight + bottomMargin
                }
            }
        }

        /**
         * Measure the width for the specified child.
         *
         * @param view Child to measure. May be null.
         * @return The width consumed by [view] and its margins
         */
        @JvmStatic
        fun getMeasuredWidthWithMargins(view: View?): Int {
            return if (view == null || view.visibility == View.GONE) {
                0
            } else {
                with(view.layoutParams as ViewGroup.MarginLayoutParams) {
                    leftMargin + view.measuredWidth + rightMargin
                }
            }
        }

        /**
         * Layout the specified child centered within the specified area.
         *
         * @param view Child to layout. May be null.
         * @param left Left edge of the parent content area in pixels.
         * @param top Top edge of the parent content area in pixels.
         * @param right Right edge of the parent content area in pixels.
         * @param bottom Bottom edge of the parent content area in pixels.
         */
        fun layoutCentered(view: View?, left: Int, top: Int, right: Int, bottom: Int) {
            if (view == null || view.visibility == View.GONE) {
                return
            }
            with(view.layoutParams as ViewGroup.MarginLayoutParams) {
                // Center the child, offset by its left/top margins
                val viewHorizontalCenter = (right - left - view.measuredWidth) / 2
                val viewVerticalCenter = (bottom - top - view.measuredHeight) / 2
                val start = left + leftMargin + viewHorizontalCenter
                // This is the child's top edge, not a horizontal end.
                val end = top + topMargin + viewVerticalCenter

                view.layout(start, end, start + view.measuredWidth, end + view.measuredHeight)
            }
        }

        /**
         * Layout a View that should be positioned entirely above the specified bottom edge,
         * respecting its margins.
         *
         * @param view Child view to layout. Must have already been measured.
         * @param bottom Bottom edge of the allowable layout area
         * @param left Left edge to begin layout
         * @param right Right edge to end layout
         * @param gravity Gravity of the view. Valid horizontal gravities are LEFT, RIGHT,
         * and CENTER_HORIZONTAL.
         * @return Space consumed by the view and its margins (heightUsed)
         */
        @JvmStatic
        fun layoutAboveBottom(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int {
            if (view == null || view.visibility == View.GONE) {
                return 0
            }
            with(view.layoutParams as ViewGroup.MarginLayoutParams) {
                val measuredWidth = view.measuredWidth
                val measuredHeight = view.measuredHeight
                val horizontalOffset = getHorizontalOffset(view, this, measuredWidth, left, right, gravity)
                // The child's bottom edge sits at bottom minus its bottom margin and it grows
                // upward from there.
                val verticalOffset = bottom - bottomMargin

                view.layout(
                        horizontalOffset,
                        verticalOffset - measuredHeight,
                        horizontalOffset + measuredWidth,
                        verticalOffset
                )

                // The returned height includes both margins so callers can stack children upward
                // by subtracting it.
                return topMargin + measuredHeight + bottomMargin
            }
        }

        /**
         * Layout a View either left-to-right with [layoutStart] or right-to-left with [layoutEnd]
         * based on the [forward] flag. Both receive the same arguments.
         *
         * @param view Child to layout. Should already have been measured.
         * @return Space consumed by the view and its margins (widthUsed), negated when laid out
         * right-to-left
         */
        fun placeByDirection(
                view: View?,
                startEdge: Int,
                top: Int,
                endEdge: Int,
                bottom: Int,
                forward: Boolean
        ): Int {
            // The end edge and bottom are passed where layoutStart and layoutEnd expect bottom and
            // gravity, so the arguments shift by one position.
            return if (forward) {
                layoutStart(view, startEdge, top, endEdge, bottom)
            } else {
                -layoutEnd(view, startEdge, top, endEdge, bottom)
            }
        }

        /**
         * Layout the specified child in the position described by gravity within the specified bounds.
         * The child will respect its margins. Vertical gravity will layout the child relative to the
         * vertical space, with TOP and BOTTOM respecting any margins defined in the layout params
         * of the child; any other vertical gravity centers it.
         *
         * @param view Child to layout. May be null.
         * @param left Left edge to lay out from
         * @param top Top edge of the allowable layout area
         * @param bottom Bottom edge of the allowable layout area
         * @param gravity Gravity of the view.
         * @return Space consumed by the view and its margins (widthUsed)
         */
        @JvmStatic
        fun layoutStart(view: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (view == null || view.visibility == View.GONE) {
                return 0
            }
            with(view.layoutParams as ViewGroup.MarginLayoutParams) {
                val measuredWidth = view.measuredWidth
                val measuredHeight = view.measuredHeight
                val verticalOffset = getVerticalOffset(this, measuredHeight, top, bottom, gravity)
                // The child is always placed at left plus its left margin; horizontal gravity is
                // ignored here.
                val horizontalOffset = left + leftMargin
                view.layout(
                        horizontalOffset,
                        verticalOffset,
                        horizontalOffset + measuredWidth,
                        verticalOffset + measuredHeight
                )
                // Width used includes both margins so the next child can start after this one.
                return leftMargin + measuredWidth + rightMargin
            }
        }

        /**
         * Layout the specified child in the position described by gravity within the specified bounds
         * and proceeding in a right-to-left fashion. The child will respect its margins. Vertical
         * gravity will layout the child relative to the vertical space, with TOP and BOTTOM
         * respecting any margins defined in the layout params of the child; any other vertical
         * gravity centers it.
         *
         * @param view Child to layout. May be null.
         * @param right Right edge to lay out from
         * @param top Top edge of the allowable layout area
         * @param bottom Bottom edge of the allowable layout area
         * @param gravity Gravity of the view.
         * @return Space consumed by the view and its margins (widthUsed)
         */
        @JvmStatic
        fun layoutEnd(view: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (view == null || view.visibility == View.GONE) {
                return 0
            }
            with(view.layoutParams as ViewGroup.MarginLayoutParams) {
                val measuredWidth = view.measuredWidth
                val measuredHeight = view.measuredHeight
                val verticalOffset = getVerticalOffset(this, measuredHeight, top, bottom, gravity)
                // Mirrors layoutStart: the child's right edge sits at right minus its right
                // margin.
                val horizontalOffset = right - rightMargin
                view.layout(
                        horizontalOffset - measuredWidth,
                        verticalOffset,
                        horizontalOffset,
                        verticalOffset + measuredHeight
                )
                // Returned as a positive amount; placeByDirection and placeReversed negate it for
                // leftward progress.
                return leftMargin + measuredWidth + rightMargin
            }
        }

        /**
         * Reverse of [placeByDirection]: the view is laid out right-to-left with [layoutEnd]
         * if [forward] is true, otherwise left-to-right with [layoutStart].
         */
        fun placeReversed(view: View?, startEdge: Int, top: Int, endEdge: Int, bottom: Int, forward: Boolean): Int {
            return if (forward) {
                -layoutEnd(view, startEdge, top, endEdge, bottom)
            } else {
                layoutStart(view, startEdge, top, endEdge, bottom)
            }
        }

        /**
         * Layout the specified child in the position described by gravity within the specified bounds.
         * The child will respect its margins. Horizontal gravity will layout the child relative to the
         * horizontal space, with LEFT and RIGHT respecting any margins defined in the layout params
         * of the child; any other horizontal gravity centers it.
         *
         * @param view Child to layout. May be null.
         * @param top Top edge to lay out from
         * @param left Left edge of the allowable layout area
         * @param right Right edge of the allowable layout area
         * @param gravity Gravity of the view. Valid horizontal gravities are LEFT, RIGHT,
         * and CENTER_HORIZONTAL.
         * @return Space consumed by the view and its margins (heightUsed)
         */
        @JvmStatic
        fun layoutTop(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int {
            if (view == null || view.visibility == View.GONE) {
                return 0
            }
            with(view.layoutParams as ViewGroup.MarginLayoutParams) {
                val measuredWidth = view.measuredWidth
                val measuredHeight = view.measuredHeight
                val horizontalOffset = getHorizontalOffset(view, this, measuredWidth, left, right, gravity)
                // The child's top edge sits at top plus its top margin; vertical gravity is
                // ignored.
                val verticalOffset = top + topMargin
                view.layout(horizontalOffset, verticalOffset, horizontalOffset + measuredWidth, verticalOffset + measuredHeight)
                return topMargin + measuredHeight + bottomMargin
            }
        }

        /** [measureChild] under the names subclasses call it by. */
        @JvmStatic
        fun measureChildView(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) =
                measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec)

        @JvmStatic
        fun measureView(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) =
                measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec)

        fun measuredHeightWithMargins(view: View?): Int = getMeasuredHeightWithMargins(view)

        fun measuredWidthWithMargins(view: View?): Int = getMeasuredWidthWithMargins(view)

        val View?.measuredHeightWithMargins: Int
            @JvmName("measuredHeightWithMarginsOf") get() = getMeasuredHeightWithMargins(this)

        val View?.measuredWidthWithMargins: Int
            @JvmName("measuredWidthWithMarginsOf") get() = getMeasuredWidthWithMargins(this)

        /** [layoutTop] with the view as receiver. */
        @JvmName("layoutTopOf")
        fun View?.layoutTop(top: Int, left: Int, right: Int, gravity: Int): Int = layoutTop(this, top, left, right, gravity)

        /** [layoutCentered] under the name some callers use. */
        fun layout(view: View?, left: Int, top: Int, right: Int, bottom: Int) = layoutCentered(view, left, top, right, bottom)

        /** [layoutEnd]: places the view up to [right]; returns the width used. */
        fun layoutRightAligned(view: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int = layoutEnd(view, right, top, bottom, gravity)

        /** [layoutTop]: places the view from [top]; returns the height used. */
        fun layoutTopAligned(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutTop(view, top, left, right, gravity)

        fun widthWithMargins(view: View?): Int = getMeasuredWidthWithMargins(view)

        fun heightWithMargins(view: View?): Int = getMeasuredHeightWithMargins(view)

        /** [layoutAboveBottom]: places the view with its bottom at [bottom]; returns the height used. */
        fun layoutBottom(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int =
                layoutAboveBottom(view, bottom, left, right, gravity)

        /** [layoutStart]: places the view from [left]; returns the width used. */
        fun layoutLeft(view: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int =
                layoutStart(view, left, top, bottom, gravity)

        /** [layoutEnd]: places the view up to [right]; returns the width used. */
        fun layoutRight(view: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int =
                layoutEnd(view, right, top, bottom, gravity)

        /**
         * Measure the specified [child], respecting any measureSpec margins it has
         * defined in its layout params.
         *
         * @param child Child to measure. May be null, in which case no measurement will occur.
         * @param parentWidthMeasureSpec Measure spec from the parent view for the width pass
         * @param parentHeightMeasureSpec Measure spec from the parent view for the height pass
         */
        fun measureChild(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
            // No space is reserved beyond the child's own margins.
            measureChildWithMargins2(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)
        }

        /**
         * Measure the specified [child], respecting any margins it has defined in its layout params.
         *
         * @param child Child to measure. May be null, in which case no measurement will occur.
         * @param parentWidthMeasureSpec Measure spec from the parent view for the width pass
         * @param widthUsed Width that should be considered used and not allocated to child
         * @param parentHeightMeasureSpec Measure spec from the parent view for the height pass
         * @param heightUsed Height that should be considered used and not allocated to child
         */
        fun measureChildWithMargins2(
                child: View?,
                parentWidthMeasureSpec: Int,
                widthUsed: Int,
                parentHeightMeasureSpec: Int,
                heightUsed: Int
        ) {
            // Null and GONE children are skipped and keep their previous measurement.
            if (child != null && child.visibility != View.GONE) {
                with(child.layoutParams as ViewGroup.MarginLayoutParams) {
                    // Margins plus already-used space are withheld from the child, e.g. margins 8
                    // and 8 with 50 used leaves parent size minus 66.
                    val horizontalUsed = leftMargin + rightMargin + widthUsed
                    val childWidthMeasureSpec = ViewGroup.getChildMeasureSpec(
                            parentWidthMeasureSpec,
                            horizontalUsed,
                            width
                    )
                    val verticalUsed = topMargin + bottomMargin + heightUsed
                    val childHeightMeasureSpec = ViewGroup.getChildMeasureSpec(
                            parentHeightMeasureSpec,
                            verticalUsed,
                            height
                    )
                    child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
                }
            }
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        // Rejecting other params types forces conversion through generateLayoutParams, so the
        // margin casts in the helpers hold.
        return p is ViewGroup.MarginLayoutParams
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        // Children added without params fill the parent by default.
        return ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun generateLayoutParams(attrs: AttributeSet): ViewGroup.LayoutParams {
        return ViewGroup.MarginLayoutParams(context, attrs)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        return ViewGroup.MarginLayoutParams(p)
    }

    override fun measureChildWithMargins(child: View?, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) {
        // GONE children are skipped, unlike the platform version, which measures them anyway.
        if (child != null && child.visibility != View.GONE) {
            super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
        }
    }

    protected fun measureChildWithinMargins(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
    }
}

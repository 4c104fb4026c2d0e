/*
 * Shows a full-screen popup that tints the window, cuts a circular hole over an anchor view when
 * adjustAnchor is set, and places a hint bubble with a pointing arrow beside that anchor.
 * PopoverLayout measures the anchor's position on every measure pass, picks the side by which half
 * of the screen the anchor's center falls in, and lays out arrow and content there. It also routes
 * touches: anchor touches are forwarded to the anchor, and other touches may dismiss. show saves
 * and clears the anchor's long-click and tooltip state and registers for back presses and
 * loading-hide events; dismiss restores that state, unregisters and fires onDismiss.
 */
package flipboard.gui

import actions.bindTo
import actions.getActivity
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import app.common.LoadingIndicatorTracker
import androidx.core.math.MathUtils
import app.common.ViewUtils
import app.common.getColorCompat
import app.common.getThemeValue
import app.common.observeOnMainThread
import app.common.setTextOrHide
import app.resources.R.attr as ColorRes
import app.resources.R.style as DialogTheme
import app.resources.R.dimen as DimenRes
import app.resources.R.id as IdRes
import res.R.layout as LayoutRes
import flipboard.activities.FlipboardActivity
import flipboard.util.BitmapUtil

class Popover constructor(
    context: Context, private val anchorView: View, private val orientation: Popover.Orientation,
    private val adjustAnchor: Boolean = true, backgroundColor: Int? = null, hintText: String,
    buttonText: String? = null, alternateLayout: Boolean,
    private val onDismiss: (() -> Unit)? = null, private val onAnchorClick: (() -> Unit)? = null
) : PopupWindow(context), FlipboardActivity.BackPressListener {
    /**
     * Holds the anchor's tooltip between show and dismiss; only written and read on API 26 and
     * above.
     */
    private var savedTooltipText: CharSequence? = null
    /**
     * When true, a touch on the bubble is swallowed and a finger lifting on it closes the popover;
     * when false, bubble touches return false from onTouchEvent.
     */
    var consumeTouch: Boolean = false
    private var popoverContentView: View =  if (alternateLayout) {
        View.inflate(context, LayoutRes.popoverContentAlternate, null)
    } else  {
        View.inflate(context, LayoutRes.popoverContent, null)
    }
    private val popoverLayout: PopoverLayout
    /**
     * Theme colour for the arrow, chosen by the same flag as the inflated layout so that bubble
     * and arrow match.
     */
    private val contentColor = if (alternateLayout)  {
        getThemeValue(context, ColorRes.popoverColorAlternate)
    }  else  {
        getThemeValue(context, ColorRes.popoverColor)}

    private var wasLongClickable: Boolean = false


    /**
     * Resolves the string resource ids and delegates; a null buttonTextRes stays null, so the main
     * constructor gets no button text.
     */
    constructor(context: Context, anchorView: View, orientation: Popover.Orientation,
                             adjustAnchor: Boolean = true, backgroundColor: Int? = null, hintText: Int, buttonTextRes: Int? = null, alternateLayout: Boolean,
                             onDismiss: (() -> Unit)? = null,
                             onAnchorClick: (() -> Unit)? = null) : this(context, anchorView, orientation, adjustAnchor, backgroundColor, context.getString(hintText), buttonTextRes?.let(context::getString), alternateLayout, onDismiss, onAnchorClick)

    init {
        popoverLayout = PopoverLayout(context, popoverContentView, contentColor)

        if (backgroundColor != null)  {
            popoverLayout.overlayColor  = backgroundColor
        }

        // Default restored if dismiss runs without a prior show; show overwrites it with the
        // anchor's real value.
        wasLongClickable = true

        setAnimationStyle(DialogTheme.popoverAnimation)
        setBackgroundDrawable(null)
        // Matching parent on both axes lets the overlay cover the whole window, so PopoverLayout
        // receives every touch and draws the full tint.
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT

        contentView = popoverLayout
        isOutsideTouchable = true

        // The button's text goes through setTextOrHide, and any click on it closes the popover
        // through the overridden dismiss.
        popoverContentView.findViewById<TextView>(IdRes.popoverHint).text = hintText
        popoverContentView.findViewById<TextView>(IdRes.popoverButton).apply {
            setTextOrHide(this, buttonText)
            setOnClickListener {
                dismiss()
            }
        }
    }


    private inner class PopoverLayout constructor(context: Context, private val contentView: View, contentColor: Int) : FrameLayout(context) {

        private val arrow: TriangleView
        private var arrowOnRight: Boolean = false
        private var arrowAbove: Boolean = false
        private val anchorRect: Rect = Rect()
        private val backgroundPaint: Paint
        private var touchDownInside: Boolean = false
        private val clearPaint: Paint
        /**
         * The setter pushes the colour into backgroundPaint, which is what dispatchDraw paints;
         * the property initializer does not run the setter, so init copies the default transparent
         * colour into the paint itself.
         */
        var overlayColor =
            getColorCompat(context, android.R.color.transparent)
            set(value) {
                backgroundPaint.color = value
                field = value
            }

        private val anchorLocation = IntArray(2)

        init {
            backgroundPaint = Paint()
            backgroundPaint.style = Paint.Style.FILL
            backgroundPaint.color = this@PopoverLayout.overlayColor

            clearPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            // CLEAR mode erases whatever is already drawn where this paint draws.
            clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

            addView(this@PopoverLayout.contentView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            arrow = TriangleView(context)
            arrow.setTriangleColor(contentColor)
            arrow.setTriangleSize(context.resources.getDimensionPixelSize(DimenRes.popoverArrowWidth), context.resources.getDimensionPixelSize(DimenRes.popoverArrowHeight))
            addView(arrow)
        }

        /**
         * Order matters: tint first, then the hole over the anchor, then the children, so the
         * arrow and bubble are painted after the erase and are never cut. The hole is a circle at
         * the anchor's center with diameter equal to the anchor's width.
         */
        override fun dispatchDraw(canvas: Canvas) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)
            if (adjustAnchor) {
                canvas.drawCircle(anchorRect.exactCenterX(), anchorRect.exactCenterY(), anchorRect.width() / 2f, clearPaint)
            }
            super.dispatchDraw(canvas)
        }

        /**
         * Relies on anchorRect, arrowAbove and arrowOnRight having been set by onMeasure. The
         * arrow stays centered on the anchor, while the bubble is clamped to the layout. For
         * example, in a 1080-wide layout, an anchor at left 1000 and 60 wide with a 400-wide
         * bubble gives 1000 + (60 - 400) / 2 = 830, clamped to 680, so the bubble stays on screen
         * while the arrow remains at the anchor.
         */
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            val arrowLeft: Int
            val arrowTop: Int
            val contentLeft: Int
            val contentTop: Int
            if (orientation == Orientation.VERTICAL) {
                arrowLeft = anchorRect.left + (anchorView.measuredWidth - arrow.getMeasuredWidth()) / 2
                arrowTop = if (arrowAbove) anchorRect.top - arrow.getMeasuredHeight() else anchorRect.bottom
                contentLeft = this@PopoverLayout.contentView.measuredWidth
                    .let { contentWidth ->
                        MathUtils.clamp(anchorRect.left + (anchorView.measuredWidth - contentWidth) / 2, 0, right - left - contentWidth)
                    }
                // The bubble sits beyond the arrow, either above the arrow's top or below the
                // arrow's bottom.
                contentTop = if (arrowAbove) anchorRect.top - this@PopoverLayout.contentView.measuredHeight - arrow.getMeasuredHeight() else anchorRect.bottom + arrow.getMeasuredHeight()
            } else {
                arrowLeft = if (arrowOnRight) anchorRect.left - arrow.getMeasuredWidth() else anchorRect.right
                arrowTop = anchorRect.top + (anchorView.measuredHeight - arrow.getMeasuredHeight()) / 2
                contentLeft = if (arrowOnRight) anchorRect.left - this@PopoverLayout.contentView.measuredWidth - arrow.getMeasuredWidth() else anchorRect.right + arrow.getMeasuredWidth()
                contentTop = this@PopoverLayout.contentView.measuredHeight
                    .let { contentHeight ->
                        MathUtils.clamp(anchorRect.top + (anchorView.measuredHeight - contentHeight) / 2, 0, bottom - top - contentHeight)
                    }
            }
            arrow.layout(arrowLeft, arrowTop, arrowLeft + arrow.getMeasuredWidth(), arrowTop + arrow.getMeasuredHeight())
            this@PopoverLayout.contentView.layout(contentLeft, contentTop, contentLeft + this@PopoverLayout.contentView.measuredWidth, contentTop + this@PopoverLayout.contentView.measuredHeight)
        }

        /**
         * anchorRect is recomputed on each pass in this layout's coordinates, because the anchor
         * may have moved since the last layout.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // measure the call out triangle so we know how tall it is
            arrow.measure(widthMeasureSpec, heightMeasureSpec)

            // keep the anchor rectangle up to date
            ViewUtils.getRelativeLocation(anchorView, this, anchorLocation)
            anchorRect.set(anchorLocation[0], anchorLocation[1], anchorLocation[0] + anchorView.width,
                anchorLocation[1] + anchorView.height)

            // get the size of the area we have to play in
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)

            var maxWidth: Int
            var maxHeight: Int
            if (orientation == Orientation.VERTICAL) {
                // Side choice uses the anchor's center. With height 2000, an anchor at top 1500
                // and 100 tall gives 1550 >= 1000, so the bubble goes above it with maxHeight =
                // 1500 - arrow height - status bar height.
                arrowAbove = anchorRect.top + anchorView.height / 2 >= height / 2
                if (arrowAbove) {
                    maxHeight = anchorRect.top - arrow.getMeasuredHeight() - ViewUtils.getStatusBarHeight(context)
                    arrow.setPointDirection(TriangleView.Direction.DOWN)
                } else {
                    maxHeight = height - anchorRect.bottom - arrow.getMeasuredHeight()
                    arrow.setPointDirection(TriangleView.Direction.UP)
                }
                // limit the width
                maxWidth = Math.min(width, resources.getDimensionPixelSize(
                    DimenRes.popoverMaxSize))
            } else {
                // Same rule horizontally: an anchor centered in the right half gets the bubble on
                // its left, with the arrow pointing right.
                arrowOnRight = anchorRect.left + anchorView.width / 2 >= width / 2
                if (arrowOnRight) {
                    maxWidth = anchorRect.left - arrow.getMeasuredWidth()
                    arrow.setPointDirection(TriangleView.Direction.RIGHT)
                } else {
                    maxWidth = width - anchorRect.right - arrow.getMeasuredWidth()
                    arrow.setPointDirection(TriangleView.Direction.LEFT)
                }
                // limit the height
                maxHeight = Math.min(height - ViewUtils.getStatusBarHeight(context), resources.getDimensionPixelSize(
                    DimenRes.popoverMaxSize))
            }

            // measure the content view
            contentView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST))

            // The layout always takes the full size it is offered, matching the MATCH_PARENT
            // window.
            setMeasuredDimension(width, height)
        }

        /**
         * With adjustAnchor, a gesture that starts on the anchor is mirrored to it: down and up
         * are copied through, and leaving the anchor sends a cancel once and stops further
         * forwarding. The copies are recycled right after use.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            val touchAnchor = ViewUtils.isEventInRect(event, anchorRect)

            if (adjustAnchor) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (touchAnchor) {
                            touchDownInside = true

                            // pass the event to the anchor
                            val anchorEvent = MotionEvent.obtain(event)
                            anchorView.onTouchEvent(anchorEvent)
                            anchorEvent.recycle()
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        if (touchDownInside) {
                            touchDownInside = false

                            // only accept the touch when it has gone down and up in the anchor
                            val anchorEvent = MotionEvent.obtain(event)
                            anchorView.onTouchEvent(anchorEvent)
                            anchorEvent.recycle()
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (touchDownInside && !touchAnchor) {
                            touchDownInside = false

                            // cancel the anchor because the user moved outside of it
                            val anchorEvent = MotionEvent.obtain(event)
                            anchorEvent.action = MotionEvent.ACTION_CANCEL
                            anchorView.onTouchEvent(anchorEvent)
                            anchorEvent.recycle()
                        }
                    }
                }
            }

            // An anchor touch is consumed for every action, but only a finger lifting inside the
            // anchor closes the popover and then fires onAnchorClick. This holds even when the
            // gesture began elsewhere.
            if (adjustAnchor && touchAnchor) {
                // only count the click if the touch ended on the anchor view
                if (event.action == MotionEvent.ACTION_UP) {
                    dismiss()
                    onAnchorClick?.invoke()
                }
                return true
            } else if (ViewUtils.isEventInView(event, contentView)) {
                // eat content clicks if the flag is set to do so
                if (consumeTouch) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        dismiss()
                    }
                    return true
                }
            } else if (isOutsideTouchable) {
                // eat any clicks outside the content if we can go away
                dismiss()
                return true
            }

            // Reached for bubble touches when consumeTouch is false, and for outside touches when
            // outside touch is turned off.
            return false
        }
    }

    /**
     * Returns true only if a showing popover was closed, which tells the activity the back press
     * was handled.
     */
    override fun onPressBack(): Boolean {
        if (isShowing) {
            dismiss()
            return true
        }
        return false
    }

    /**
     * Restores exactly what show cleared, then unregisters the back listener. onDismiss runs last,
     * after the window is gone, and also runs when dismiss is reached through the button, the back
     * key, a touch or a loading-hide event.
     */
    override fun dismiss() {
        BitmapUtil.log("PopoverWindow:dismiss")

        // restore the anchor's long click and tooltip behavior
        if (adjustAnchor) {
            anchorView.isLongClickable = wasLongClickable
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                anchorView.tooltipText = this@Popover.savedTooltipText
            }
        }

        isFocusable = false

        super.dismiss()
        // The anchor's context may be a wrapper, so it is unwrapped to reach the activity that
        // registered the listener.
        val activity = ViewUtils.unwrapContext(anchorView.context)
        if (activity is FlipboardActivity) {
            activity.unregisterBackPressListener(this)
        }

        onDismiss?.invoke()
    }



    /**
     * Does nothing if the anchor's activity is finishing. The anchor state must be saved before it
     * is cleared, so that dismiss can put back the original long-click flag and tooltip.
     */
    fun show() {
        val activity = ViewUtils.unwrapContext(anchorView.context)
        if (activity is Activity && activity.isFinishing) {
            return
        }

        BitmapUtil.log("PopoverWindow:show")

        // disable long click behavior that shows Android tooltip when linked view
        if (adjustAnchor) {
            wasLongClickable = anchorView.isLongClickable
            anchorView.isLongClickable = false

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this@Popover.savedTooltipText = anchorView.tooltipText
                anchorView.tooltipText = null
            }
        }

        // No gravity at offset zero, together with the full-size window, places the overlay over
        // the whole window, so no offset is needed to reach the anchor.
        showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0)

        isFocusable = true

        // Registering the popover as a back-press listener lets the back key close it through
        // onPressBack.
        if (activity is FlipboardActivity) {
            activity.registerBackPressListener(this)
        }

        // dismiss the popover once a hide event arrives
        LoadingIndicatorTracker
            .getEvents()
            .observeOnMainThread()
            .bindTo(popoverLayout)
            .doOnNext { event ->
                if (event is LoadingIndicatorTracker.LoadingEvent.HideEvent && !popoverLayout.getActivity().isFinishing) {
                    // The activity check uses the layout's own activity, so a hide event that
                    // arrives while that activity is finishing is ignored. The subscription is
                    // tied to popoverLayout through bindTo.
                    dismiss()
                }
            }
            .subscribe()
    }

    /**
     * VERTICAL places the bubble above or below the anchor; HORIZONTAL places it to the left or
     * right.
     */
    enum class Orientation {
        VERTICAL, HORIZONTAL
    }
}

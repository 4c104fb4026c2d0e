/*
 * A FrameLayout that, on creation, holds a single FLBusyView centred in it. The view is square,
 * with both sides set from the busy_view_size dimension, and its indeterminate drawable is tinted
 * with the busy_view_color filter.
 */
package actions

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import flipboard.gui.FLBusyView
import app.common.ColorUtils
import resources.R.color as ColorRes
import app.resources.R.dimen as DimenRes

class BusyFrameLayout(context: Context) : FrameLayout(context) {
    init {
        val view: FLBusyView = FLBusyView(context)
        val res = view.resources
        val busyWidth = res.getDimensionPixelSize(DimenRes.busy_view_size)
        view.layoutParams = LayoutParams(busyWidth, busyWidth, Gravity.CENTER)
        view.indeterminateDrawable.setColorFilter(ColorUtils.getColorFilterForRes(view.context, ColorRes.busy_view_color))
        addView(view)
    }
}

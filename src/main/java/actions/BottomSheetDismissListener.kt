package actions

import android.graphics.Color
import android.view.View
import app.common.ViewUtils
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity
import h4.b_2

/**
 * Undoes the sheet's open animation once dismissed: puts the root view back and restores full
 * opacity on the faded views.
 */
class BottomSheetDismissListener(private val activity: FlipboardActivity, private val target: View, private val views: List<View>) : b_2 {

    override fun a(bottomSheetLayout: BottomSheetLayout) {
        if (activity.getRootView() !== target) {
            ViewUtils.replaceView(target, activity.getRootView(), true)
        }

        for (child in views) {
            // Drops the hardware layer used while animating, so it does not stay allocated after
            // the sheet closes.
            child.setLayerType(View.LAYER_TYPE_NONE, null)
            child.alpha = 1f
        }

        bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT)
        bottomSheetLayout.removeOnSheetDismissedListener(this)
    }
}

/*
 * Undoes the bottom sheet's visual changes once it is dismissed: it puts the activity's root view
 * back where the target stood, restores the faded views and clears the sheet's background. It then
 * unregisters itself, so it runs for a single dismissal.
 */
package actions

import android.graphics.Color
import android.view.View
import app.common.ViewUtils
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity
import com.flipboard.bottomsheet.OnSheetDismissedListener

class BottomSheetDismissListener(private val activity: FlipboardActivity, private val target: View, private val views: List<View>) : OnSheetDismissedListener {

    override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
        // Swaps only when the target is not already the root view.
        if (activity.rootView !== target) {
            ViewUtils.replaceView(target, activity.rootView, true)
        }

        for (child in views) {
            // Resets the layer type and full opacity that the slide animation changed.
            child.setLayerType(View.LAYER_TYPE_NONE, null)
            child.alpha = 1f
        }

        bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT)
        // Removing itself here keeps a later sheet from running this cleanup again.
        bottomSheetLayout.removeOnSheetDismissedListener(this)
    }
}

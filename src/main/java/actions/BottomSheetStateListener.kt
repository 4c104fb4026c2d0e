/*
 * Hides the soft keyboard whenever the sheet leaves EXPANDED. On HIDDEN it also unregisters itself
 * and gives the view back its saved background.
 */
package actions

import android.graphics.drawable.Drawable
import android.view.View
import app.common.ViewUtils
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity

class BottomSheetStateListener(private val activity: FlipboardActivity, private val view: View, private val background: Drawable) : BottomSheetLayout.OnSheetStateChangeListener {

    override fun onSheetStateChanged(state: BottomSheetLayout.State) {
        if (state !== BottomSheetLayout.State.EXPANDED) {
            // Runs on every non-expanded state, HIDDEN included.
            ViewUtils.hideSoftKeyboard(activity)
        }

        if (state === BottomSheetLayout.State.HIDDEN) {
            activity.bottomSheet.removeOnSheetStateChangeListener(this)
            view.background = background
        }
    }
}

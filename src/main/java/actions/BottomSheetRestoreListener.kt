/*
 * Puts the root view's saved background back when the sheet reaches HIDDEN, but only if
 * restoreBackground is set. It then unregisters itself; other states leave the listener in place.
 */
package actions

import android.graphics.drawable.Drawable
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity

class BottomSheetRestoreListener(private val restoreBackground: Boolean, private val activity: FlipboardActivity, private val background: Drawable) : BottomSheetLayout.OnSheetStateChangeListener {

    override fun onSheetStateChanged(state: BottomSheetLayout.State) {
        if (state === BottomSheetLayout.State.HIDDEN) {
            if (restoreBackground) {
                activity.rootView.background = background
            }
            activity.bottomSheet.removeOnSheetStateChangeListener(this)
        }
    }
}

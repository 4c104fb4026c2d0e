package ads

import android.view.View
import bottomsheet.BottomSheetCallback
import com.flipboard.bottomsheet.BottomSheetLayout

/**
 * Callback whose slide handler does nothing, for sheets needing no slide reaction.
 */
class SheetSlideNoOpCallback : BottomSheetCallback() {
    override fun onSlide(offset: Float, shiftManualOffset: Float, shiftAutoOffset: Float, bottomSheet: BottomSheetLayout, sheetView: View) = Unit
}

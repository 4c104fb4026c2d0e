/*
 * Bottom sheet view transformer that leaves the sheet view untouched at every slide offset.
 */
package ads

import android.view.View
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout

class SheetSlideNoOpCallback : BaseViewTransformer() {
    override fun transformView(offset: Float, shiftManualOffset: Float, shiftAutoOffset: Float, bottomSheet: BottomSheetLayout, sheetView: View) = Unit
}

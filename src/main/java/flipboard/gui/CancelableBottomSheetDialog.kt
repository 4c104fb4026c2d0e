/*
 * Bottom sheet dialog that keeps its own draggable flag and writes it back to the behavior after
 * every setCancelable call, so the value from setDraggable is kept.
 */
package flipboard.gui

import android.content.Context
import app.resources.R.style as DialogTheme
import com.google.android.material.bottomsheet.BottomSheetDialog

class CancelableBottomSheetDialog(
    context: Context,
    theme: Int = DialogTheme.BottomSheet,
) : BottomSheetDialog(context, theme) {

    private var draggable = true

    fun setDraggable(draggable: Boolean) {
        this.draggable = draggable
        behavior.isDraggable = draggable
    }

    override fun setCancelable(cancelable: kotlin.Boolean) {
        super.setCancelable(cancelable)
        behavior.isDraggable = draggable
    }
}

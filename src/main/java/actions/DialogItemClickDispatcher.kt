/*
 * Routes a list dialog's item click to the listener at the same position.
 */
package actions

import android.content.DialogInterface
import androidx.fragment.app.DialogFragment
import dialogs.DialogCallback
import java.util.ArrayList

class DialogItemClickDispatcher(private val listeners: ArrayList<DialogInterface.OnClickListener>) : DialogCallback() {
    override fun onItemClicked(dialog: DialogFragment, index: Int) {
        // The index must be within the list, or the lookup throws.
        listeners[index].onClick(dialog.dialog, index)
    }
}

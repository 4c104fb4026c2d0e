/*
 * Shows a dialog around a single FLEditText. Callers set the public properties before the dialog
 * is created; onCreateDialog inflates the layout, hands it to DialogBuilder and then copies each
 * non-null setting onto the edit text. onDestroyView drops the view reference.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK

import edittext.EditTextListener

import flipboard.gui.FLEditText

/** A dialog that wraps a Flipboard [FLEditText] view. */
class TextInputDialog : DialogBuilder() {
    /** The [FLEditText] view rendered by this dialog */
    var inputView: FLEditText? = null
        private set
    var inputType: Int? = null
    var maxCharacters: Int? = null
    var singleLine: Boolean = false
    private var hint: CharSequence? = null
    var initialText: CharSequence? = null
    val textWatchers: MutableList<EditTextListener> = mutableListOf()
    var maxLines: Int? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = View.inflate(requireContext(), ResourceIdsK.textInputDialogLayout, null)
        // requireNotNull throws if the layout has no view with this id. The view is kept so
        // callers can read it until onDestroyView clears it.
        val text = requireNotNull(view.findViewById<FLEditText>(IdRes.textInputEditText)).also { this.inputView = it }
        setDialogView(view)

        val dialog = super.onCreateDialog(savedInstanceState)
        // Requests that the soft keyboard be visible when the dialog window appears.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        inputType?.let(text::setRawInputType)
        maxCharacters?.let(text::setMaxCharacters)
        text.isSingleLine = singleLine
        hint?.let(text::setHint)
        initialText?.let { initialText ->
            text.setText(initialText)
            // Puts the cursor after the prefilled text, e.g. at offset 5 for "Hello".
            text.setSelection(initialText.length)
        }
        textWatchers.forEach(text::addListener)
        maxLines?.let(text::setMaxLines)

        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
        inputView = null
    }


}

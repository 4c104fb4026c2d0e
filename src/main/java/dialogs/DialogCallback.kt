package dialogs

import androidx.fragment.app.DialogFragment

/**
 * Hears what the user does with a dialog. Each event is one call; the names it goes by are
 * chained, so overriding any one of them receives it.
 */
open class DialogCallback {
    open fun onPositive(dialog: DialogFragment) = onPositiveClick(dialog)
    open fun onPositiveClick(dialog: DialogFragment) = onPositiveClicked(dialog)
    open fun onPositiveClicked(dialog: DialogFragment) = onPositiveButtonClicked(dialog)
    open fun onPositiveButtonClicked(dialog: DialogFragment) = onConfirm(dialog)
    open fun onConfirm(dialog: DialogFragment) = onPrimaryClick(dialog)
    open fun onPrimaryClick(dialog: DialogFragment) = onDialogClick(dialog)
    open fun onDialogClick(dialog: DialogFragment) {}

    open fun onNegative(dialog: DialogFragment) = onNegativeClick(dialog)
    open fun onNegativeClick(dialog: DialogFragment) = onNegativeButtonClicked(dialog)
    open fun onNegativeButtonClicked(dialog: DialogFragment) = onSecondaryClick(dialog)
    open fun onSecondaryClick(dialog: DialogFragment) {}

    open fun onNeutral(dialog: DialogFragment) {}

    open fun onItemClicked(dialog: DialogFragment, index: Int) = onItemSelected(dialog, index)
    open fun onItemSelected(dialog: DialogFragment, index: Int) {}

    open fun onCancel(dialog: DialogFragment) = onDismissRequested(dialog)
    open fun onDismissRequested(dialog: DialogFragment) {}

    open fun onDismiss(dialog: DialogFragment) = onDismissed(dialog)
    open fun onDismissed(dialog: DialogFragment?) = onDialogDismissed(dialog)
    open fun onDialogDismissed(dialog: DialogFragment?) {}
}

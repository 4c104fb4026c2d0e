/*
 * Describes one user message and checks whether its fields fit its type. isValid first rejects an
 * invalid accept action, though a missing one passes, and then applies one rule for each
 * UserCommsType.
 */
package flipboard.model

import flipboard.gui.Popover

data class UserCommsItem(
        val id: String,
        val type: UserCommsType,
        val title: String?,
        val description: String?,
        val displayStyleType: UserCommsDisplayType?,
        val acceptButtonTitle: String?,
        val closeButtonTitle: String?,
        val acceptButtonAction: UserCommsAction?,
        val duration: Int = 0,
        val orientation: Popover.Orientation = Popover.Orientation.VERTICAL) {

    fun isValid(): Boolean {
        if (acceptButtonAction != null && !acceptButtonAction.isValid()) return false
        return when (type) {
            UserCommsType.EDU -> {
                displayStyleType == UserCommsDisplayType.SLIDE_UP_SHEET
            }
            UserCommsType.DIALOG -> !title.isNullOrEmpty()
            UserCommsType.TOOLTIP -> !title.isNullOrEmpty()
                    && (displayStyleType == null || displayStyleType == UserCommsDisplayType.HINT)
            // For example, a snackbar titled "Saved" passes, while the same item shown as HINT or
            // with an empty title fails.
            UserCommsType.DIRECT_RESPONSE -> (displayStyleType == UserCommsDisplayType.TOAST
                    || displayStyleType == UserCommsDisplayType.SNACKBAR) && !title.isNullOrEmpty()
        }
    }
}

/*
 * Dialog callback that opens the profile screen from the social card once the dialog is confirmed.
 */
package actions

import androidx.fragment.app.DialogFragment
import dialogs.DialogCallback
import flipboard.activities.FlipboardActivity
import flipboard.util.FlipboardNavigator

class SocialCardDialogListener(private val activity: FlipboardActivity) : DialogCallback() {
    override fun onPositiveClicked(dialog: DialogFragment) {
        // The fixed string tells the profile screen where it was opened from.
        FlipboardNavigator.openProfileScreen(activity, "social_card")
    }
}

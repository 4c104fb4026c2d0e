/*
 * Dialog callback that reports the given user, with the reason, through the report helper once the
 * dialog is confirmed.
 */
package actions

import androidx.fragment.app.DialogFragment
import dialogs.DialogCallback
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

class ConfirmActionListener(private val userId: String, private val section: Section, private val activity: FlipboardActivity, private val reason: String) : DialogCallback() {
    override fun onPositiveClicked(dialog: DialogFragment) {
        SocialActions.ReportHelper.reportUser(userId, section, activity, reason)
    }
}

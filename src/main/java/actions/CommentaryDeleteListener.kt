/*
 * Dialog callback that reports a comment through SocialActions when confirmed, then runs the
 * caller's action.
 */
package actions

import android.view.View
import androidx.fragment.app.DialogFragment
import dialogs.DialogCallback
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.Section

class CommentaryDeleteListener(private val commentary: Commentary, private val section: Section, private val item: FeedItem, private val view: View, private val callback: SocialActions.Action) : DialogCallback() {
    override fun onPositiveClicked(dialog: DialogFragment) {
        SocialActions.instance.reportComment(commentary, section, item, view)
        // Runs only after the report call returns; cancelling the dialog skips both.
        callback.run()
    }
}

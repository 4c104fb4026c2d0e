package actions

import androidx.fragment.app.DialogFragment
import dialogs.DialogCallback
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager

/**
 * Mutes the author of the given section link once the dialog is confirmed.
 */
class SectionLinkRemoveListener(private val link: FeedSectionLink) : DialogCallback() {
    /**
     * Nothing happens on cancel; the author is muted only on confirm.
     */
    override fun onPositiveClicked(dialog: DialogFragment) {
        FlipboardManager.requireInstance().user.muteLinkAuthor(link)
    }
}

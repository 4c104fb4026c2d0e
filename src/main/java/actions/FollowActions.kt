package actions

import flipboard.activities.FlipboardActivity
import flipboard.gui.FlipToast
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import app.common.StringUtils
import app.resources.R.string as StringRes

object FollowActions {
    /**
     * Follows the section that [link] names for the current user, local-only users included;
     * with [showToast] the user is told once it is followed. [source] is recorded as the origin.
     */
    fun follow(activity: FlipboardActivity, link: ValidSectionLink, showToast: Boolean, navFrom: String?, source: String? = null) {
        val user = FlipboardManager.instance.user
        val section = user.getOrCreateSectionForValidLink(link)
        user.addSectionAsync(section, true, true, navFrom, source, null, null) {
            if (showToast) {
                FlipToast.show(activity, StringUtils.format(activity.getString(StringRes.followed_message), it.displayTitle))
            }
        }
    }
}

/*
 * Opening a followed topic here only shows the add-to-home tip for that section, and only when
 * showTip is set; otherwise nothing happens.
 */
package ads

import actions.UserCommsPresenter
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

object TopicNavigator {

    fun openFollowedTopic(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String, showTip: Boolean) {
        if (showTip) {
            UserCommsPresenter.showAddToHomeTip(activity, followedTopicSection, navFrom)
        }
    }

}

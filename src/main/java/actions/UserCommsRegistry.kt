package actions

import android.content.Context

import flipboard.gui.Popover
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsType

import app.resources.StringRes

/**
 * Static catalog of user communications. Each map key equals the item id, and sequence actions
 * refer to other keys here by id.
 */
private object UserCommsRegistry {
    fun buildUserComms(context: Context): Map<String, UserCommsItem> {
        // This is built anew on each call, because every text comes from the given context's
        // resources.
        return mapOf(
                "add_magazine_to_home" to UserCommsItem(
                        id = "add_magazine_to_home",
                        type = UserCommsType.DIALOG,
                        titleText = context.getString(StringRes.add_magazine_to_home_title),
                        bodyText = context.getString(StringRes.add_magazine_to_home_body),
                        displayType = UserCommsDisplayType.SLIDE_UP_SHEET,
                        primaryButtonText = context.getString(StringRes.add_magazine_to_home_primary_button),
                        primaryButtonAction = UserCommsAction(
                                actionType = UserCommsActionType.SEQUENCE,
                                id = "topic_added_to_home_check_it_out"
                        ),
                        secondaryButtonText = context.getString(StringRes.add_magazine_to_home_secondary_button)
                ),

                "follow_tab_tip_id" to UserCommsItem(
                        id = "follow_tab_tip_id",
                        type = UserCommsType.TOOLTIP,
                        titleText = context.getString(StringRes.follow_tab_tip_title),
                        bodyText = null,
                        displayType = UserCommsDisplayType.HINT,
                        primaryButtonText = null,
                        secondaryButtonText = null,
                        primaryButtonAction = null,
                        position = Popover.Orientation.VERTICAL
                ),

                "personalize_for_you" to UserCommsItem(
                        id = "personalize_for_you",
                        type = UserCommsType.TOOLTIP,
                        titleText = context.getString(StringRes.personalize_for_you_title),
                        bodyText = null,
                        displayType = UserCommsDisplayType.HINT,
                        primaryButtonText = context.getString(StringRes.tip_button),
                        primaryButtonAction = UserCommsAction(
                                actionType = UserCommsActionType.CUSTOM,
                                id = "todo"
                        ),
                        secondaryButtonText = context.getString(StringRes.tip_button),
                        position = Popover.Orientation.VERTICAL
                ),

                "topic_added_to_home_check_it_out" to UserCommsItem(
                        id = "topic_added_to_home_check_it_out",
                        type = UserCommsType.DIRECT_RESPONSE,
                        titleText = context.getString(StringRes.topic_added_to_home_title),
                        bodyText = null,
                        displayType = UserCommsDisplayType.SNACKBAR,
                        primaryButtonText = context.getString(StringRes.topic_added_to_home_button),
                        secondaryButtonText = null,
                        primaryButtonAction = UserCommsAction(
                                actionType = UserCommsActionType.SEQUENCE,
                                id = "topic_added_to_home_tip"
                        ),
                        duration = 5000,
                        position = Popover.Orientation.VERTICAL
                ),

                "topic_added_to_home_tip" to UserCommsItem(
                        id = "topic_added_to_home_tip",
                        type = UserCommsType.TOOLTIP,
                        titleText = context.getString(StringRes.topic_added_to_home_tip_title),
                        bodyText = null,
                        displayType = UserCommsDisplayType.HINT,
                        primaryButtonText = context.getString(StringRes.tip_button),
                        primaryButtonAction = UserCommsAction(
                                actionType = UserCommsActionType.SEQUENCE,
                                id = "topic_added_personalize_tip"
                        ),
                        secondaryButtonText = context.getString(StringRes.tip_button),
                        position = Popover.Orientation.VERTICAL
                ),

                "topic_added_personalize_tip" to UserCommsItem(
                        id = "topic_added_personalize_tip",
                        type = UserCommsType.TOOLTIP,
                        titleText = context.getString(StringRes.topic_added_personalize_tip_title),
                        bodyText = null,
                        displayType = UserCommsDisplayType.HINT,
                        primaryButtonText = null,
                        secondaryButtonText = context.getString(StringRes.tip_button),
                        primaryButtonAction = null,
                        position = Popover.Orientation.VERTICAL
                ),

                "search_more_topics_tooltip" to UserCommsItem(
                        id = "search_more_topics_tooltip",
                        type = UserCommsType.TOOLTIP,
                        titleText = context.getString(StringRes.search_more_topics_title),
                        bodyText = null,
                        displayType = UserCommsDisplayType.HINT,
                        primaryButtonText = null,
                        secondaryButtonText = context.getString(StringRes.tip_button),
                        primaryButtonAction = null,
                        position = Popover.Orientation.VERTICAL
                )
        )
    }
}

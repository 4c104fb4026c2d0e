/*
 * Defines the app's user communications in one table: dialogs, tooltips and a snackbar, each with
 * its titles, display style and button actions. Keys match each item's id. Items of type SEQUENCE
 * chain to one another by using the next item's key as their action value. The titles are resolved
 * from string resources each time the map is built.
 */
package actions

import android.content.Context

import flipboard.gui.Popover
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsType

import app.resources.R.string as StringRes

/**
 * Has no state; every call builds a new map from the context it is given.
 */
object UserCommsRegistry {
    /**
     * Strings come from context.getString, so the map follows the context's resources and locale
     * at the time of the call. Cache the result only if a language change can't happen while it is
     * held. Each item also carries its own display style: the one DIALOG uses SLIDE_UP_SHEET, the
     * one DIRECT_RESPONSE uses SNACKBAR with a duration of 5000, and the tooltips use HINT. Every
     * entry except the dialog sets a vertical Popover orientation.
     */
    fun buildUserComms(context: Context): Map<String, UserCommsItem> {
        // Holds seven entries. One chain runs add_magazine_to_home, then
        // topic_added_to_home_check_it_out, then topic_added_to_home_tip, then
        // topic_added_personalize_tip, and it ends there because that last item has no accept
        // action. follow_tab_tip_id, personalize_for_you (whose accept is a CUSTOM action) and
        // search_more_topics_tooltip stand alone. When adding a step, keep the key equal to the id
        // and point the previous step's SEQUENCE value at it. With mapOf, a repeated key keeps
        // only its last entry, so a duplicated id would silently drop an item.
        return mapOf(
                "add_magazine_to_home" to UserCommsItem(
                        id = "add_magazine_to_home",
                        type = UserCommsType.DIALOG,
                        title = context.getString(StringRes.add_magazine_to_home_title),
                        description = context.getString(StringRes.add_magazine_to_home_body),
                        displayStyleType = UserCommsDisplayType.SLIDE_UP_SHEET,
                        acceptButtonTitle = context.getString(StringRes.add_magazine_to_home_primary_button),
                        acceptButtonAction = UserCommsAction(
                                type = UserCommsActionType.SEQUENCE,
                                value = "topic_added_to_home_check_it_out"
                        ),
                        closeButtonTitle = context.getString(StringRes.add_magazine_to_home_secondary_button)
                ),

                "follow_tab_tip_id" to UserCommsItem(
                        id = "follow_tab_tip_id",
                        type = UserCommsType.TOOLTIP,
                        title = context.getString(StringRes.follow_tab_tip_title),
                        description = null,
                        displayStyleType = UserCommsDisplayType.HINT,
                        acceptButtonTitle = null,
                        closeButtonTitle = null,
                        acceptButtonAction = null,
                        orientation = Popover.Orientation.VERTICAL
                ),

                "personalize_for_you" to UserCommsItem(
                        id = "personalize_for_you",
                        type = UserCommsType.TOOLTIP,
                        title = context.getString(StringRes.personalize_for_you_title),
                        description = null,
                        displayStyleType = UserCommsDisplayType.HINT,
                        acceptButtonTitle = context.getString(StringRes.tip_button),
                        acceptButtonAction = UserCommsAction(
                                type = UserCommsActionType.CUSTOM,
                                value = "todo"
                        ),
                        closeButtonTitle = context.getString(StringRes.tip_button),
                        orientation = Popover.Orientation.VERTICAL
                ),

                "topic_added_to_home_check_it_out" to UserCommsItem(
                        id = "topic_added_to_home_check_it_out",
                        type = UserCommsType.DIRECT_RESPONSE,
                        title = context.getString(StringRes.topic_added_to_home_title),
                        description = null,
                        displayStyleType = UserCommsDisplayType.SNACKBAR,
                        acceptButtonTitle = context.getString(StringRes.topic_added_to_home_button),
                        closeButtonTitle = null,
                        acceptButtonAction = UserCommsAction(
                                type = UserCommsActionType.SEQUENCE,
                                value = "topic_added_to_home_tip"
                        ),
                        duration = 5000,
                        orientation = Popover.Orientation.VERTICAL
                ),

                "topic_added_to_home_tip" to UserCommsItem(
                        id = "topic_added_to_home_tip",
                        type = UserCommsType.TOOLTIP,
                        title = context.getString(StringRes.topic_added_to_home_tip_title),
                        description = null,
                        displayStyleType = UserCommsDisplayType.HINT,
                        acceptButtonTitle = context.getString(StringRes.tip_button),
                        acceptButtonAction = UserCommsAction(
                                type = UserCommsActionType.SEQUENCE,
                                value = "topic_added_personalize_tip"
                        ),
                        closeButtonTitle = context.getString(StringRes.tip_button),
                        orientation = Popover.Orientation.VERTICAL
                ),

                "topic_added_personalize_tip" to UserCommsItem(
                        id = "topic_added_personalize_tip",
                        type = UserCommsType.TOOLTIP,
                        title = context.getString(StringRes.topic_added_personalize_tip_title),
                        description = null,
                        displayStyleType = UserCommsDisplayType.HINT,
                        acceptButtonTitle = null,
                        closeButtonTitle = context.getString(StringRes.tip_button),
                        acceptButtonAction = null,
                        orientation = Popover.Orientation.VERTICAL
                ),

                "search_more_topics_tooltip" to UserCommsItem(
                        id = "search_more_topics_tooltip",
                        type = UserCommsType.TOOLTIP,
                        title = context.getString(StringRes.search_more_topics_title),
                        description = null,
                        displayStyleType = UserCommsDisplayType.HINT,
                        acceptButtonTitle = null,
                        closeButtonTitle = context.getString(StringRes.tip_button),
                        acceptButtonAction = null,
                        orientation = Popover.Orientation.VERTICAL
                )
        )
    }
}

/*
 * Adds section entries to an ActionMenu. For a board with no root, the entry is titled after the
 * section and opens the section options. Otherwise, a fixed-label entry opens the topic picker
 * sheet, and the sheet's Boolean result goes through SectionNavCallback to open the followed
 * topic, with the tip shown when the result is true. A second extension adds a magazine-menu entry
 * only when the section's magazine target is among the current user's magazines and that user is
 * its author. Every entry runs onSelect before its own action.
 */
package ads

import app.common.StringUtils
import app.resources.R.string as StringRes
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionMenu
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * A named function object used as the picker callback. It keeps the activity, the section and
 * navFrom so the sheet can report back after it closes.
 */
private class SectionNavCallback(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val navFrom: String,
) : (Boolean) -> Unit {
    /**
     * The Boolean from the picker is passed on unchanged as showTip.
     */
    override fun invoke(removeFromHome: Boolean) {
        TopicNavigator.openFollowedTopic(
            activity = activity,
            followedTopicSection = section,
            navFrom = navFrom,
            showTip = removeFromHome,
        )
    }
}

fun ActionMenu.showNavigationDialog(
    flipboardActivity: FlipboardActivity,
    section: Section,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    onSelect: () -> Unit,
) {
    if (section.isBoardWithNoRoot) {
        val title = StringUtils.format(flipboardActivity.getString(StringRes.section_title_format), section.title)
        addItemByTitle(title) {
            onSelect()
            SectionActions.showSectionOptions(flipboardActivity, section, navMethod, navFrom)
        }
    } else {
        addItemById(StringRes.menu_item_label) {
            onSelect()

            TopicPickerSheet.launcher.show(
                activity = flipboardActivity,
                section = section,
                containerUsageMethod = navMethod,
                containerModuleName = navFrom,
                callback = SectionNavCallback(flipboardActivity, section, navFrom),
            )
        }
    }
}

fun ActionMenu.showOwnMagazineDialog(
    flipboardActivity: FlipboardActivity,
    section: Section,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    onSelect: () -> Unit,
) {
    val magazine = FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)
    val user = FlipboardManager.instance.user
    // When the magazine is not found or another user wrote it, no entry is added and the menu is
    // left unchanged.
    if (magazine != null && user.uid == magazine.author.userid) {
        val title = StringUtils.format(flipboardActivity.getString(StringRes.section_title_format), section.title)
        addItemByTitle(title) {
            onSelect()
            MagazineActions.showMagazineMenu(flipboardActivity, section, magazine, navMethod, navFrom)
        }
    }
}

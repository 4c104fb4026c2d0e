/*
 * Fills an ActionMenu with the actions a section supports: adding it to home or removing it from
 * home, and deleting it if it is a board or a magazine authored by the signed-in user. Each item
 * runs the caller's onSelect first and then its own action. Removing from home asks for
 * confirmation first, while adding runs at once. Home membership is read once, when the menu is
 * built.
 */
package app.feed.section

import actions.isThanksSection
import ads.MagazineActions
import ads.SectionActions
import androidx.fragment.app.DialogFragment
import app.resources.R.color as ColorRes2
import app.resources.R.string as StringRes
import dialogs.DialogBuilder
import dialogs.DialogCallback
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionMenu
import flipboard.io.FavoritesManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object SectionMenu {
    /**
     * Four color resources, picked by index. Callers take position modulo the array size, so
     * position 6 gets the third color.
     */
    val menuIds = intArrayOf(
            ColorRes2.toc_tile_color_1,
            ColorRes2.toc_tile_color_2,
            ColorRes2.toc_tile_color_3,
            ColorRes2.toc_tile_color_4
    )

    fun show(
            presenter: ActionMenu,
            flipboardActivity: FlipboardActivity,
            section: Section,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String,
            allowDelete: Boolean = true,
            allowRemoveFromHome: Boolean = true,
            onSelect: () -> Unit = {}) {
        // At most one of the two home items appears, depending on whether the section is already a
        // favorite.
        if (FavoritesManager.instance.containsSection(section)) {
            if (allowRemoveFromHome) {
                presenter.addItemByTitle(flipboardActivity.getString(StringRes.remove_from_home)) {
                    onSelect()
                    // Remove from home, after a confirmation dialog.
                    DialogBuilder().apply {
                        setTitle(flipboardActivity.getString(StringRes.remove_from_home))
                        setMessage(StringRes.remove_from_home_message)
                        setPositiveButton(StringRes.remove)
                        // The removal call sits inside onConfirm, so it runs only on confirmation.
                        // Its result goes to runWithLoadingDialog with the remove_from_home event
                        // type.
                        setCallback(object : DialogCallback() {
                            override fun onConfirm(dialog: DialogFragment) {
                                MagazineActions.runWithLoadingDialog(
                                        FavoritesManager.instance.removeFavorite(section, navFrom),
                                        flipboardActivity,
                                        navFrom,
                                        section,
                                        UsageEvent.EventDataType.remove_from_home,
                                        navMethod,
                                        navFrom)
                            }
                        })
                        show(flipboardActivity, "remove_from_home")
                    }
                }
            }
        } else {
            // Sections for which isThanksSection is true get no add-to-home item.
            if (!section.isThanksSection()) {
                presenter.addItemById(StringRes.add_to_home) {
                    onSelect()
                    // Add to home.
                    MagazineActions.runWithLoadingDialog(
                            FavoritesManager.addFavorite(section, navFrom),
                            flipboardActivity,
                            navFrom,
                            section,
                            UsageEvent.EventDataType.add_to_home,
                            navMethod,
                            navFrom)
                }
            }
        }

        // Allow deletion of boards and of magazines created by the currently logged in user.
        if (allowDelete) {
            // Boards always qualify here. Any other section is treated as a magazine and looked up
            // among the user's magazines by its magazineTarget.
            val removeSection = if (section.isBoard) {
                true
            } else {
                val magazine = FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)
                // If the magazine or its author is missing, the safe calls give null, and the
                // check is false for any non-null uid.
                magazine?.author?.userid == FlipboardManager.instance.user.uid
            }
            if (removeSection) {
                presenter.addItemByTitle(flipboardActivity.getString(StringRes.delete_section)) {
                    onSelect()
                    // The same isBoard test picks the dialog: boards go to the board-delete dialog
                    // with their boardId, and everything else goes to the magazine one.
                    if (section.isBoard) {
                        SectionActions.showDeleteBoardDialog(
                                section,
                                flipboardActivity,
                                section.boardId,
                                navMethod,
                                navFrom)
                    } else {
                        MagazineActions.showDeleteMagazineDialog(
                                flipboardActivity,
                                section,
                                navMethod,
                                navFrom)
                    }
                }
            }
        }
    }
}

/*
 * Runs the join flow for a group section: an optional confirmation dialog, then a bottom sheet
 * hosting GroupJoinView. showJoinPrompt logs a display event right after showing the dialog and a
 * click event for whichever button is pressed. Each event is tagged with type "join_group_prompt",
 * the section's remote id and the caller's navFrom. The positive button leads into showJoinSheet.
 * When the sheet's view reports a finished join, the section is marked as a member and events are
 * posted on the section and account buses, so listeners such as JoinButton can redraw.
 */
package app.follow

import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import dialogs.DialogBuilder
import dialogs.DialogCallback
import flipboard.activities.FlipboardActivity
import flipboard.service.Account2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import app.common.ViewUtils
import app.resources.R.string as StringRes

object GroupJoinPrompts {

    fun showJoinPrompt(activity: FlipboardActivity, section: Section, navFrom: String) {
        val joinGroupDialog = DialogBuilder().apply {
            setMessage(activity.getString(StringRes.joinGroupPrompt, section.displayTitle))
            setPositiveButton(StringRes.joinGroup)
            setNegativeButton(StringRes.maybeLater)
            setCallback(object : DialogCallback() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    // The activity is read back from the builder's context at click time, not
                    // taken from the showJoinPrompt parameter.
                    val fmActivity = this@apply.context as FlipboardActivity
                    // The sheet gets "join_group_prompt" as its navFrom instead of the caller's
                    // value, so it records this prompt as its origin.
                    GroupJoinPrompts.showJoinSheet(fmActivity, section, "join_group_prompt")
                    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).run {
                        set(UsageEvent.CommonEventData.method, "tap_join")
                        set(UsageEvent.CommonEventData.type, "join_group_prompt")
                        set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        set(UsageEvent.CommonEventData.nav_from, navFrom)
                        submit()
                    }
                }

                // Declining only logs a click with method "tap_maybe_later". No section state
                // changes.
                override fun onNegativeClick(dialog: DialogFragment) {
                    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).run {
                        set(UsageEvent.CommonEventData.method, "tap_maybe_later")
                        set(UsageEvent.CommonEventData.type, "join_group_prompt")
                        set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        set(UsageEvent.CommonEventData.nav_from, navFrom)
                        submit()
                    }
                }
            })
        }
        // The dialog is shown under the fragment tag "join_group_prompt".
        joinGroupDialog.show(activity, "join_group_prompt")

        // The display event is submitted as soon as show is called, whichever button is pressed
        // later.
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general).run {
            set(UsageEvent.CommonEventData.type, "join_group_prompt")
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            submit()
        }
    }

    fun showJoinSheet(activity: FlipboardActivity, section: Section, navFrom: String) {
        val sheet = BottomSheetDialog(activity)
        // This lambda is GroupJoinView's completion callback. It closes the sheet and publishes
        // the new membership.
        val join = GroupJoinView(activity, section, navFrom) {
            sheet.dismiss()
            // The flag is set before the events are posted, so subscribers that read
            // section.meta.isMember see the joined state.
            section.meta.isMember = true
            // JoinButton instances for this section listen for exactly this SectionSaved event and
            // redraw when it arrives.
            Section.sectionEventsBus.post(Section.SectionEvent.SectionSaved(section))
            Account2.eventBus.post(UserSession(FlipboardManager.instance.user))
        }
        sheet.setContentView(join.contentView)
        // The sheet's peek height comes from ViewUtils.getMaxPeekHeight().
        sheet.behavior.setPeekHeight(ViewUtils.getMaxPeekHeight())
        sheet.show()
    }
}

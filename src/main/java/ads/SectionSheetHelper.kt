/*
 * Opens the group contributors panel in the activity's bottom sheet and logs the related usage
 * events, and separately logs edit taps on a section. Showing the panel turns off swipe and touch
 * navigation, and a one-shot dismiss listener then restores touch state. Each event is built and
 * submitted in the same call.
 */
package ads

import app.follow.GroupContributorsPanel
import app.usage.AdTracker
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.FlipboardActivity
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object SectionSheetHelper {

fun showViewAllMembers(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
    val bottomSheetLayout = flipboardActivity.bottomSheet
    // The peek height is two thirds of the layout height, so a layout 1200 px tall gives an 800 px
    // peek translation.
    bottomSheetLayout.setPeekSheetTranslation((bottomSheetLayout.height * 2f) / 3)
    GroupContributorsPanel(flipboardActivity, section).apply {
        bottomSheetLayout.showWithSheetView(getContentView())
        bottomSheetLayout.addOnSheetDismissedListener(object : OnSheetDismissedListener {
            override fun onDismissed(closeSheetLayout: BottomSheetLayout) {
                // The listener removes itself first, so repeated calls don't stack listeners on
                // the shared sheet layout.
                closeSheetLayout.removeOnSheetDismissedListener(this)
                dismissFlipboardSheet(flipboardActivity, closeSheetLayout)
            }
        })
    }
    flipboardActivity.applyNavigationState(swipe = false, touch = false)
    submitFastSwitcherTap(section)
    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
        set(UsageEvent.CommonEventData.method, "view_all_members")
        set(UsageEvent.CommonEventData.type, section.feedType)
        set(UsageEvent.CommonEventData.section_id, section.remoteId)
        set(UsageEvent.CommonEventData.nav_from, navFrom)
        submit()
    }
}

fun submitEditTap(section: Section, navFrom: String, members: List<TopicInfo>? = null) {
    AdTracker.createEvent(
        UsageEvent.EventCategory.magazine,
        UsageEvent.EventAction.tap_edit,
        section
    ).apply {
        set(UsageEvent.CommonEventData.nav_from, navFrom)
        // When members is null, target_id stays unset. An empty list sets it to an empty string,
        // and ids a and b give "a,b".
        if (members != null) {
            set(UsageEvent.CommonEventData.target_id, members.joinToString(",") { it.remoteid })
        }
        submit()
    }
}

private fun dismissFlipboardSheet(flipboardActivity: FlipboardActivity,
                                  closeSheetLayout: BottomSheetLayout) {
    flipboardActivity.restoreTouchState()
}

private fun submitFastSwitcherTap(section: Section) {
    AdTracker.createEvent(
        UsageEvent.EventCategory.section,
        UsageEvent.EventAction.tap_fast_section_switcher,
        section
    ).submit()
}
}

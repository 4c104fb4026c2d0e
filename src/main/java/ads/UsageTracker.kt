/*
 * Submits a magazine tap_create usage event with the section, target and nav_from values and the
 * current user's magazine count.
 */
package ads

import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

object UsageTracker {
    fun submitTapCreateUsage(sectionId: String?, targetId: String?, navFrom: String?) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_create, UsageEvent.EventCategory.magazine)
        usageEvent.set(UsageEvent.CommonEventData.section_id, sectionId)
        usageEvent.set(UsageEvent.CommonEventData.target_id, targetId)
        // The count is read when the event is built; a user with three magazines sends
        // number_items 3.
        usageEvent.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.user.magazines.size)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
    }
}

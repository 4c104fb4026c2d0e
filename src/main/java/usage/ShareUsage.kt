package usage

import flipboard.toolbox.usage.UsageEvent

/**
 * The event of content shared into the app (from another app or a custom tab), about the
 * section it goes to, if any, and where the share came from.
 */
fun createShareUsageEvent(feedType: String?, navFrom: String?): UsageEvent =
    UsageEvent.create(UsageEvent.EventAction.share, UsageEvent.EventCategory.item)
        .set(UsageEvent.CommonEventData.type, feedType)
        .set(UsageEvent.CommonEventData.nav_from, navFrom)

/*
 * Pairs each content count category with its list index, metric key name and tap usage action.
 */
package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent

enum class ContentCountType(val index: Int, val metricType: String, val usageType: UsageEvent.EventAction) {
    MAGAZINES(0, "magazineCount", UsageEvent.EventAction.tap_magazines),
    STORYBOARDS(1, "packageCount", UsageEvent.EventAction.tap_storyboards);
}

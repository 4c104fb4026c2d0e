/*
 * Lists the five reasons a topic can be reported for.
 */
package flipboard.gui.board

enum class TopicReportReason {
    broken,
    deceptive,
    inappropriate,
    fake,
    irrelevant
}

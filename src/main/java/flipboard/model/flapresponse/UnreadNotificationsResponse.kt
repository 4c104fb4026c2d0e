package flipboard.model.flapresponse

/**
 * Unread notification counts per section id.
 */
class UnreadNotificationsResponse(val unreadCounts: Map<String, Int> = emptyMap()) : FlipboardBaseResponse() {
    fun getUnreadCount(sectionId: String?): Int = unreadCounts[sectionId] ?: 0
}

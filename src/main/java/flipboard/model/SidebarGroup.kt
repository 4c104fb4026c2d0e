package flipboard.model

import base.Subscription

/**
 * A sidebar item of a feed: a group of items (magazines, topics, metrics) that the section shows
 * beside or between its pages; renderHints say where ("sidebar", "tabs", "pageboxList", ...).
 */
class SidebarGroup : Subscription() {
    var groupId: String? = null
    var title: String? = null
    var usageType: String? = null
    var showInline: Boolean = false
    var renderHints: List<RenderHints> = emptyList()
    var items: List<FeedItem>? = null
    var metrics: List<Metric> = emptyList()

    val isMagazineUsageType: Boolean get() = usageType == USAGE_TYPE_MAGAZINES

    /** The hint of a group shown as a page box between the pages of a feed. */
    val pageboxHints: RenderHints? get() = renderHints.firstOrNull { it.type?.startsWith(PAGEBOX_PREFIX) == true }

    fun hasItems(): Boolean = !items.isNullOrEmpty()

    /**
     * How and where a group is shown; pageIndex is the page a page box goes before.
     */
    class RenderHints : Subscription() {
        var type: String? = null
        var pageIndex: Int = 0

        companion object {
            /** Page boxes that invite the user to do something and need no items. */
            val EDU_MODULES: Set<String?> = setOf("pageboxCreateAccount", "pageboxAddService", "pageboxFindFriends", "pageboxCompleteProfile")
        }
    }

    companion object {
        const val USAGE_TYPE_MAGAZINES = "magazines"
        private const val PAGEBOX_PREFIX = "pagebox"
    }
}

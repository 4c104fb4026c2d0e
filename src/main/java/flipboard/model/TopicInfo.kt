package flipboard.model

import base.Subscription

/**
 * A topic (or a board's sub-topic) a user can pick; two infos with the same remoteid are the same
 * topic.
 */
open class TopicInfo() : Subscription() {
    var remoteid: String = ""
    var title: String? = null
    var feedType: String? = null
    var service: String? = null
    var customizationType: String? = null
    /** Offered as already picked. */
    var preselect: Boolean = false

    /** Picked in the current picker; set on the client. */
    @Transient
    var isSelected: Boolean = false

    constructor(tocSection: TocSection) : this() {
        remoteid = tocSection.remoteid
        title = tocSection.title
        feedType = tocSection.feedType
        service = tocSection.service
    }

    val isTopic: Boolean get() = feedType == FEED_TYPE_TOPIC

    /** A chip that stands for something other than a topic (tapping it starts a search). */
    open val isQuasiTopic: Boolean get() = false

    override fun equals(other: Any?): Boolean = other is TopicInfo && other.remoteid == remoteid

    override fun hashCode(): Int = remoteid.hashCode()

    companion object {
        const val FEED_TYPE_TOPIC = "topic"
    }
}

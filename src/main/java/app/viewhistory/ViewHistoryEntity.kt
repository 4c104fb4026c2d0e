/*
 * Defines the Room row that stores one viewed feed item, its time in seconds, and the text columns
 * that search reads. The row also carries its own list diffing.
 */
package app.viewhistory

import androidx.recyclerview.widget.DiffUtil
import androidx.room.Entity
import androidx.room.PrimaryKey
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.model.toValidItem

/**
 * The id is the primary key, so together with REPLACE inserts there is at most one row per item
 * id.
 */
@Entity
data class ViewHistoryEntity(
        @PrimaryKey val id: String,
        val timeViewedSeconds: Long,
        val validItem: ValidItem<FeedItem>,
        val title: String?,
        val publisherName: String?,
        val domainName: String?,
        val type: String) {
    companion object {
        val DIFF_CALLBACK = object: DiffUtil.ItemCallback<ViewHistoryEntity>() {
            // Uses data class equality over every field, so a re-viewed item with a new
            // timeViewedSeconds counts as the same item with changed contents.
            override fun areContentsTheSame(oldItem: ViewHistoryEntity, newItem: ViewHistoryEntity): Boolean {
                return oldItem == newItem
            }

            // Compares by id, so an entity loaded again counts as the same item.
            override fun areItemsTheSame(oldItem: ViewHistoryEntity, newItem: ViewHistoryEntity): Boolean {
                return oldItem.id == newItem.id
            }
        }

        /**
         * Returns null when the feed item cannot become a valid item, or when it is not a post,
         * section link or video; such items are never recorded. The time is whole seconds from
         * integer division, so 5999 ms becomes 5.
         */
        fun fromFeedItem(feedItem: FeedItem): ViewHistoryEntity? {
            return feedItem.toValidItem(false)
                    ?.takeIf { it is PostItem || it is SectionLinkItem || it is VideoItem }
                    ?.let {
                        ViewHistoryEntity(
                                id = it.id,
                                timeViewedSeconds = System.currentTimeMillis() / 1000,
                                validItem = it,
                                title = ViewHistoryHelper.getItemTitle(it),
                                publisherName = ViewHistoryHelper.getAuthorName(it),
                                domainName = it.sourceDomain,
                                type = it.type)
                    }
        }
    }
}

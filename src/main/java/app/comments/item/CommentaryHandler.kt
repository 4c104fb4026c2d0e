/*
 * Holds the reply target shared between comment rows and the compose field, and supplies mention
 * candidates drawn from the current item's comments. setReplyTarget points replies at one comment,
 * while setThreadTarget resets them to the whole thread. Both replace feedItem, which
 * searchAuthors reads to find the authors to offer.
 */
package app.comments.item

import android.content.Context
import app.common.containsText
import app.resources.R.dimen as DimenRes
import app.resources.R.string as StringRes
import flipboard.gui.FLMentionEditText
import flipboard.gui.comments.CommentReplyTarget
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import io.reactivex.rxjava3.core.Observable

/**
 * Shared commentary handler
 */
class CommentaryHandler(val mentionEditText: FLMentionEditText?) {

    /**
     * The setters are private, so the target changes only through setReplyTarget or
     * setThreadTarget, and feedItem, comment and replyMode change together.
     */
    var feedItem: FeedItem? = null
        private set
    var comment: Commentary? = null
        private set
    /**
     * Stays in thread mode until a comment is targeted.
     */
    var replyMode: CommentReplyTarget = CommentReplyTarget.REPLY_TO_THREAD
        private set

    /**
     * A match needs an entry of type "comment" whose author name contains the search term.
     */
    private fun matchesComment(nameToSearch: String, commentary: Commentary): Boolean =
            "comment" == commentary.type &&
                    containsText(commentary.authorDisplayName, nameToSearch, true)

    /**
     * Builds a profile search result for the author, with the reply string as its description and,
     * when the author has an image, an avatar URL fitted to size on both sides.
     */
    private fun toSearchResult(context: Context, size: Int, commentary: Commentary): SearchResultItem {
        val item = SearchResultItem()
        item.userid = commentary.userid
        item.title = commentary.authorDisplayName
        item.feedType = SearchResultItem.FEED_TYPE_PROFILE
        item.description = context.resources.getString(StringRes.reply)
        commentary.authorImage?.let {
            item.imageURL = it.getBestFitUrl(size, size)
        }
        return item
    }

    /**
     * Searches the authors of the current item's comments for the given term
     */
    fun searchAuthors(context: Context, searchTerm: String): Observable<SearchResultItem> {
        // Returns an empty stream when there is no item, no commentary or no comment list.
        return feedItem?.commentary?.commentary
                ?.let { commentArray ->
                    val nameToSearch = searchTerm.substring(1, searchTerm.length)
                    val size = context.resources.getDimensionPixelSize(DimenRes.mention_avatar_size)
                    Observable.fromIterable(commentArray)
                            .filter { matchesComment(nameToSearch, it) }
                            .map { toSearchResult(context, size, it) }
                }
                ?: Observable.empty<SearchResultItem>()
    }

    fun setReplyTarget(feedItem: FeedItem, comment: Commentary) {
        this.feedItem = feedItem
        this.comment = comment
        replyMode = CommentReplyTarget.REPLY_TO_COMMENT
    }

    /**
     * Accepts null, which clears the item so that searchAuthors returns nothing.
     */
    fun setThreadTarget(feedItem: FeedItem?) {
        this.feedItem = feedItem
        comment = null
        replyMode = CommentReplyTarget.REPLY_TO_THREAD
    }
}

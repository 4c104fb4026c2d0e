/*
 * Shows the comment threads for one feed item in a RecyclerView. rebuildDisplayList flattens the
 * server's CommentaryResult items into displayList, a flat list of header, quote, comment,
 * overflow, reply-button and related-magazine rows. getItemViewType, onCreateViewHolder and
 * onBindViewHolder then turn each row into a view. User actions come back through the listener
 * interfaces the class implements; most of them change shared state (expandedItems,
 * hiddenExpandedItems, showThreadHeader or a thread's commentary), rebuild the whole list and call
 * notifyDataSetChanged. Network calls for delete, block and loading more comments run on an IO
 * scheduler, and their callbacks, which edit displayList, are observed on the main thread.
 */
package app.comments.item

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import actions.SocialActions
import actions.bindTo as bindTo2
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.common.StringUtils
import app.common.ViewUtils
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import app.usage.AdTracker
import dialogs.DialogBuilder
import dialogs.DialogCallback
import flipboard.activities.FlipboardActivity
import flipboard.gui.CommentsView
import flipboard.gui.comments.CommentItemType
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import holders.CommentOverflowHolder
import holders.HiddenCommentsHolder
import holders.RelatedMagazinesHolder
import holders.ReplyToThreadHolder
import holders.ThreadOverflowHolder
import observers.ObserverAdapter

/**
 * The fields with initializers, including showThreadHeader and the collections, are declared above
 * the init block. They are therefore set before init calls rebuildDisplayList, so the rows exist
 * before RecyclerView first asks for getItemCount.
 */
internal class CommentsAdapter constructor(commentsView: CommentsView, context: Context, section: Section, item: FeedItem, items: List<CommentaryResult.Item>, private var commentaryHandler: CommentaryHandler, private var sourceTag: String?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), HeaderViewHolder.Listener, ThreadOverflowHolder.Listener, CommentOverflowHolder.Listener, CommentViewHolder.OnVoteListener, HiddenCommentsHolder.Listener {

    private val commentsView: CommentsView
    private val section: Section
    private var feedItem: FeedItem = item
    /**
     * Index 0 is treated as the main thread: it is always expanded and is the only source of
     * shareMagazines.
     */
    private var resultItems: List<CommentaryResult.Item> = items
    /**
     * Holds the header holder at adapter position 0 while it is attached to the window, and null
     * otherwise; refreshHeaderHolder refreshes it through this field.
     */
    private var currentHolder: HeaderViewHolder? = null
    private val inflater: LayoutInflater
    /**
     * Rows in display order. Position 0 is always the LocalCommentaryHeaderItem because
     * rebuildDisplayList adds it first, and onViewAttachedToWindow relies on that when it casts.
     */
    private val displayList = ArrayList<CommentListItem>()
    /**
     * Zero when the caption is hidden in attribution or there is no plain text, otherwise the
     * item's creation time; for example, plainText "" gives 0L even when dateCreated is set.
     */
    val captionTimestamp: Long
        get() = (if (feedItem.hideCaptionInAttribution || feedItem.plainText.isNullOrEmpty()) 0L else feedItem.dateCreated)

    /**
     * Recomputed on every read, from the first result item only. Share entries whose section link
     * names a magazine become Magazine objects, and entries with no such link are dropped by
     * mapNotNull.
     */
    private val shareMagazines: List<Magazine>
        get() {
            if (resultItems.isEmpty()) {
                return emptyList()
            }
            return resultItems[0].commentary.filter { it.isShare }
                .mapNotNull {
                    it.findMagazineSectionLink()?.let { link ->
                        Magazine(link)
                    }
                }
        }

    private val flagLabel: String
    private val removeLabel: String
    private val blockLabel: String
    /**
     * Threads whose full comment list has been requested. While a thread is in this set its
     * CommentOverflowItem is left out and its hidden comments may be shown.
     */
    private val expandedItems: MutableSet<CommentaryResult.Item> = mutableSetOf()
    /**
     * Threads whose hidden comments the user has revealed; on each rebuild these are listed inline
     * instead of behind a HiddenCommentsItem.
     */
    private val hiddenExpandedItems: MutableSet<CommentaryResult.Item> = mutableSetOf()
    /**
     * Maps every comment, including nested replies, to the thread that holds it, so deleteComment
     * can remove the comment from the right thread.
     */
    private val itemByComment: MutableMap<Commentary, CommentaryResult.Item> = mutableMapOf()
    /**
     * True shows only the first thread followed by a ThreadOverflowItem; false lists every thread
     * under its own GlobalHeaderItem. Nothing here sets it back to true once it is false.
     */
    private var showThreadHeader = true

    init {
        this.commentsView = commentsView
        this.section = section
        inflater = LayoutInflater.from(context)
        val res = context.resources
        flagLabel = res.getString(R.string.flag_inappropriate)
        removeLabel = res.getString(R.string.action_sheet_remove_comment)
        blockLabel = res.getString(R.string.block_user_with_name)
        rebuildDisplayList()
    }

    /**
     * Rebuilds displayList from scratch out of resultItems and the expansion sets. It does not
     * notify RecyclerView itself, so callers that change a visible list follow it with
     * notifyDataSetChanged.
     */
    private fun rebuildDisplayList() {
        displayList.clear()
        displayList.add(LocalCommentaryHeaderItem(section, feedItem))
        if (resultItems.isEmpty()) {
            return
        }
        // Threads without their own FeedItem borrow the adapter's feedItem, so later rows and
        // reply buttons always have an item to refer to.
        resultItems.forEach { item ->
            if (item.item == null) {
                item.item = feedItem
            }
            var commentaries = item.commentary
            for (comment in commentaries) {
                itemByComment[comment] = item
            }
        }
        val initialCommentary = resultItems[0].commentary
        // If the main thread has no real comments, for example only shares, collapsing would show
        // an empty thread, so every thread is listed instead.
        if (initialCommentary != null && initialCommentary.count { it.isComment } == 0) {
            showThreadHeader = false
        }
        // With showThreadHeader true only index 0 is added. For example, three threads whose first
        // has comments give the header, the first thread's rows, then ThreadOverflowItem(2).
        resultItems.forEachIndexed { index, item ->
            when {
                index == 0 -> addCommentsForItem(item, true)
                !showThreadHeader -> {
                    displayList.add(GlobalHeaderItem(item))
                    addCommentsForItem(item, false)
                }
            }
        }
        // The usage event is sent each time the overflow row is placed, which happens on every
        // rebuild while threads are collapsed.
        if (showThreadHeader && resultItems.size > 1) {
            displayList.add(ThreadOverflowItem(resultItems.size - 1))
            UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item).set(UsageEvent.CommonEventData.method, "display_comment_thread_overflow").submit()
        }
        val shareMagazines = shareMagazines
        if (shareMagazines.isNotEmpty()) {
            displayList.add(RelatedMagazinesItem(shareMagazines))
        }
    }

    /**
     * Emits one thread's rows in this order: an optional quote, the visible comments with their
     * replies, a load-more row, the hidden comments and a reply button.
     */
    private fun addCommentsForItem(item: CommentaryResult.Item, isFirst: Boolean) {
        val originalCommentary = feedItem.findOriginal()
        // The quote is built only for the first thread of an attribution tweet whose original
        // differs from feedItem and is not retweet text. It copies the original's author, text,
        // user, date and service into a new Commentary marked as a response.
        if (isFirst && feedItem.isAttributionTweet && originalCommentary != feedItem && !feedItem.primaryItem.isRetweetText) {
            val quote = Commentary().apply {
                authorDisplayName = originalCommentary.authorDisplayName
                text = originalCommentary.plainText
                userid = originalCommentary.userid
                dateCreated = originalCommentary.dateCreated
                isResponse = true
                service = originalCommentary.service
            }
            displayList.add(QuoteItem(quote, feedItem))
        }
        // Hidden comments and comments by users the current user has blocked are left out of the
        // main rows.
        val userComments = item.commentary.orEmpty()
            .filter { it.isComment && !it.hidden && !FlipboardManager.instance.user.isBlocked(it.userid) }
        userComments.forEach { comment ->
            addNestedComments(comment, item, 0, comment)
        }
        // countHiddenComments counts every comment in the thread together with its nested comment
        // replies, so the difference is the number not yet loaded. For example, commentCount 8
        // with two top-level comments, one of which has three replies, gives 8 - (4 + 1) = 3 in
        // the overflow row.
        val hiddenComments = countHiddenComments(item)
        val nestedCommentCount = item.commentCount - hiddenComments
        // The load-more row is offered only for the "flipboard" service and disappears once the
        // thread is in expandedItems.
        if ("flipboard" == feedItem.service && !expandedItems.contains(item) && nestedCommentCount > 0) {
            displayList.add(CommentOverflowItem(item, nestedCommentCount))
        }
        val hiddenCommentList = item.commentary.filter { it.isComment && it.hidden }
        // Hidden comments appear only after the thread was expanded. At first they show as one
        // HiddenCommentsItem; once the thread is in hiddenExpandedItems they show as depth-0 rows,
        // each replying to itself.
        if (expandedItems.contains(item) && hiddenCommentList.isNotEmpty()) {
            if (!hiddenExpandedItems.contains(item)) {
                displayList.add(HiddenCommentsItem(item, hiddenCommentList))
            } else {
                hiddenCommentList.forEach { comment ->
                    displayList.add(ReplyPreviewItem(comment, item.item, 0, comment))
                }
            }
        }
        val threadItem = item.item
        // The reply button needs a FeedItem that allows replies and is added only when the user is
        // not logged in. Its count is the number of visible top-level comments.
        if (threadItem != null && threadItem.canReply && !FlipboardManager.instance.user.isLoggedIn) {
            val numberComments = userComments.size
            displayList.add(ReplyToThreadItem(threadItem, numberComments, isFirst))
        }
    }

    /**
     * Asks the server to block the comment's author. On completion it records the block locally
     * and reloads comments with a null tag, so the author's comments are filtered out on later
     * rebuilds.
     */
    private fun blockAuthor(comment: Commentary) {
        FlipboardManager.instance.flapClient.client.blockUsers(listOf(comment.userid), "flipboard")
            .subscribeOnIo()
            .observeOnMainThread()
            .bindTo2(commentsView)
            .doOnComplete {
                FlipboardManager.instance.user.addBlockedUser(comment.userid)
                commentsView.loadComments(null)
            }
            .subscribe(ObserverAdapter())
    }

    /**
     * Adds the comment and then its replies depth-first, so each reply directly follows its
     * parent. Top-level comments are depth 0, their replies depth 1 and replies to those depth 2;
     * recursion stops there. Depth-1 rows keep the top-level comment as replyComment, while
     * depth-2 rows reply to themselves.
     */
    private fun addNestedComments(comment: Commentary, resultItem: CommentaryResult.Item, depth: Int, replyComment: Commentary) {
        displayList.add(ReplyPreviewItem(comment, resultItem.item, depth, replyComment))
        itemByComment[comment] = resultItem
        if (depth <= 1) {
            val nestedComments = comment.referredByItems
            if (nestedComments != null) {
                for (nestedComment in nestedComments) {
                    val newDepth = depth + 1
                    val nextReplyComment = if (newDepth == 1) replyComment else nestedComment
                    addNestedComments(nestedComment, resultItem, newDepth, nextReplyComment)
                }
            }
        }
    }

    /**
     * Returns 1 for the comment plus the recursive count of its replies that are comments, at any
     * depth. For example, a comment with two replies, one of which has its own reply, gives 1 + 1
     * + (1 + 1) = 4.
     */
    private fun countNestedComments(comment: Commentary): Int {
        var nestedComments = 1
        val subNestedComments = comment.referredByItems
        if (subNestedComments != null) {
            for (nestedComment in subNestedComments.filter { it.isComment }) {
                nestedComments += countNestedComments(nestedComment)
            }
        }
        return nestedComments
    }

    /**
     * Sums countNestedComments over the thread's top-level comments, hidden or not, so the total
     * covers every comment already present in the thread's commentary.
     */
    private fun countHiddenComments(resultItem: CommentaryResult.Item): Int {
        var count = 0
        for (comment in resultItem.commentary.filter { it.isComment }) {
            count += countNestedComments(comment)
        }
        return count
    }

    /**
     * Puts the row into its loading state and asks the server to delete the comment. On error the
     * loading state is cleared and an error toast appears. On success the comment is removed from
     * the thread found through itemByComment, the rows are rebuilt and redrawn, and comments are
     * reloaded with the current sourceTag.
     */
    private fun deleteComment(activity: FlipboardActivity, holder: CommentViewHolder) {
        val item = feedItem
        holder.setLoading(true)
        FlipboardManager.instance.flapClient.client.deleteComment(item.feedItemSocialId, holder.comment.id)
            .subscribeOnIo()
            .observeOnMainThread()
            .bindTo2(commentsView)
            .doOnError {
                holder.setLoading(false)
                val titleFormat = activity.getString(R.string.error_short_title_format)
                val removeButton = activity.getString(R.string.remove_button)
                activity.toaster.showError(StringUtils.format(titleFormat, removeButton))
            }
            .doOnNext {
                val resultItem = itemByComment[holder.comment]
                resultItem?.removeComment(holder.comment)
                rebuildDisplayList()
                notifyDataSetChanged()
                commentsView.loadComments(sourceTag)
            }
            .subscribe(ObserverAdapter())
    }

    // Shows the remove / block / flag / copy options for a comment
    private fun showCommentOptions(holder: CommentViewHolder): Boolean {
        // Options are laid out in the order remove, block, flag, copy, skipping those that do not
        // apply; block and flag always come as a pair. A deletable, flaggable comment gives remove
        // 0, block 1, flag 2 and copy 3, while a comment that is neither gives only copy at 0.
        // Indices of missing options are -1, so no tapped index matches them.
        val optionCount = (if (holder.comment.canDelete) 1 else 0) + (if (SocialActions.canFlag(holder.comment)) 2 else 0) + 1
        val options = arrayOfNulls<CharSequence>(optionCount)
        val removeIndex: Int
        var blockIndex: Int
        if (holder.comment.canDelete) {
            options[0] = removeLabel
            blockIndex = 1
            removeIndex = 0
        } else {
            blockIndex = 0
            removeIndex = -1
        }
        val flagIndex: Int
        val copyIndex: Int
        if (SocialActions.canFlag(holder.comment)) {
            options[blockIndex] = StringUtils.format(blockLabel, holder.comment.authorDisplayName)
            flagIndex = blockIndex + 1
            options[flagIndex] = flagLabel
            copyIndex = flagIndex + 1
        } else {
            copyIndex = blockIndex
            flagIndex = -1
            blockIndex = -1
        }
        options[copyIndex] = commentsView.resources.getString(R.string.copy_comment)
        val activity = ViewUtils.findActivity(holder.itemView.context) as FlipboardActivity
        val optionsDialog = DialogBuilder()
        // Each slot is filled by this point because the count matches the entries set above, so
        // requireNoNulls succeeds.
        optionsDialog.setItems(options.requireNoNulls())
        optionsDialog.setCallback(object : DialogCallback() {
            override fun onItemSelected(clickedDialog: DialogFragment, index: Int) {
                // Flagging passes a listener so the flag flow can also block the author through
                // blockAuthor.
                if (index == flagIndex) {
                    val blockListener = object : SocialActions.FlagCommentListener {
                        override fun onBlockUser() {
                            blockAuthor(holder.comment)
                        }
                    }
                    val manager = activity.supportFragmentManager
                    SocialActions.flagComment(holder.comment, section, feedItem, manager, blockListener, commentsView)
                } else if (index == removeIndex) {
                    // Removal asks for confirmation first; deleteComment runs only from the
                    // positive button.
                    val confirmDialog = DialogBuilder()
                    confirmDialog.setTitle(R.string.remove_comment_title)
                    confirmDialog.setMessage(R.string.remove_comment_message)
                    confirmDialog.setPositiveButton(R.string.remove_button)
                    confirmDialog.setNegativeButton(R.string.cancel_button)
                    confirmDialog.setCallback(object : DialogCallback() {
                        override fun onPositiveClicked(dialog: DialogFragment) {
                            deleteComment(activity, holder)
                        }
                    })
                    confirmDialog.showIn(activity.supportFragmentManager, "remove_comment")
                } else if (index == blockIndex) {
                    blockAuthor(holder.comment)
                } else if (index == copyIndex) {
                    ViewUtils.copyToClipboard(commentsView.context, holder.comment.text)
                }
            }
        })
        optionsDialog.show(activity, "comment_options")
        // optionCount is at least 1 because copy is always offered, so this returns true.
        return optionCount != 0
    }

    /**
     * Marks the thread as expanded before the request, shows the progress view, then fetches the
     * thread's comments; replaceComments installs the commentary of the first result. On error the
     * thread is taken out of expandedItems and the rows are rebuilt, so the load-more row comes
     * back. The progress view is hidden in either case.
     */
    override fun onLoadMoreComments(commentOverflowHolder: CommentOverflowHolder) {
        val resultItem = commentOverflowHolder.resultItem ?: return
        val feedItem = resultItem.item ?: return
        expandedItems.add(resultItem)
        commentOverflowHolder.progressView.visibility = View.VISIBLE
        FlipboardManager.instance.flapClient.client.getComments(feedItem.id)
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { commentaryResult -> replaceComments(resultItem, commentaryResult.items[0].commentary) }
            .doOnError {
                expandedItems.remove(resultItem)
                rebuildDisplayList()
                notifyDataSetChanged()
            }
            .doFinally { commentOverflowHolder.progressView.visibility = View.GONE }
            .subscribe(ObserverAdapter())
    }

    fun captionTimestampValue(): Long {
        return captionTimestamp
    }

    /**
     * Switches to listing every thread under its own header and records the tap.
     */
    override fun onShowAllComments() {
        showThreadHeader = false
        rebuildDisplayList()
        notifyDataSetChanged()
        UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item).set(UsageEvent.CommonEventData.method, "tap_comment_thread_overflow").submit()
    }

    /**
     * Scans from the end, so the last comment whose author name equals the "flipboard" account's
     * name wins. After previous() returns the element at index i, nextIndex() is i; for example, a
     * match at index 3 in a list of 5 returns 3. Returns -1 when there is no such account or no
     * match.
     */
    fun findFlipboardCommentIndex(): Int {
        val flipboardAccount = FlipboardManager.instance.user.getAccount("flipboard")
        if (flipboardAccount != null) {
            val iterator = displayList.listIterator(displayList.size)
            while (iterator.hasPrevious()) {
                val listItem = iterator.previous()
                if (listItem is ReplyPreviewItem && listItem.displayComment.authorDisplayName == flipboardAccount.name) {
                    return iterator.nextIndex()
                }
            }
        }
        return -1
    }

    override fun shareCard(activity: FlipboardActivity, isFromPinButton: Boolean) {
        SocialActions.shareItem(activity, feedItem, section, "social_card")
    }

    fun refreshHeaderHolder() = currentHolder?.refresh()

    /**
     * Same backward search, but matches a comment row by its replyItem, so the last such row is
     * returned, or -1.
     */
    fun indexOfFeedItem(feedItem: FeedItem): Int {
        val iterator = displayList.listIterator(displayList.size)
        while (iterator.hasPrevious()) {
            val listItem = iterator.previous()
            if (listItem is ReplyPreviewItem && listItem.replyItem == feedItem) {
                return iterator.nextIndex()
            }
        }
        return -1
    }

    override fun getItemCount(): Int {
        return displayList.size
    }

    /**
     * Uses the enum ordinal as the view type; onCreateViewHolder maps it back with
     * CommentItemType.values(), so both depend on the same enum order.
     */
    override fun getItemViewType(position: Int): Int {
        return displayList[position].itemType.ordinal
    }

    /**
     * Replaces the item, threads and tag and rebuilds the rows. Unlike replaceComments, it does
     * not call notifyDataSetChanged, and the expansion sets and itemByComment keep their entries.
     */
    fun updateFeedItem(feedItem: FeedItem, resultItemList: List<CommentaryResult.Item>, sourceTag: String?) {
        this.feedItem = feedItem
        this.resultItems = resultItemList
        this.sourceTag = sourceTag
        rebuildDisplayList()
    }

    /**
     * Drops comments from blocked users, then replaces the contents of the thread's commentary
     * list in place, so the same list reached through resultItems is updated. Marking the thread
     * as expanded hides its load-more row.
     */
    fun replaceComments(resultItem: CommentaryResult.Item, list: List<Commentary>) {
        val commentary = ArrayList<Commentary>()
        for (comment in list) {
            if (!FlipboardManager.instance.user.isBlocked(comment.userid)) {
                commentary.add(comment)
            }
        }
        (resultItem.commentary as MutableList<Commentary>).clear()
        (resultItem.commentary as MutableList<Commentary>).addAll(commentary)
        (expandedItems as MutableSet<CommentaryResult.Item>).add(resultItem)
        rebuildDisplayList()
        notifyDataSetChanged()
    }

    /**
     * Each row type is paired with the holder class that onCreateViewHolder builds for it, so
     * these casts hold. Quote and comment rows reset onClickAction on every bind because holders
     * are recycled between rows.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val listItem = displayList[position]
        when (listItem) {
            is LocalCommentaryHeaderItem -> {
                val headerHolder = holder as HeaderViewHolder
                headerHolder.bind(listItem.section, listItem.item)
            }
            is GlobalHeaderItem -> {
                val headerHolder2 = holder as HeaderViewHolder
                headerHolder2.bindGlobal(listItem.commentaryResultItem)
            }
            is QuoteItem -> {
                val commentViewHolder = holder as CommentViewHolder
                commentViewHolder.bind(listItem.quote, listItem.replyItem, listItem.position)
                commentViewHolder.onClickAction = { showCommentOptions(commentViewHolder) }
            }
            is ReplyToThreadItem -> {
                val replyHolder = holder as ReplyToThreadHolder
                replyHolder.bind(listItem.feedItem, commentaryHandler, listItem.position, listItem.expanded)
            }
            is ThreadOverflowItem -> {
                val overflowHolder = holder as ThreadOverflowHolder
                overflowHolder.bind(listItem.position)
            }
            is ReplyPreviewItem -> {
                val commentViewHolder2 = holder as CommentViewHolder
                commentViewHolder2.bind(listItem.displayComment, listItem.replyItem, listItem.position, listItem.replyComment)
                commentViewHolder2.onClickAction = { showCommentOptions(commentViewHolder2) }
            }
            is CommentOverflowItem -> {
                val overflowHolder2 = holder as CommentOverflowHolder
                overflowHolder2.bind(listItem.resultItem, listItem.position)
            }
            is HiddenCommentsItem -> {
                val hiddenCommentsHolder = holder as HiddenCommentsHolder
                hiddenCommentsHolder.bind(listItem)
            }
            is RelatedMagazinesItem -> {
                val relatedMagazinesHolder = holder as RelatedMagazinesHolder
                relatedMagazinesHolder.bind(listItem.relatedMagazineList, section, feedItem)
            }
            else -> {
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // QUOTE shares the comment layout and holder with COMMENT, and both header types share one
        // header layout.
        val type = CommentItemType.values()[viewType]
        return when (type) {
            CommentItemType.LOCAL_COMMENTARY_HEADER, CommentItemType.GLOBAL_COMMENTARY_HEADER -> {
                val headerView = inflater.inflate(R.layout.comment_section_header, parent, false)
                HeaderViewHolder(this, headerView)
            }
            CommentItemType.COMMENT, CommentItemType.QUOTE -> {
                val commentView = inflater.inflate(R.layout.comment_item, parent, false)
                CommentViewHolder(commentaryHandler, this, commentView)
            }
            CommentItemType.COMMENT_OVERFLOW -> {
                val overflowView = inflater.inflate(R.layout.comment_overflow_item, parent, false)
                CommentOverflowHolder(this, overflowView)
            }
            CommentItemType.REPLY_TO_THREAD_BUTTON -> {
                val replyView = inflater.inflate(R.layout.reply_to_thread_button, parent, false)
                ReplyToThreadHolder(parent.context, replyView)
            }
            CommentItemType.THREAD_OVERFLOW -> {
                val threadOverflowView = inflater.inflate(R.layout.thread_overflow_button, parent, false)
                ThreadOverflowHolder(this, threadOverflowView)
            }
            CommentItemType.HIDDEN_COMMENT_OVERFLOW -> {
                val hiddenCommentsView = inflater.inflate(HiddenCommentsHolder.layout, parent, false)
                HiddenCommentsHolder(this, hiddenCommentsView)
            }
            CommentItemType.RELATED_MAGAZINES -> {
                val magazinesView = inflater.inflate(R.layout.related_magazines, parent, false)
                RelatedMagazinesHolder(magazinesView)
            }
        }
    }

    /**
     * Position 0 always holds the local header, so the cast holds. The holder is kept only while
     * attached, so refreshHeaderHolder does nothing while the header is off screen.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        if (holder.adapterPosition == 0) {
            currentHolder = holder as HeaderViewHolder
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder.adapterPosition == 0) {
            currentHolder = null
        }
    }

    /**
     * The first lambda runs on failure and only logs, and only when the main log is enabled. The
     * second records the vote with its action name and stores the new vote state on the comment.
     */
    override fun onVote(activity: FlipboardActivity, comment: Commentary, vote: Commentary.CommentVote, voteAction: String) {
        SocialActions.voteComment(comment, activity, vote, {
            val log = FlipLog.main
            if (log.isEnabled) {
                Log.w(FlipLog.tag, "failed to vote on comment " + comment.id)
            }
        }) {
            AdTracker.event(UsageEvent.EventCategory.social, UsageEvent.EventAction.vote_comment, section, feedItem, null)
                    .set(UsageEvent.CommonEventData.method, voteAction).submit()
            comment.setUserVoteState(vote)
        }
    }

    /**
     * Replaces the single placeholder row with one row per hidden comment at the same position,
     * using item-level notifications. For example, a placeholder at 7 with three comments leaves
     * those comments at rows 7 to 9. Adding the thread to hiddenExpandedItems keeps them inline on
     * later rebuilds.
     */
    override fun expandHiddenComments(hiddenCommentOverflow: HiddenCommentsItem) {
        val resultItem = hiddenCommentOverflow.resultItem
        hiddenExpandedItems.add(resultItem)
        var index = displayList.indexOf(hiddenCommentOverflow)
        displayList.remove(hiddenCommentOverflow)
        notifyItemRemoved(index)
        val hiddenComments = hiddenCommentOverflow.hiddenCommentsList
        val listItems = hiddenComments.map { ReplyPreviewItem(it, resultItem.item, 0, it) }
        displayList.addAll(index, listItems)
        notifyItemRangeInserted(index, hiddenComments.size)
        AdTracker.event(UsageEvent.EventCategory.social, UsageEvent.EventAction.show_hidden_comment, section, feedItem, null)
                .set("number_items", hiddenComments.size).submit()
    }

    /**
     * Ids are positions, so an id names a slot in the list rather than a particular comment.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    companion object
}

/*
 * Binds one comment to its row views and handles taps on the author, the vote toggles and the
 * reply and "more" links. bind stores the comment, its reply context and its indent level, then
 * fills the avatar, body, timestamp, service icon and action text. Later taps read that stored
 * state, so bind must run before any click handler or buildActionLinks. Vote taps flip the toggles
 * locally, rebuild the action text and report the new vote through OnVoteListener. The reply link
 * writes the reply target and an optional mention into the shared CommentaryHandler.
 */
package app.comments.item

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.common.ColorUtils
import app.common.ViewUtils
import app.common.getThemeValue
import app.resources.R.attr as ColorRes
import app.resources.R.color as ColorRes2
import app.resources.R.dimen as DimenRes
import app.resources.R.id as IdRes
import app.resources.R.string as StringRes

import actions.SocialActions
import actions.TimeFormatter

import flipboard.activities.FlipboardActivity
import flipboard.gui.FLBusyView
import flipboard.gui.FLChameleonToggleButton
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindDimen
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.section.AttributionTextBuilder
import flipboard.gui.section.SectionNavigator
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.FLTextUtil
import flipboard.util.ImageLoader

/**
 * A view holder for a comment
 */
class CommentViewHolder(
        val commentaryHandler: CommentaryHandler,
        private val onVoteListener: OnVoteListener,
        itemView: View
) : RecyclerView.ViewHolder(itemView) {

    private val avatarImageView: ImageView by bindView(IdRes.comment_avatar)
    private val usernameTextView: TextView by bindView(IdRes.comment_username)
    private val commentBodyTextView: TextView by bindView(IdRes.comment_body)
    private val commentActionsTextView: TextView by bindView(IdRes.comment_actions_text)
    private val timestampTextView: TextView by bindView(IdRes.comment_timestamp)
    private val commentResponseHeader: FLTextView by bindView(IdRes.comment_response_header)
    private val upvoteToggle: FLChameleonToggleButton by bindView(IdRes.comment_upvote)
    private val downvoteToggle: FLChameleonToggleButton by bindView(IdRes.comment_downvote)
    private val serviceIconView: FLMediaView by bindView(IdRes.comment_service_icon)
    private val commentActionsView: View by bindView(IdRes.comment_actions)
    private val commentRemovingStatusView: View by bindView(IdRes.comment_removing_status)
    private val commentRemovingProgressView: FLBusyView by bindView(IdRes.comment_removing_progress)

    private val replyString: String by bindString(StringRes.reply)
    private val separatorString: String by bindString(StringRes.comment_action_separator)
    private val moreString: String by bindString(StringRes.more)
    private val upvoteString: String by bindString(StringRes.upvote_label)
    private val downvoteString: String by bindString(StringRes.downvote_label)

    private val avatarSize: Int by bindDimen(DimenRes.comment_avatar_size)
    private val baseIndent: Int by bindDimen(DimenRes.comment_base_indent)
    private val indentStep: Int by bindDimen(DimenRes.comment_indent_step)

    /**
     * Taken from itemView once and used by bind and by the span draw callbacks to resolve theme
     * values and load images.
     */
    private val context: Context = itemView.context

    /**
     * Set by bind and read by the click handlers and buildActionLinks; because it is lateinit,
     * reading it before the first bind throws.
     */
    lateinit var comment: Commentary
    /**
     * Parent comment when this row shows a reply; at indent level 1 the reply link targets this
     * parent instead of the row's own comment.
     */
    private var replyCommentary: Commentary? = null
    /**
     * Feed item passed to CommentaryHandler.setReplyTarget when the reply link is tapped.
     */
    private lateinit var replyItem: FeedItem
    /**
     * Nesting depth given to bind; it sets the start padding through indentFor and picks the
     * reply-to-reply case in the reply link.
     */
    var indentLevel = 0
        private set

    /**
     * Called by the "more" link in the action text; while it is null, that link does nothing.
     */
    var onClickAction: (() -> Unit)? = null

    init {
        // Tints the removal spinner once at construction, because the color does not depend on the
        // bound comment.
        commentRemovingProgressView.indeterminateDrawable.colorFilter =
                ColorUtils.getColorFilterForRes(itemView.context, ColorRes2.busy_indicator_color)

        itemView.apply {
            // The username and the avatar share one listener, so both open the author's section.
            val authorClickListener = View.OnClickListener {
                onAuthorClicked(itemView, it)
            }
            usernameTextView.setOnClickListener(authorClickListener)
            avatarImageView.setOnClickListener(authorClickListener)
            upvoteToggle.setOnClickListener {
                onUpvoteClicked(itemView, it)
            }
            downvoteToggle.setOnClickListener {
                onDownvoteClicked(itemView, it)
            }
        }
    }

    /*
       Calculates the indent value for the given level
    */
    private fun indentFor(i: Int): Int = baseIndent + i * indentStep

    /**
     * Builds the action text. A "reply" link and a separator come first, but only for non-response
     * comments when the user is not local-only; a "more" link always follows. For a response
     * comment the result is just "more".
     */
    private fun buildActionLinks(): SpannableStringBuilder {
        var spannableBuilder = SpannableStringBuilder()
        if (!comment.isResponse && !FlipboardManager.instance.user.isLocalOnly()) {
            spannableBuilder = FLTextUtil.appendClickableSpan(spannableBuilder, replyString, object : ClickableSpan() {

                override fun onClick(widget: View) {
                    // Clears mentions left over from an earlier reply before the new target is
                    // set.
                    commentaryHandler.mentionEditText?.clearMentions()

                    // If we're replying to a reply, reply to the parent comment, but add an
                    // @mention for the user doing the original comment.
                    val parent: Commentary? = replyCommentary

                    // Only first-level rows that have a known parent are redirected; at level 0,
                    // or when bind got no parent, this comment itself becomes the target.
                    if (indentLevel == 1 && parent != null) {
                        commentaryHandler.apply {
                            // When replying to a reply, we reply to the parent comment but start the
                            // text with an @mention of the sender
                            mentionEditText?.addMention(
                                    this@CommentViewHolder.comment.findAuthorSectionLink()?.userID,
                                    this@CommentViewHolder.comment.authorDisplayName)
                            setReplyTarget(replyItem, parent)
                        }
                    } else {
                        commentaryHandler.setReplyTarget(replyItem, comment)
                    }
                    // Focuses the shared compose field and opens the keyboard so typing can start
                    // at once; this is skipped when the handler has no field.
                    commentaryHandler.mentionEditText?.apply {
                        requestFocus()
                        ViewUtils.showKeyboard(itemView.getContext(), this, InputMethodManager.SHOW_IMPLICIT)
                    }

                }

                // Draws the link without an underline, in the theme's action color rather than the
                // default link styling.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = context.getThemeValue(ColorRes.comment_action_color)
                }
            })
            // The separator between "reply" and "more" is added only when "reply" was added.
            spannableBuilder.append(separatorString)
        }

        return FLTextUtil.appendClickableSpan(spannableBuilder, moreString, object : ClickableSpan() {
            override fun onClick(widget: View) {
                onClickAction?.invoke()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = context.getThemeValue(ColorRes.comment_action_color)
            }
        })
    }

    /**
     * Builds the comment actions text for the given vote state
     */
    private fun buildVoteText(commentVote: Commentary.CommentVote): SpannableStringBuilder {
        // Starts from freshly built links on every call, so repeated vote changes never stack vote
        // labels. For example, UP on a non-response comment gives "reply", separator, "more",
        // separator, then the upvote label in bold; NONE gives only the links.
        var builder = buildActionLinks()
        if (commentVote != Commentary.CommentVote.NONE) {
            builder.append(separatorString)
            builder = FLTextUtil.appendTypefaceSpan(builder, if (commentVote == Commentary.CommentVote.UP) {
                upvoteString
            } else {
                downvoteString
            }, FlipboardManager.instance.bold)
        }
        return builder
    }

    /**
     * Hidden comments show their avatar, name, timestamp and body at 40% opacity; the toggles and
     * the action text keep full opacity.
     */
    private fun setDimmed(dimmed: Boolean) {
        avatarImageView.alpha = if (dimmed) 0.4f else 1f
        timestampTextView.alpha = if (dimmed) 0.4f else 1f
        usernameTextView.alpha = if (dimmed) 0.4f else 1f
        commentBodyTextView.alpha = if (!dimmed) 1f else 0.4f
    }

    /**
     * Updates the vote toggles and the comment actions text for the given vote state
     */
    private fun updateVoteState(commentVote: Commentary.CommentVote) {
        // Both toggles come from one state value, so at most one of them is checked.
        upvoteToggle.isChecked = commentVote == Commentary.CommentVote.UP
        downvoteToggle.isChecked = commentVote == Commentary.CommentVote.DOWN
        commentActionsTextView.text = buildVoteText(commentVote)
    }

    /**
     * Opens the author's section when the comment has an author section link; otherwise the tap
     * does nothing.
     */
    private fun onAuthorClicked(itemView: View, view: View) {
        comment.findAuthorSectionLink()?.let { sectionLink ->
            SectionNavigator.fromSectionLink(sectionLink).open(itemView.context, "social_card")
        }
    }

    private fun onUpvoteClicked(itemView: View, view: View) {
        // Voting needs a FlipboardActivity context; in any other host the tap is ignored.
        val activity: FlipboardActivity? = ViewUtils.getActivityContext(itemView.context) as? FlipboardActivity
        if (activity != null) {
            // Only comments accepted by SocialActions.isFlipboardComment can be voted on; for
            // others, a login-required prompt is shown instead.
            if (SocialActions.isFlipboardComment(comment)) {
                // Clears any downvote first, so the two toggles stay exclusive.
                downvoteToggle.isChecked = false
                // The new state is the inverse of the current one, so tapping a checked upvote
                // cancels it back to NONE.
                val checked: Boolean = !upvoteToggle.isChecked
                upvoteToggle.isChecked = checked

                val commentVote = if (checked) {
                    Commentary.CommentVote.UP
                } else {
                    Commentary.CommentVote.NONE
                }
                // The row's text and toggles are updated locally before the listener is called.
                commentActionsTextView.text = buildVoteText(commentVote)
                // The last argument names the action: "upvote" when the vote is turned on,
                // "cancel_upvote" when it is turned off.
                onVoteListener.onVote(activity, comment, commentVote, if (checked) "upvote" else "cancel_upvote")
            } else {
                SocialActions.showLoginRequired(activity)
            }
        }
    }

    /**
     * Mirrors onUpvoteClicked for the down toggle: it clears the upvote and reports "downvote" or
     * "cancel_downvote".
     */
    private fun onDownvoteClicked(itemView: View, view: View) {
        val activity: FlipboardActivity? = ViewUtils.getActivityContext(itemView.context) as? FlipboardActivity
        if (activity != null) {
            if (SocialActions.isFlipboardComment(comment)) {
                upvoteToggle.isChecked = false
                val checked: Boolean = !downvoteToggle.isChecked()
                downvoteToggle.isChecked = checked

                val commentVote = if (checked) {
                    Commentary.CommentVote.DOWN
                } else {
                    Commentary.CommentVote.NONE
                }
                commentActionsTextView.text = buildVoteText(commentVote)
                onVoteListener.onVote(activity, comment, commentVote, if (checked) "downvote" else "cancel_downvote")
            } else {
                SocialActions.showLoginRequired(activity)
            }
        }
    }

    /**
     * Shows or hides the removing status, which replaces the comment actions while shown
     */
    fun setLoading(loading: Boolean) {
        // While loading, author taps are disabled and the actions view is swapped out for the
        // removal status.
        avatarImageView.isClickable = !loading
        usernameTextView.isClickable = !loading
        commentRemovingStatusView.visibility = if (loading) View.VISIBLE else View.GONE
        commentActionsView.visibility = if (loading) View.GONE else View.VISIBLE
    }

    /**
     * Updates this view holder to contain the given comment and state
     */
    fun bind(comment: Commentary, replyItem: FeedItem, indentLevel: Int, replyComment: Commentary? = null) {
        // State is stored first, because the action links built below and any later taps read
        // comment, replyCommentary, indentLevel and replyItem.
        this.comment = comment
        replyCommentary = replyComment
        this.indentLevel = indentLevel
        this.replyItem = replyItem

        // Clears any loading state left over from a previous binding of this holder.
        setLoading(false)
        usernameTextView.text = comment.authorDisplayName
        itemView.apply {
            // Only the start padding changes. For example, indentLevel 2 gives baseIndent + 2 *
            // indentStep, and level 0 gives just baseIndent.
            setPaddingRelative(
                    indentFor(indentLevel), // Start
                    paddingTop, // Top
                    paddingEnd, // End
                    paddingBottom                    // Bottom
            )
        }

        val attributionDrawable = AttributionTextBuilder.getDefaultAvatar(context, comment.authorDisplayName, avatarSize)
        // Clearing the image first stops the previous author's avatar from showing while the new
        // one loads.
        avatarImageView.setImageDrawable(null)
        // With an image URL, the author image is loaded with a circle crop and the generated
        // default avatar as placeholder; without one, the default avatar is shown directly.
        if (!comment.authorImage?.image.isNullOrBlank()) {
            ImageLoader.newBuilder(context).circleCrop()
                    .load(comment.authorImage.image)
                    .placeholderDrawable(attributionDrawable)
                    .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(attributionDrawable)
        }

        val linkColor = context.getThemeValue(ColorRes.link_color)
        // Turns the comment's section links into clickable spans in the theme's link color.
        commentBodyTextView.text = FLTextUtil.linkifySectionLinks(
                comment.text, comment.sectionLinks, null, null,
                "sectionLink", linkColor, null)

        itemView.apply {
            // Long-press is enabled only when the comment can be deleted or reported.
            isLongClickable = comment.canDelete || SocialActions.canReport(comment)
        }

        // dateCreated is multiplied by 1000 before formatting, so a stored value of 1 is passed as
        // 1000.
        timestampTextView.text = TimeFormatter.formatTimeAgoStyled(context, comment.dateCreated * 1000, true)

        // The service icon is shown only when the comment's service is set and is not "flipboard".
        val hasService = comment.service != null && "flipboard" != comment.service
        if (hasService) {
            val url = FlipboardManager.instance.getConfigService(comment.service).icon
            if (url != null) {
                ImageLoader.newBuilder(context).load(url).intoMediaView(serviceIconView)
            }
        }

        serviceIconView.visibility = if (hasService) View.VISIBLE else View.GONE
        commentActionsTextView.text = buildActionLinks()
        // Lets the clickable spans in the actions text respond to taps.
        FLTextUtil.makeLinksClickable(commentActionsTextView)
        setDimmed(comment.hidden)

        val commentVoteState = comment.getCommentVoteState()
        // Sets both toggles and the vote label from the comment's stored vote state.
        updateVoteState(commentVoteState)

        commentResponseHeader.visibility = if (comment.isResponse) View.VISIBLE else View.GONE

        // Response comments and local-only users get no vote toggles, the same cases in which
        // buildActionLinks leaves out the reply link.
        val disableVoting = comment.isResponse || FlipboardManager.instance.user.isLocalOnly()
        upvoteToggle.visibility = if (disableVoting) View.GONE else View.VISIBLE
        downvoteToggle.visibility = if (disableVoting) View.GONE else View.VISIBLE
    }

    /**
     * Receives each vote change together with the hosting activity, the comment, the new vote
     * (NONE when cancelled) and an action name.
     */
    interface OnVoteListener {
        fun onVote(flipboardActivity: FlipboardActivity, comment: Commentary, checked: Commentary.CommentVote, source: String)
    }
}

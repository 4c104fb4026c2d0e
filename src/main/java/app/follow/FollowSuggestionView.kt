/*
 * Displays one suggested section as a row: a hashtag title, an optional follower-count subtitle
 * and a FollowButton at the trailing edge. bind resolves the suggestion's link to a Section
 * through the current user, fills the text and wires the follow and row clicks. onMeasure measures
 * the button first and keeps that width out of the text's space; onLayout stacks title and
 * subtitle on the left and pins the button to the end. A follow click is handed to onFollow
 * together with this view, so the owner can read item to see which suggestion it was.
 */
package app.follow

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import actions.FeedTextUtils
import app.common.StringUtils
import app.common.setTextOrHide
import app.resources.R.id as IdRes
import app.resources.R.layout as LayoutRes
import app.resources.R.string as StringRes
import flipboard.gui.FollowButton
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.section.AttributionTextBuilder
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlin.math.max

class FollowSuggestionView(context: Context) : MarginViewGroup(context) {

    private val titleView: TextView by bindView(IdRes.followSuggestionTitle)
    private val subtitleView: TextView by bindView(IdRes.followSuggestionSubtitle)
    private val followButton: FollowButton by bindView(IdRes.followSuggestionFollowButton)

    /**
     * Set by bind; read by whoever handles onFollow to identify the suggestion.
     */
    var item: SectionLinkItem<FeedItem>? = null
    var onFollow: ((FollowSuggestionView) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(LayoutRes.followSuggestionView, this)
    }

    private fun onFollowClicked(v: View) {
        onFollow?.invoke(this)
    }

    private fun onSectionClicked(section: Section, v: View) {
        SectionNavigator.forSection(section).navigate(context, "follow_discovery")
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        // These are content edges, not sizes: with l=0, r=300 and paddingRight=16, width is 284,
        // the right limit for children.
        val width = r - l - paddingRight
        val top = paddingTop
        val height = b - t - paddingBottom

        var yOffset = top
        // The value layoutTop returns is added to yOffset, so the subtitle starts directly below
        // the title.
        yOffset += layoutTop(titleView, yOffset, left, width, Gravity.LEFT)
        layoutTop(subtitleView, yOffset, left, width, Gravity.LEFT)
        // The button is placed against the full content height, separately from the title and
        // subtitle column.
        layoutEnd(followButton, width, top, height, Gravity.TOP)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measuring the button first lets its width with margins be passed as the used width, so
        // title and subtitle are measured to fit beside it.
        measureChildView(followButton, widthMeasureSpec, heightMeasureSpec)
        val followButtonWidth = followButton.measuredWidthWithMargins
        measureChildWithMargins(titleView, widthMeasureSpec, followButtonWidth, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleView, widthMeasureSpec, followButtonWidth, heightMeasureSpec, 0)

        // The taller of the stacked text and the button wins: title 40 plus subtitle 20 gives 60,
        // beating a 48 button, so height is 60 plus the vertical padding.
        val height = paddingTop + paddingBottom + max(titleView.measuredHeightWithMargins + subtitleView.measuredHeightWithMargins, followButton.measuredHeightWithMargins)
        // Width is always the spec's size, whatever the spec mode.
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, height)
    }

    fun bind(suggestionItem: SectionLinkItem<FeedItem>, owner: Section?) {
        item = suggestionItem

        val section = FlipboardManager.instance.user.getOrCreateSectionForValidLink(suggestionItem.sectionLink)

        titleView.text = FeedTextUtils.prependHashtag(suggestionItem.title)

        val followers = suggestionItem.followers
        // null or 0 gives a null subtitle, 1 uses the singular string, and any other value,
        // including a negative one, is formatted with AttributionTextBuilder.formatCount.
        val subtitle = when (followers) {
            null, 0 -> null
            1 -> context.getString(StringRes.oneFollower)
            else -> StringUtils.format(context.getString(StringRes.followersCount, AttributionTextBuilder.formatCount(followers)))
        }
        subtitleView.setTextOrHide(subtitle)

        // The button setup and both click listeners are applied only when the link resolved to a
        // section.
        if (section != null) {
            followButton.setFrom("follow_discovery")
            followButton.setSection(section)
            // The feed id is set only when there is an owner and it has a remoteId.
            if (owner != null) {
                owner.remoteId?.let {
                    followButton.setFeedId(it)
                }
            }
            followButton.setOnClickListener(this::onFollowClicked)
            // A tap on the row opens the suggested section with "follow_discovery" as the
            // navigation source.
            setOnClickListener {
                onSectionClicked(section, it)
            }
        }
    }
}

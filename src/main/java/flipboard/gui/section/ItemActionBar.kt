/*
 * Renders the action bar under a feed item: flip, share, like and more buttons, a social count
 * line, an attribution row and a caption. bind() loads an item and section, picks a config
 * service, sets which buttons show and sets click handlers. It also registers this view as the
 * commentary observer of the primary item and likeObserver on the like target. bind,
 * onAttachedToWindow and onDetachedFromWindow add and remove these observers under the same
 * hasSocialService check, so they stay registered only while the view is attached. onMeasure
 * decides caption visibility on every pass, and the inverted setter restyles every child.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import actions.SocialActions
import actions.getActivity
import app.common.StringUtils
import app.common.getColorCompat
import app.common.getThemeValue
import app.resources.R.attr as ColorRes
import resources.R.color as PaletteColorRes
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import resources.R.layout as LayoutRes
import app.resources.R.string as StringRes
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.BitmapUtil

class ItemActionBar constructor(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), FeedItem.CommentaryChangedObserver {
    /**
     * Set in bind from the item's social service name. While it is null, updateButtonStates
     * returns early, so buttons get no styling before the first bind.
     */
    private var configService: ConfigService? = null
    var section: Section? = null
    var item: FeedItem? = null

    private val flipButtonDelegate = bindView<FLChameleonImageView>(this, IdRes.item_action_bar_flip)
    private val shareButtonDelegate = bindView<FLChameleonImageView>(this, IdRes.item_action_bar_share)
    private val likeButtonDelegate = bindView<FLChameleonImageView>(this, IdRes.item_action_bar_like)
    private val moreButtonDelegate = bindView<FLChameleonImageView>(this, IdRes.item_action_bar_more)
    private val socialTextViewDelegate = bindView<FLTextView>(this, IdRes.item_action_bar_social)
    private val attributionDelegate = bindView<ItemActionBarAttribution>(this, IdRes.item_action_bar_attribution)
    private val captionViewDelegate = bindView<FLTextView>(this, IdRes.item_action_bar_caption)
    private val commentBoxDecorationViewDelegate = bindView<CommentBoxDecorationView>(this, IdRes.item_action_bar_comment_box)

    private val flipButton by flipButtonDelegate
    private val shareButton by shareButtonDelegate
    private val likeButton by likeButtonDelegate
    private val moreButton by moreButtonDelegate
    private val socialTextView by socialTextViewDelegate
    val attribution by attributionDelegate
    private val captionView by captionViewDelegate
    val commentBoxDecorationView by commentBoxDecorationViewDelegate

    /**
     * Observes the like target, while this view itself observes the primary item's commentary.
     */
    private val likeObserver = LikeObserver(this)
    /**
     * Set by bind for the bound item. Detach and the next bind read it to decide whether observers
     * must be removed, so it has to match the condition under which they were added.
     */
    private var hasSocialService: Boolean = false

    /**
     * Runs only on a real change. It restyles the buttons, then picks one text colour and applies
     * it to the social line and the caption: a palette colour when inverted, otherwise the theme
     * attribute. The flag is also passed to the attribution, caption and comment box.
     */
    var inverted = false
        set(value) {
            if (value != field) {
                field = value
                updateButtonStates()
                val sharedDecorationColor = if (value)
                    context.getColorCompat(PaletteColorRes.item_action_bar_inverted_text)
                else
                    context.getThemeValue(ColorRes.itemActionBarTextColor)
                socialTextView.setTextColor(sharedDecorationColor)

                attribution.setInverted(value)
                captionView.setTextColor(sharedDecorationColor)
                captionView.applyInverted(value)
                commentBoxDecorationView.inverted = value
            }
        }

    // The setter only toggles the decoration view; the stored value is left untouched.
    var showCommentBoxDecoration: Boolean = false
        set(shouldShow) {
            commentBoxDecorationView.visibility = if (shouldShow) VISIBLE else GONE
        }

    init {
        // The layout is inflated into this view, so the child views exist before any bound
        // property is read.
        LayoutInflater.from(context).inflate(LayoutRes.item_action_bar, this)
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(DrawableRes.item_action_bar_background)
    }

    /**
     * Returns the flip button only for index 0 and only when it is not GONE, which bind sets when
     * the item cannot share a link. Any other index gives null.
     */
    fun getFlipButtonIfVisible(i: Int): View? = if (i == 0 && flipButton.visibility != View.GONE) flipButton else null

    /**
     * A null caption hides the comment box decoration and clears the click listener. A click opens
     * the item page only when the item, the current section and the caption are all non-null.
     * onMeasure later overrides both visibilities.
     */
    fun setCaption(item: FeedItem?, caption: String?) {
        captionView.text = caption
        showCommentBoxDecoration = caption != null
        // The section is copied to a local, so the click handler keeps the section present when
        // the caption was set.
        val openItemSection = section
        if (item != null && openItemSection != null && caption != null) {
            captionView.setOnClickListener { view ->
                val activity = context as FlipboardActivity
                SocialActions.openItemPage(item, openItemSection, activity, "layout_item", false)
            }
        } else {
            captionView.setOnClickListener(null)
        }
    }

    fun bind(section: Section, item: FeedItem) {
        // At this point hasSocialService still describes the previous item, so observers are
        // removed under exactly the conditions that added them.
        if (isAttachedToWindow && hasSocialService) {
            this.item?.primaryItem?.removeObserver(this)
            this.item?.itemForFlipboardLike?.removeObserver(likeObserver)
        }
        this.item = item
        this.section = section

        val serviceName = item.socialServiceName() ?: "flipboard"
        configService = FlipboardManager.requireInstance().getConfigService(serviceName)
        flipButton.tag = item
        val itemForServiceReference = item.itemForFlipboardLike // Can be null
        // The like button shows only when a like target exists and the user does not hide likes.
        setViewVisible(likeButton, itemForServiceReference != null && !FlipboardManager.requireInstance().user.shouldHideLikes())
        setViewVisible(flipButton, item.canShareLink)
        setViewVisible(shareButton, item.canShareUrl())
        // Runs after configService is set, so the early return in updateButtonStates no longer
        // applies.
        updateButtonStates()

        val service = item.primaryItem.service
        // && binds tighter than ||. The result is true when the primary item has a social id, or
        // when its service is exactly "flipboard".
        hasSocialService = item.primaryItem.feedItemSocialId != null || service != null && service == "flipboard"
        if (hasSocialService) {
            updateSocialText(item.primaryItem)
            // When the view is not attached, onAttachedToWindow does the registering later.
            if (isAttachedToWindow) {
                item.primaryItem.addObserver(this)
                item.itemForFlipboardLike?.addObserver(likeObserver)
            }
        }

        if (item.canReply) {
            socialTextView.visibility = View.VISIBLE
            socialTextView.setOnClickListener { view ->
                val activity = context as FlipboardActivity
                // The last argument is true when the line shows the add-comment prompt, which
                // updateSocialText uses when there are no counts.
                SocialActions.openItemPage(item, section, activity, "layout_item", socialTextView.text == context.getString(StringRes.add_comment))
            }
        } else {
            // INVISIBLE rather than GONE keeps the line's space in the layout.
            socialTextView.visibility = View.INVISIBLE
            socialTextView.setOnClickListener(null)
        }

        // The item's own attribution takes precedence, and status binding is used only when there
        // is none.
        if (item.hasItemActionBarAttribution()) {
            attribution.visibility = View.VISIBLE
            attribution.bind(section, item)
        } else if (item.isStatus) {
            attribution.visibility = View.VISIBLE
            attribution.bindStatus(section, item)
        } else {
            attribution.visibility = View.GONE
        }
        setCaption(item, item.captionText)

        // The handlers read the item and section fields when clicked, so a later bind changes what
        // they act on.
        likeButton.setOnClickListener {
            // Called when you click the "like" button
            openLikeItem()
        }
        moreButton.setOnClickListener {
            // Called when you click the "more" button
            showMoreMenu()
        }
        shareButton.setOnClickListener {
            // Called when you click the "share" button
            shareItem()
        }
    }

    override fun onAttachedToWindow() {
        // Observers are added again and the social text is refreshed, because counts may have
        // changed while the view was detached.
        super.onAttachedToWindow()
        if (hasSocialService) {
            item?.let {
                it.primaryItem.addObserver(this)
                updateSocialText(it.primaryItem)
            }
            item?.let {
                it.itemForFlipboardLike?.addObserver(likeObserver)
            }
        }
    }

    override fun onCommentaryChanged(item: FeedItem) {
        // updateSocialText changes views, so it is posted to the main thread instead of running on
        // the notifying thread.
        FlipboardManager.requireInstance().runOnMainThread { updateSocialText(item) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (hasSocialService) {
            item?.primaryItem?.removeObserver(this)
            item?.itemForFlipboardLike?.removeObserver(likeObserver)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The 400dp threshold in pixels. At density 2 it is 800px, so a height size of 700px hides
        // the caption.
        val pixels400dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400f, resources.displayMetrics)

        // Show the caption only if there is plenty of vertical room.
        val showCaption = View.MeasureSpec.getSize(heightMeasureSpec) > pixels400dp && captionView.text.isNotEmpty()
        captionView.visibility = if (showCaption) View.VISIBLE else View.GONE
        // This replaces the visibility set by setCaption. It runs before super.onMeasure, so the
        // children are measured with the new visibility.
        showCommentBoxDecoration = showCaption

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun shareItem() {
        // The host context is cast to FlipboardActivity. Without both an item and a section the
        // click does nothing.
        val activity = context as FlipboardActivity
        item?.let { item ->
            section?.let { section ->
                SocialActions.shareItem(activity, item, section, "layout")
            }
        }
    }

    private fun openLikeItem() {
        val activity = context as FlipboardActivity
        val item = item
        val section = section
        val likeItem = item?.itemForFlipboardLike
        if (item != null && section != null && likeItem != null) {
            SocialActions.openLikeItem(activity, section, item, likeItem, "layout", this)
        }
    }

    private fun showMoreMenu() {
        val section = section
        val item = item
        if (section != null && item != null) {
            FeedItemMenu.showOverflowMenuWithDefaults(getActivity(), moreButton, item, section)
        }
    }

    /**
     * Builds count strings for comments and likes, drops null or empty ones and joins the rest
     * with the separator, for example "A<sep>B". If nothing is left, a twitter item shows its
     * formatted service name and any other item shows the add-comment string that bind's click
     * handler compares against.
     */
    private fun updateSocialText(item: FeedItem) {
        val commentary = item.commentary
        val countText = listOf(
                AttributionTextBuilder.buildCountText(resources, commentary.getCountForType("comments"), StringRes.comment_count_singular, StringRes.comment_count_plural),
                AttributionTextBuilder.buildCountText(resources, commentary.getCountForType("likes"), StringRes.like_count_singular, StringRes.like_count_plural)
        ).filter { !it.isNullOrEmpty() }

        val conjunction = context.resources.getString(StringRes.inline_activity_separator)
        val text = countText.joinToString(conjunction)
        val currentText = if ("twitter" == item.socialServiceName())
            StringUtils.format(context.getString(StringRes.social_service_format), item.socialServiceName()?.capitalize())
        else
            context.getString(StringRes.add_comment)

        socialTextView.text = if (text.isBlank()) currentText else text
    }

    internal fun updateButtonStates() {
        // Before the first bind no config service exists, so nothing is styled.
        if (configService == null) {
            return
        }

        item?.let {
            it.itemForFlipboardLike?.let {
                // Only the like button reflects a liked state, and only when a like target exists.
                // The other buttons are always styled as not active.
                BitmapUtil.applyButtonStyle(likeButton, inverted, it.isLiked)
            }
        }

        BitmapUtil.applyButtonStyle(flipButton, inverted, false)
        BitmapUtil.applyButtonStyle(moreButton, inverted, false)
        BitmapUtil.applyButtonStyle(shareButton, inverted, false)
    }

    companion object {
        /**
         * Hidden views use GONE, so they take no space in the bar.
         */
        private fun setViewVisible(view: View, visible: Boolean) {
            view.visibility = if (visible) View.VISIBLE else View.GONE
        }

    }
}

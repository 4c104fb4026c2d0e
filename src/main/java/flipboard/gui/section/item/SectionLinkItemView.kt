/*
 * Renders a feed item that links to a section: its tile image, title, optional author and
 * description, a follow button for the linked section, and an action bar. Child views are resolved
 * lazily through bindView, and onFinishInflate sets the follow button's source tag and hides it
 * when the user is follow-blocked. bindItem stores the item, fills the views, and points the
 * follow button at a section looked up or created from the item's detail section link, attaching
 * ad metrics when the item carries an ad.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.R
import app.common.StringUtils
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.bindView
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class SectionLinkItemView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), ItemView {

    private val image: FLMediaView by bindView(R.id.section_link_image)
    private val name: FLTextView by bindView(R.id.section_link_name)
    private val author: FLTextView by bindView(R.id.section_link_author)
    private val description: FLTextView by bindView(R.id.section_link_description)
    private val followButton: FollowButton by bindView(R.id.follow_button)
    private val itemActionBar: ItemActionBar by bindView(R.id.item_action_bar)
    private val contentContainer: ViewGroup by bindView(R.id.section_link_content_container)

    private lateinit var item: FeedItem

    /**
     * Only index 0 maps to a view, the action bar's flip button when it is visible; any other
     * index gives null, so setActionClickListener does nothing for it.
     */
    fun getActionView(i: Int): View? =
        if (i == 0) itemActionBar.getFlipButtonIfVisible(i) else null

    override fun setActionClickListener(i: Int, onClickListener: View.OnClickListener) {
        getActionView(i)?.setOnClickListener(onClickListener)
    }

    /**
     * Replaces every padding side of the content container with a single top padding and returns
     * true to signal it was applied.
     */
    override fun setContentTopPadding(topPadding: Int): Boolean {
        contentContainer.setPadding(0, topPadding, 0, 0)
        return true
    }

    override fun getItem(): FeedItem = item

    override fun bindItem(parentSection: Section?, section: Section, item: FeedItem) {
        this.item = item
        val context = context
        ImageLoader.newBuilder(context).load(item.section?.tileImage).into(image)
        name.text = item.title

        if (item.authorDisplayName != null) {
            // by_author is a format string that is filled with the author's display name.
            author.text = StringUtils.format(resources.getString(R.string.by_author), item.authorDisplayName)
            author.visibility = View.VISIBLE
        } else {
            author.visibility = View.GONE
        }
        val detailSectionLink = item.detailSectionLink
        // The description comes from the item's section, so an item without a section hides the
        // description view.
        val descriptionString = (if (item.section != null) item.section?.description else null)
        if (descriptionString != null) {
            description.text = descriptionString
            description.visibility = View.VISIBLE
        } else {
            description.visibility = View.GONE
        }

        followButton.setFollowingButtonCentered(true)
        followButton.setInverted(true)
        // The followed section comes from the detail link, not from the section hosting this item;
        // the host's remoteId is passed separately as the feed id.
        val sectionByLink = FlipboardManager.instance.user.getOrCreateSectionForLink(detailSectionLink)
        val ad = item.flintAd
        if (ad != null) {
            // Ad metrics are set on the linked section only when an ad is present; otherwise its
            // existing metrics are left untouched.
            sectionByLink.adMetrics = ad.metricValues
        }
        followButton.setSection(sectionByLink)
        followButton.ad = ad
        followButton.setFeedId(section.remoteId)
        itemActionBar.bind(section, item)
        itemActionBar.inverted = true
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        followButton.setFrom("section_item")
        followButton.visibility = if (FlipboardManager.instance.user.isFollowBlocked) View.GONE else View.VISIBLE
    }

    fun setIsFullBleed(isFullBleed: Boolean) {
        // Full-bleed padding applies only on phones; full bleed on a tablet gives 0. This goes
        // through the same setPadding call as setContentTopPadding, so whichever runs last decides
        // the container's padding.
        val bottomPadding =
            if (isFullBleed && FlipboardManager.instance.isPhone()) resources.getDimensionPixelSize(R.dimen.full_bleed_padding)
            else 0
        contentContainer.setPadding(0, bottomPadding, 0, 0)
    }

    override fun getView(): View = this

    override fun supportsFullBleed(): Boolean {
        return true
    }
}

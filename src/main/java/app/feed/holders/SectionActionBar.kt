/*
 * Builds the top action bar of a section page from an inflated layout and places its children by
 * hand. updateSection either shows only the centered flipboardButton, or shows the section title
 * with action buttons, then chooses a logo image or text title, the share and flip controls, and
 * the follow or personalize button from the section and the current user. onMeasure sizes the back
 * button and the action buttons first, so the logo and title get only the width left over.
 * onLayout then pins the back button to the start edge and the buttons to the end edge, and
 * centers the logo or the title between them.
 */
package app.feed.holders

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import actions.ValidSectionLinkFormatter
import actions.prependSmallHashtag
import app.common.ColorUtils
import app.common.getThemeBoolean
import app.common.getThemeValue
import app.resources.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MarginViewGroup
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import kotlin.math.max
import kotlin.math.min

class SectionActionBar(context: Context) : MarginViewGroup(context) {

    val backButton: View
    val flipboardButton: View
    val sectionTitleView: View
    private val titleView: TextView
    private val titleImageView: FLMediaView
    private val actionButtonsContainer: View
    val personalizeButton: View
    val shareButton: View
    val flipButton: View
    val flipComposeButton: View
    val followButton: FollowButton
    val overflowButton: View

    init {
        // Inflating with this view as root attaches the layout's children directly to it, which is
        // why the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.section_content_hero_action_bar, this)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.section_actionbar_height))
        setBackgroundColor(getThemeValue(context, R.attr.background_light))

        backButton = findViewById(R.id.package_action_bar_back_button)

        flipboardButton = findViewById<View>(R.id.flipboard_logo_container).apply {
            findViewById<TextView>(R.id.flipboard_logo).run {
                text = ValidSectionLinkFormatter.getFlipboardLogoText(context)
                setTextColor(getThemeValue(context, R.attr.textPrimary))
            }
        }

        sectionTitleView = findViewById<View>(R.id.section_title_container).apply {
            findViewById<ImageView>(R.id.logo_icon).apply {
                colorFilter = ColorUtils.getColorFilter(getThemeValue(context, R.attr.textPrimary))
            }
        }
        titleView = findViewById<TextView>(R.id.header_title)
        titleImageView = findViewById(R.id.header_title_image)

        actionButtonsContainer = findViewById(R.id.package_action_bar_buttons_container)
        personalizeButton = findViewById(R.id.package_action_bar_personalize_button)
        shareButton = findViewById(R.id.package_action_bar_share_button)
        flipButton = findViewById(R.id.package_action_bar_flip_button)
        flipComposeButton = findViewById(R.id.package_action_bar_flip_compose_button)
        followButton = findViewById(R.id.package_action_bar_follow_button)
        overflowButton = findViewById(R.id.package_action_bar_overflow_button)
    }

    /**
     * Coordinates are relative to this view: paddingEnd and paddingBottom hold the inner right and
     * bottom edges, not padding widths.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingStart = paddingLeft
        val paddingTop = paddingTop
        val paddingEnd = right - left - paddingRight
        val paddingBottom = bottom - top - paddingBottom
        val isRTL = layoutDirection == LAYOUT_DIRECTION_RTL

        val start = if (isRTL) paddingEnd else paddingStart
        placeReversed(backButton, start, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL, isRTL)

        var end = if (isRTL) paddingStart else paddingEnd
        // end is shifted by the value placeByDirection returns, and that shifted edge later limits
        // where the section title may sit.
        end += placeByDirection(actionButtonsContainer, end, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL, isRTL)
        // When the logo is visible it is centered on the whole inner width, and the title is not
        // placed at all.
        if (flipboardButton.visibility == View.VISIBLE) {
            layoutCentered(flipboardButton, paddingStart, paddingTop, paddingEnd, paddingBottom)
        } else {
            // Inset that would center the title, for example an inner width 0..1000 with a
            // 300-wide title gives (1000 - 0 - 300) / 2 = 350.
            val centered: Int = (paddingEnd - paddingStart - getMeasuredWidthWithMargins(sectionTitleView)) / 2
            // In LTR this gives x = min(end, 1000 - 350 = 650), so the title is centered unless
            // the buttons' edge lies before 650, in which case it is pushed toward the start; RTL
            // mirrors this with max.
            val x = if (isRTL) {
                max(end, paddingStart + centered)
            } else {
                min(end, paddingEnd - centered)
            }
            placeByDirection(sectionTitleView, x, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL, isRTL)
        }
    }

    /**
     * The back button and action buttons are measured first, and their widths with margins are
     * passed as used width, so the logo and title are measured in the space that remains. The bar
     * itself takes the spec sizes as given, whatever its children measure.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(backButton, widthMeasureSpec, heightMeasureSpec)
        measureChildView(actionButtonsContainer, widthMeasureSpec, heightMeasureSpec)
        var used = getMeasuredWidthWithMargins(backButton) + getMeasuredWidthWithMargins(actionButtonsContainer)
        measureChildWithMargins(flipboardButton, widthMeasureSpec, used, heightMeasureSpec, 0)
        measureChildWithMargins(sectionTitleView, widthMeasureSpec, used, heightMeasureSpec, 0)
        setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec)
        )
    }

    fun setNavFrom(from: String) {
        followButton.setFrom(from)
    }

    /**
     * When tocSection is given, it is the section used for the logo, the buttons and the follow
     * state, while section is still used to find the article title in links.
     */
    fun updateSection(section: Section, tocSection: Section?, links: List<ValidSectionLink>?, showFlipboardLogo: Boolean) {
        val sectionOrChild = tocSection ?: section
        if (showFlipboardLogo) {
            actionButtonsContainer.visibility = View.GONE
            sectionTitleView.visibility = View.GONE
            flipboardButton.visibility = View.VISIBLE
        } else {
            actionButtonsContainer.visibility = View.VISIBLE
            sectionTitleView.visibility = View.VISIBLE
            flipboardButton.visibility = View.GONE

            // The header_logo_use_day theme flag selects the light masthead logo, otherwise the
            // dark one is used.
            val themeLogo = if (getThemeBoolean(context, R.attr.header_logo_use_day, false)) {
                sectionOrChild.meta.mastheadLogoLight
            } else {
                sectionOrChild.meta.mastheadLogoDark
            }
            // The image logo replaces the text title only when it has a URL to load.
            if (themeLogo?.largestAvailableUrl != null) {
                titleView.visibility = View.GONE
                titleImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                ImageLoader.newBuilder(titleImageView.context).load(themeLogo).build().into(titleImageView)
                titleImageView.visibility = View.VISIBLE
            } else {
                // Example: with tocSection titled "Tech" and a link whose remoteId matches section
                // titled "Phones", the text is "Tech:\nPhones"; if that link title is also "Tech",
                // or no link matches, it is just "Tech". Topics get a small hashtag prefix.
                titleView.text = if (tocSection != null && links != null) {
                    val title = tocSection.displayTitle
                    val articleTitle = links.find { it.remoteId == section.remoteId }?.title
                    val displayTitle = articleTitle?.let { if (it == title) title else "$title:\n$it" } ?: title
                    if (tocSection.isTopic) displayTitle?.prependSmallHashtag() else displayTitle
                } else if (section.isTopic) section.displayTitle?.prependSmallHashtag() else section.displayTitle
                titleView.setTextColor(getThemeValue(titleView.context, R.attr.textPrimary))
                titleView.visibility = View.VISIBLE
                titleImageView.visibility = View.GONE
            }

            // setup share and flip buttons
            if (sectionOrChild.isBundle) {
                shareButton.visibility = View.VISIBLE
                flipButton.visibility = View.VISIBLE
                flipComposeButton.visibility = View.GONE
            } else {
                shareButton.visibility = View.GONE
                flipButton.visibility = View.GONE
                // For sections that are not bundles, the compose flip button shows only when the
                // user owns the magazine or contributes to it.
                val user = FlipboardManager.requireInstance().user
                flipComposeButton.visibility = if (user.isOwnMagazine(sectionOrChild) || user.isContributorMagazineSection(sectionOrChild)) View.VISIBLE else View.GONE
            }
            // setup follow button
            updateFollowButton(sectionOrChild)
        }
    }

    /**
     * Follow and personalize are never shown together. Bundles hide both. Otherwise follow shows
     * when the user needs an account or the section is not an already-followed topic, the section
     * can be added for this user, and the user is not local-only. When follow is hidden,
     * personalize shows only for topics and for boards that have a root.
     */
    fun updateFollowButton(section: Section) {
        if (section.isBundle) {
            followButton.visibility = View.GONE
            personalizeButton.visibility = View.GONE
        } else {
            val user = FlipboardManager.requireInstance().user
            val showFollowButton = (user.needsFlipboardAccount() || !(section.isTopic && section.isFollowing)) &&
                    section.canAddToFlipboard(user) &&
                    !user.isLocalOnly
            followButton.visibility = if (showFollowButton) View.VISIBLE else View.GONE
            if (showFollowButton) {
                // The user's own section with the same remote id is preferred, and the section
                // passed in is the fallback.
                val followSection = user.findSectionByRemoteId(section.remoteId) ?: section
                followButton.setSection(followSection)
                followButton.setFeedId(followSection.remoteId)
                personalizeButton.visibility = View.GONE
            } else {
                personalizeButton.visibility = if (section.isTopic || (section.isBoard && !section.isBoardWithNoRoot)) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }
    }
}

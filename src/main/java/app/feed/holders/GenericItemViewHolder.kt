/*
 * Binds a GenericItemPackage to one of the post layouts. The Factory picks the layout from the
 * view type and also sets two flags: overlay for full-page posts and the small paywall variant for
 * small posts. The constructor finds the views and wires click listeners that read the lateinit
 * genericItem, so bindItem must run before any click. bindItem first feeds three helper binders
 * that share the item view. It then fills in the media, paywall indicator, ranked title, summary,
 * avatar and publisher line itself, and nullable views are only touched through ?. or a null
 * check.
 */
package app.feed.holders

import actions.SectionActionHandler
import actions.ValidSectionLinkFormatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.buildSpannedString
import androidx.core.text.color
import app.common.getColorCompat
import app.common.getThemeValue
import app.common.setTextOrHide
import app.feed.holders.ViewTypes.ViewType
import app.feed.holders.ViewTypes.ViewType.ITEM_POST_FULL_PAGE
import app.feed.holders.ViewTypes.ViewType.ITEM_POST_LARGE
import app.feed.holders.ViewTypes.ViewType.ITEM_POST_MEDIUM
import app.feed.holders.ViewTypes.ViewType.ITEM_POST_SMALL
import app.resources.R.attr as ColorRes
import app.resources.R.color as ColorRes2
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FixedAspectRatioFrameLayout
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.lazyColor
import flipboard.model.AudioItem
import flipboard.model.AuthorInterface
import flipboard.model.ValidSectionLink
import flipboard.model.VideoYoutubeItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class GenericItemViewHolder private constructor(
        section: Section,
        view: View,
        private val overlay: Boolean,
        private val useSmallVariant: Boolean,
        private val actionHandler: SectionActionHandler
) : PackageViewHolder(view) {
    /**
     * Nullable because findViewById returns null when the inflated layout lacks the id; every use
     * below is guarded.
     */
    private val aspectRatioFrame: FixedAspectRatioFrameLayout? = view.findViewById(IdRes.FRAME_X)
    private val frameSpacer: View? = view.findViewById(IdRes.FRAME_SPACER)
    private val mediaViewGroup: FLMediaViewGroup? = view.findViewById(IdRes.MEDIA_VIEW_GROUP)
    private val mediaView: FLMediaView? = view.findViewById(IdRes.MEDIA_VIEW)
    private val paywallIndicator: PaywallIndicatorView = view.findViewById(IdRes.PAYWALL_INDICATOR)
    private val titleView: TextView = view.findViewById(IdRes.TITLE)
    private val summaryView: TextView? = view.findViewById(IdRes.SUMMARY)
    private val avatarView: FLMediaView = view.findViewById(IdRes.AVATAR)
    private val publisherNameView: TextView = view.findViewById(IdRes.PUBLISHER_NAME)
    /**
     * Resolved lazily, so the accent colour is only looked up when a rank prefix is actually
     * built.
     */
    private val textColorLazy: Lazy<Int> = lazyColor(ColorRes2.ACCENT_COLOR)
    private val textColor by textColorLazy
    /**
     * Used for the publisher link colour only when overlay is true.
     */
    private val summaryColor: Int = view.context.getColorCompat(ColorRes2.OVERLAY_TEXT_COLOR)

    private val headerBinder = FeedItemActionBarViewHolder(view, actionHandler, true, overlay)
    private val packageBinder = ItemAttributionBinder(section, view, actionHandler, overlay)
    private val mediaBinder = AudioPlayControl(view, actionHandler)

    /**
     * Assigned at the start of every bindItem; both click listeners read it, so a click before the
     * first bind throws UninitializedPropertyAccessException.
     */
    private lateinit var genericItem: GenericItemPackage

    init {
        view.setOnClickListener {
            actionHandler.onItemClick(genericItem.item, view, "layout")
        }
        // Avatar taps open the item's section link and do nothing when link is null.
        avatarView.setOnClickListener {
            genericItem.link?.let { actionHandler.openSubsection(it) }
        }
    }

    /**
     * Asks the paywall indicator to show its hint if needed, without rebinding the item.
     */
    fun refresh() {
        paywallIndicator.showHintIfNeeded()
    }

    override fun bindItem(packageItem: FeedPackageItem, section: Section) {
        // Throws ClassCastException for any other package type; the field must be set before the
        // binders and listeners use it.
        genericItem = packageItem as GenericItemPackage

        headerBinder.bindPackageItem(packageItem)
        packageBinder.bind(genericItem.item.legacyItem, genericItem.isInGroup)
        mediaBinder.bind(genericItem.item)

        // Audio items get a square frame (1.0); everything else gets roughly 16:9 (1.7778).
        aspectRatioFrame?.setAspectRatio(if (genericItem.item is AudioItem<*>) 1.0f else 1.7778f)

        val context = itemView.context
        // Layouts with a single media view load only the first image; a null or empty list passes
        // null to load.
        if (mediaView != null) {
            // If we have a media view, populate it with a single image.
            ImageLoader.newBuilder(context)
                    .load(genericItem.images?.firstOrNull())
                    .into(mediaView)
        } else {
            // Otherwise, use a generic, multi-image media view group.
            genericItem.images.orEmpty().map {
                FLMediaViewGroup.Item.ImageItem(it)
            }.let { flMediaItems ->
                if (flMediaItems.isEmpty()) {
                    // With no images, the frame and spacer collapse and the summary may use 4
                    // lines instead of 2.
                    summaryView?.maxLines = 4
                    aspectRatioFrame?.visibility = View.GONE
                    frameSpacer?.visibility = View.GONE
                } else {
                    summaryView?.maxLines = 2
                    aspectRatioFrame?.visibility = View.VISIBLE
                    frameSpacer?.visibility = View.VISIBLE
                    // For example, three image URLs become three ImageItems bound into the group.
                    mediaViewGroup?.bindItems(flMediaItems, null, null)
                }
            }
        }

        // Visibility, overlay style and size variant are all reset on each bind, so nothing
        // carries over from the previous item.
        paywallIndicator.visibility = if (genericItem.item.hasPaywall) View.VISIBLE else View.GONE
        paywallIndicator.setOverlay(overlay)
        paywallIndicator.useSmallVariant = useSmallVariant

        // A non-null rank prefixes the title in the accent colour; for example, rank 3 and title
        // "News" give "3. News" with only "3. " coloured.
        titleView.text = when (val rank = genericItem.rank) {
            null -> genericItem.title
            else -> buildSpannedString {
                color(textColor) { append("$rank. ") }
                append(genericItem.title)
            }
        }

        // Only ITEM_POST_LARGE shows a summary, which is the only way it differs from medium since
        // both share one layout; other types hide it even when summary text exists.
        if (genericItem.type == ViewType.ITEM_POST_LARGE) {
            summaryView?.setTextOrHide(genericItem.summary)
        } else {
            summaryView?.visibility = View.GONE
        }

        val avatarUrl = genericItem.link?.image

        // The avatar is shown only when the link has an image and the attribution binder is not
        // already showing the author; it is loaded circle-cropped with a placeholder.
        if (avatarUrl != null && !packageBinder.isAuthorShown) {
            avatarView.visibility = View.VISIBLE
            ImageLoader.newBuilder(context)
                    .load(avatarUrl)
                    .placeholder(DrawableRes.AVATAR_PLACEHOLDER)
                    .circleCrop()
                    .into(avatarView)
        } else {
            avatarView.visibility = View.GONE
        }

        // Builds the attribution from the link, section title and item price, and tapping a link
        // in it opens that subsection. YouTube videos are marked as recommended, with the author's
        // display name as subtitle when the item implements AuthorInterface.
        publisherNameView.text = ValidSectionLinkFormatter.formatAttribution(
                context,
                genericItem.link,
                genericItem.sectionTitle,
                genericItem.item.legacyItem.itemPrice,
                currentLinkColor = if (overlay) summaryColor else context.getThemeValue(ColorRes.PUBLISHER_TEXT_COLOR),
                currentLinkTypeface = FlipboardManager.instance.normalTypeface,
                isRecommended = genericItem.item is VideoYoutubeItem<*>,
                recommendationSubtitle = (genericItem.item as? AuthorInterface)?.authorDisplayName
        ) { link: ValidSectionLink ->
            actionHandler.openSubsection(link)
        }

        // The arguments are left, top, right, bottom resource ids; 0 means no drawable, which
        // clears an icon left from an earlier bind.
        publisherNameView.setCompoundDrawablesWithIntrinsicBounds(
                if (genericItem.showIcon) DrawableRes.PUBLISHER_ICON else 0, 0, 0, 0)
    }

    companion object Factory {
        /**
         * Large posts reuse the medium layout. Any non-post view type throws
         * IllegalArgumentException before anything is inflated. The view is inflated against the
         * parent but not attached to it.
         */
        fun create(
                section: Section,
                viewType: ViewType,
                parent: ViewGroup,
                actionHandler: SectionActionHandler
        ): GenericItemViewHolder = when (viewType) {
            ITEM_POST_SMALL -> ResourceIdsK.POST_SMALL_LAYOUT
            ITEM_POST_MEDIUM -> ResourceIdsK.POST_MEDIUM_LAYOUT
            ITEM_POST_LARGE -> ResourceIdsK.POST_MEDIUM_LAYOUT
            ITEM_POST_FULL_PAGE -> ResourceIdsK.POST_FULL_PAGE_LAYOUT
            else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${GenericItemViewHolder::class.java.simpleName}!")
        }.let { layoutId ->
            LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        }.let { view ->
            GenericItemViewHolder(
                    section,
                    view,
                    overlay = viewType == ITEM_POST_FULL_PAGE,
                    useSmallVariant = viewType == ITEM_POST_SMALL,
                    actionHandler = actionHandler
            )
        }
    }
}

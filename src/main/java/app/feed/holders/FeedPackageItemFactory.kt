/*
 * Turns one feed item into the package item the adapter uses to pick a view holder. Activity items
 * are first swapped for the item they refer to. Franchise items marked to show as a single item
 * collapse into one recommendation package of section links; section covers become a header or
 * cover chosen by section kind, config and parent section; everything else is chosen by item type
 * unless it carries a caption outside a franchise. A null result means the item is not shown.
 */
package app.feed.holders

import actions.CrashLogger
import android.content.res.Resources
import flipboard.model.ActivityItem
import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ImageItem
import flipboard.model.NglFeedConfig
import flipboard.model.PostItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Creates a FeedPackageItem out of a ValidItem, to be used by the adapter to display the correct FeedViewHolder.
 */
object FeedPackageItemFactory {

    /**
     * Create a FeedPackageItem that represents a standard ValidItem.
     */
    fun createPackageItem(
            size: ValidItem.Size,
            validItem: ValidItem<FeedItem>,
            section: Section,
            parentSection: Section?,
            config: NglFeedConfig?,
            index: Int, count: Int,
            franchiseItem: FranchiseItem<FeedItem>?,
            numberLabel: Int?,
            showCoverTitle: Boolean
    ): FeedPackageItem? {
        // Unwrap activity items so the checks below run on the referenced content, not the
        // wrapper.
        var item: ValidItem<FeedItem> = (if (validItem is ActivityItem) validItem.refersTo else validItem)
        // True when the item is being rendered inside a franchise; this is passed on to most
        // package items and also forces type-based dispatch below.
        val hasFranchiseItem = franchiseItem != null
        // A non-null caption item, when there is no franchise, makes the item render as a status
        // package with the caption leading.
        val valueForKey = item.captionItem
        // Franchise items which should be consolidated into a single section item (e.g. recommended topics/magazines)
        if (item is FranchiseItem<*>) {
            // The cast is unchecked because the type argument is erased at runtime.
            val singleFranchiseItem = item as FranchiseItem<FeedItem>
            if (singleFranchiseItem.showAsSingleItem) {
                // Collects the section links among the franchise's children, dropping any that are
                // not section links.
                val sectionLinkItems = item.items.filterIsInstance<SectionLinkItem<FeedItem>>()
                        .filter { sectionLinkItem ->
                            val section = FlipboardManager.instance.user.findSection(sectionLinkItem.sectionLink.remoteId)
                            // Keeps a link when the user has no matching section or is not
                            // following it, so the card only recommends unfollowed sections.
                            section == null || !section.isFollowing
                        }
                        .map { SectionItem(it, false) }
                // Only build a recommendation card when at least one link survives the filter.
                if (sectionLinkItems.isNotEmpty()) {
                    // An unrecognized group type yields null rather than falling through to normal
                    // dispatch.
                    return when (singleFranchiseItem.groupType) {
                        "recommendedTopics" -> RecommendedTopicsItem(singleFranchiseItem, sectionLinkItems)
                        "recommendedMagazines" -> RecommendedMagazinesItem(singleFranchiseItem, sectionLinkItems)
                        else -> null
                    }
                }
                // Single-item franchises never reach type dispatch; with nothing left to
                // recommend, nothing is shown.
                return null
            }
        }
        return when (item) {
            is SectionCoverItem -> when {
                // Dynamic feeds take precedence over bundle and config checks.
                section.isDynamicFeed -> TodayHeaderItem(item)
                section.isBundle || config != null -> {
                    // Set only for bundles when the user is not anonymous; anonymous users and
                    // non-bundle sections with a config get false.
                    val isBundleNotFollowing = section.isBundle && !FlipboardManager.instance.user.isAnonymous()
                    // A cover without a parent section is the top of the feed and gets the full
                    // cover; nested sections get a smaller header.
                    if (parentSection == null) {
                        // With no config, brackets stay visible.
                        CoverPackage(item, isBundleNotFollowing, config?.hideHeaderBrackets ?: false)
                    } else {
                        PackageHeaderItem(item, isBundleNotFollowing)
                    }
                }
                else -> SectionCoverPackageItem(item, showCoverTitle)
            }
            else -> when {
                // A caption is ignored inside a franchise, so franchise children always go through
                // this per-type branch.
                hasFranchiseItem || valueForKey == null -> when (item) {
                        is SectionLinkItem -> {
                            // For example, a storyboard link at Small size becomes a plain
                            // SectionItem, while at any other size it becomes a
                            // SectionLinkFeedItem.
                            when {
                                // Storyboard sections get their own item unless the size is small or medium.
                                item.isStoryboardSection && size != ValidItem.Size.Small && size != ValidItem.Size.Medium -> {
                                    SectionLinkFeedItem(item, hasFranchiseItem)
                                }
                                else -> SectionItem(item, hasFranchiseItem)
                            }
                        }
                        is StatusItem -> {
                            // Show as intro item if the status item's style, or else the franchise item's style, is intro
                            when (item.style ?: franchiseItem?.style) {
                                "intro" -> IntroItem(item)
                                else -> StatusItemPackage(item, null, size, numberLabel, hasFranchiseItem)
                            }
                        }
                        is ImageItem -> Resources.getSystem().displayMetrics.let { ImageCardItem(item, size, hasFranchiseItem, it.widthPixels, it.heightPixels) }
                        is VideoItem -> VideoPackageItem(item, size, hasFranchiseItem)
                        is AudioItem, is AlbumItem, is PostItem -> GenericItemPackage(item, size, numberLabel, hasFranchiseItem, index, count)
                        else -> {
                            // Unknown types are logged rather than thrown, so one bad item does
                            // not break the feed.
                            CrashLogger.logException(IllegalArgumentException("Couldn't create package item for item of type " + item.javaClass))
                            null
                        }
                    }
                else -> StatusItemPackage(valueForKey, item, size, numberLabel, hasFranchiseItem)
            }
        }
    }
}

/*
 * Feed package entry for a franchise carousel that holds its child items and the title and text
 * taken from the franchise's customizations.
 */
package app.feed.holders

import app.feed.holders.ViewTypes.ViewType
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ValidItem

class FranchiseCarouselItem(
        franchiseItem: FranchiseItem<FeedItem>,
        override val items: List<ValidItem<FeedItem>>
) : FeedPackageItem(ViewType.FRANCHISE_CAROUSEL, false, true, true), ItemsProvider {
    /**
     * Title and text are null whenever the customizer or its customizations are missing.
     */
    val title: String? = franchiseItem.core.legacyItem.customizer?.customizations?.title
    val text: String? = franchiseItem.core.legacyItem.customizer?.customizations?.text
}

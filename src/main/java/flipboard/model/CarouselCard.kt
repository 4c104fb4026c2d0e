package flipboard.model

/**
 * The carousel of picture tiles at the top of the explore page.
 */
class CarouselCard : ContentDrawerListItem {
    var sections: List<ConfigSection> = emptyList()

    override val itemType: Int get() = ContentDrawerListItem.TYPE_CAROUSEL
}

package app.feed.holders

/**
 * The home carousel's cover card: the main story first, then the two small stories.
 */
class HomeCarouselItem(val sortedItems: List<FeedItemSummary>) :
    FeedPackageItem(ViewTypes.ViewType.HOME_CAROUSEL, false, false, false)

package app.feed.holders

import flipboard.service.AdManager3

abstract class AdHolderItem<T : AdManager3.AdSlot>(
    viewType: ViewTypes.ViewType,
    val adHolder: T,
    showDivider: Boolean = false,
    showTitle: Boolean = true,
    showSubtitle: Boolean = true
) : FeedPackageItem(viewType, showDivider, showTitle, showSubtitle) {

    /**
     * Writing this also overwrites the held ad's drift; reading returns only the last value set
     * here, not the ad's own.
     */
    var adDrift: Int = 0
        set(value) {
            // keep the held ad's drift in sync with this item
            adHolder.ad.adDrift = value
            field = value
        }
}

package app.feed.holders

import app.feed.holders.ViewTypes.ViewType
import flipboard.service.AdManager3.AdSlot as AdHolder

/**
 * Package item for an ad slot when no ad is available.
 */
class AdItemHolder(adHolder: AdHolder) : AdHolderItem<AdHolder>(ViewType.AD_NO_AD, adHolder, false, false)

/*
 * Wraps an ad slot as a feed item shown with the VAST ad view type.
 */
package app.feed.holders

import app.feed.holders.ViewTypes.ViewType
import flipboard.service.AdManager3.AdSlot as AdHolder

class AdItem(adHolder: AdHolder) : AdHolderItem<AdHolder>(ViewType.AD_VAST, adHolder)

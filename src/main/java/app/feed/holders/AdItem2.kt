/*
 * Wraps an ad slot as a feed item of the constructed native-ad type.
 */
package app.feed.holders

import flipboard.service.AdManager3

class AdItem2(adHolder: AdManager3.AdSlot) :
    AdHolderItem<AdManager3.AdSlot>(ViewTypes.ViewType.AD_CONSTRUCTED_NATIVE, adHolder)

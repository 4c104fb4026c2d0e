/*
 * Wraps an ad slot as a feed entry of the ad-shadow view type.
 */
package app.feed.holders

import app.feed.holders.ViewTypes.ViewType
import flipboard.service.AdManager3

internal class AdShadowItem(adHolder: AdManager3.AdSlot) : AdHolderItem<AdManager3.AdSlot>(ViewType.AD_SHADOW, adHolder)

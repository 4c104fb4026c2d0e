/*
 * Wraps an MRAID ad slot as a feed item; the ad item's isMraidFullBleed flag picks both the view
 * type and the full-bleed flag.
 */
package app.feed.holders

import app.feed.holders.ViewTypes.ViewType
import flipboard.service.AdManager3.AdSlot as AdHolder

class MraidAdItem(adHolder: AdHolder) : AdHolderItem<AdHolder>(adType(adHolder), adHolder, isFullBleed(adHolder)) {

    companion object {
        /**
         * A full-bleed ad maps to AD_MRAID_FULL_PAGE, and any other ad maps to AD_MRAID.
         */
        fun adType(adHolder: AdHolder): ViewType {
            return if (isFullBleed(adHolder)) {
                ViewType.AD_MRAID_FULL_PAGE
            } else {
                ViewType.AD_MRAID
            }
        }

        fun isFullBleed(adHolder: AdHolder): Boolean {
            return adHolder.ad.item.isMraidFullBleed
        }
    }
}

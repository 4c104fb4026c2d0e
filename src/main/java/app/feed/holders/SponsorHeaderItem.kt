/*
 * Carries a sponsor's name and optional image for the sponsor header row.
 */
package app.feed.holders

import flipboard.model.ValidImage

class SponsorHeaderItem(
    val name: String,
    val image: ValidImage?
) : FeedPackageItem(ViewTypes.ViewType.SPONSOR_HEADER, false, false, false), ItemMarker

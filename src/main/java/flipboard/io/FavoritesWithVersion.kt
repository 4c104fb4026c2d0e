package flipboard.io

import flipboard.model.FeedSection
import base.Subscription

/**
 * @param value the list of sections
 * @param optOut The list of sections that the user has opted out of
 * @param version version number for this content
 */
internal class FavoritesWithVersion(val value: List<FeedSection>?, val optOut: List<FeedSection>?, val version: Int) : Subscription()

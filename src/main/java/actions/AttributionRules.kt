@file:JvmName("AttributionRules")

package actions

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * These read the "item_why" usage value. A missing additionalUsage map or key gives false.
 */
fun FeedItem.isPersonFollowOrLike(): Boolean {
    val reason = additionalUsage?.get("item_why")
    return reason == "person_follow" || reason == "person_follow_like"
}

fun FeedItem.isPersonFollow(): Boolean {
    val reason = additionalUsage?.get("item_why")
    return reason == "person_follow"
}

fun FeedItem.isPersonFollowLike(): Boolean {
    val reason = additionalUsage?.get("item_why")
    return reason == "person_follow_like"
}

/**
 * Needs an "item_why" string containing "follow" in any case and a string "franchise_source". It
 * then returns true only when no section in the user's list has that remote id.
 */
fun FeedItem.isFollowedFranchise(): Boolean {
    val isFollowedCriteria = additionalUsage?.get("item_why")
    val followedSectionCriteria = isFollowedCriteria is String && isFollowedCriteria.contains("follow", ignoreCase = true)
    val franchiseSourceId = additionalUsage?.get("franchise_source")
    return if (followedSectionCriteria && franchiseSourceId is String) {
        val followedSection = FlipboardManager.instance.user.sections.find {
            Section.Factory.isSameRemoteId(it.remoteId, franchiseSourceId)
        }
        followedSection == null
    } else {
        false
    }
}

/**
 * The feed names the author of an item that a person the user follows flipped or liked.
 */
fun FeedItem.isAuthorAttributed(): Boolean = isPersonFollowOrLike()

/**
 * The reason line says a followed person shared the item when that person liked it.
 */
fun FeedItem.isReasonAttributed(): Boolean = isPersonFollowLike()

/**
 * The magazine line names where an item came from when it reached the feed from a franchise the
 * user does not follow.
 */
fun FeedItem.isMagazineAttributed(): Boolean = isFollowedFranchise()

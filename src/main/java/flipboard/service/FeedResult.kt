/*
 * Mutable feed item list with mutable more and completion flags, completion defaulting false.
 */
package flipboard.service

import flipboard.model.FeedItem

class FeedResult(val resultItems: MutableList<FeedItem>, var more: Boolean, var isComplete: Boolean = false)

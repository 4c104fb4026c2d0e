package flipboard.model

import base.Subscription

/**
 * Counts of what the user has done, kept with the user's state; equal when every count is.
 */
data class UserStatistics(
    val flips: Int = 0,
    val likes: Int = 0,
    val comments: Int = 0,
    val magazines: Int = 0
) : Subscription()

package flipboard.model

import base.Subscription

/**
 * A user mentioned in a comment: who, and where in the text (start and length in characters).
 */
class MentionLink(
    val type: String = "user",
    val userid: String? = null,
    val username: String? = null,
    val start: Int = 0,
    val length: Int = 0
) : Subscription()

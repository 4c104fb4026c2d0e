package flipboard.jira.model

import core.Subscription

/**
 * Both properties are nullable, so a response may omit either the name or the URL.
 */
data class Attachment(
    val filename: String?,
    @field:ca.c_2("content") val jsonUrl: String?,
) : Subscription()

package flipboard.jira.model

import core.Subscription

/**
 * The components, labels and attachments lists are nullable, so a response may omit any of them.
 */
class IssueFields(
    val project: Field,
    val components: List<Field>?,
    val labels: List<String>?,
    val issuetype: Field,
    val reporter: Field,
    val summary: String,
    val description: String,
    @field:ca.c_2("attachment") val attachments: List<Attachment>? = null,
) : Subscription()

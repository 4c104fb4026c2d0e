/*
 * Gson model for an issue's fields, with Field references and an optional attachment list under
 * JSON key "attachment".
 */
package flipboard.jira.model

import base.Subscription
import com.google.gson.annotations.SerializedName

class IssueFields(
    val project: Field,
    val components: List<Field>?,
    val labels: List<String>?,
    val issuetype: Field,
    val reporter: Field,
    val summary: String,
    val description: String,
    @field:SerializedName("attachment") val attachments: List<Attachment>? = null,
) : Subscription()

/*
 * Gson model for one Jira attachment; JSON key "content" fills jsonUrl.
 */
package flipboard.jira.model

import base.Subscription
import com.google.gson.annotations.SerializedName

data class Attachment(
    val filename: String?,
    @field:SerializedName("content") val jsonUrl: String?,
) : Subscription()

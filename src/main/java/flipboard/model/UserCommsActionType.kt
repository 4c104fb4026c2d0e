/*
 * Lists the action kinds, which Gson reads from the lowercase names "url", "sequence" and
 * "custom".
 */
package flipboard.model

import com.google.gson.annotations.SerializedName

enum class UserCommsActionType {
    @SerializedName("url")
    URL,

    @SerializedName("sequence")
    SEQUENCE,

    @SerializedName("custom")
    CUSTOM,
}

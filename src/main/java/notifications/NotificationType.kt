/*
 * Declares the notification kinds, each bound through Gson's SerializedName to the string that
 * names it in JSON, so parsing maps that string to the constant.
 */
package notifications

import com.google.gson.annotations.SerializedName as JsonName

enum class NotificationType {
    @JsonName("acceptedYourInvite") TYPE_ACCEPTED_YOUR_INVITE,
    @JsonName("addedPost") TYPE_ADD,
    @JsonName("comment") TYPE_COMMENT,
    @JsonName("follow") TYPE_FOLLOW,
    @JsonName("followYou") TYPE_FOLLOW_YOU,
    @JsonName("like") TYPE_LIKE,
    @JsonName("milestone") MILESTONE,
    @JsonName("stats") STATS,
    @JsonName("retweet") TYPE_RETWEET
}

package flipboard.jira.model

import base.Subscription

/**
 * Jira user data returned in a Jira ReST API response.
 *
 * @property accountId The account ID in the serialized response.
 * @property displayName The human-readable name for the user.
 * @property avatarUrls A map of pixel size dimensions to URLs with avatar images.
 */
class User(val accountId: String, val displayName: String, val avatarUrls: Map<String, String> = mapOf()) : Subscription() {
    /**
     * AVATAR_URL_KEY_48x48 is the avatarUrls key for the AVATAR_SIZE_PX image. The map defaults to
     * empty, so a lookup by this key can return null.
     */
    companion object {
        const val AVATAR_SIZE_PX: Int = 48
        const val AVATAR_URL_KEY_48x48: String = "48x48"
    }
}

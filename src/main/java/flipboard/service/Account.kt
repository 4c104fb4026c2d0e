package flipboard.service

import flipboard.json.JsonUtils
import flipboard.model.UserService

/**
 * One service account of a user (the user's own account is the "flipboard" one). Its descriptor is
 * the server's UserService; the metadata kept beside it in the accounts table holds its token and
 * subscription state.
 */
class Account(val user: User2, var userService: UserService) {

    /** Reads the account of the current row of an accounts query. */
    constructor(user: User2, bundle: StorageBundle) : this(user, bundle.getBlob("descriptor")?.let { JsonUtils.fromBytes(it, UserService::class.java) } ?: UserService()) {
        id = bundle.getLong("id")
        metaData = bundle.getBlob("metaData")?.let { JsonUtils.fromBytes(it, Meta::class.java) } ?: Meta()
    }

    /** Row id in the accounts table. */
    var id: Long = 0
    var metaData: Meta = Meta()

    /** The key of the user's accounts map: "service:userid". */
    val key: String
        get() = service + ":" + userService.userid

    val service: String
        get() = userService.service.orEmpty()

    var username: String?
        get() = userService.screenName
        set(value) { userService.screenName = value }

    val name: String?
        get() = userService.name

    /** The account's full name, as [name] reads it. */
    var fullName: String?
        get() = userService.name
        set(value) { userService.name = value }

    /** The account's profile as the server describes it (its bio is the description). */
    val profile: UserService
        get() = userService

    val profileImageUrl: String?
        get() = userService.profileImageUrl

    var avatarUrl: String?
        @JvmName("avatarUrlValue") get() = userService.profileImageUrl
        set(value) { userService.profileImageUrl = value }

    val icon: String?
        get() = profileImageUrl

    fun getAvatarUrl(): String? = profileImageUrl

    val token: String?
        get() = metaData.token

    /** Signed in to the service: the account holds a token from it. */
    val isLoggedIn: Boolean
        get() = token != null

    /** The account's user id at its service. */
    val userId: String?
        get() = userService.userid

    val scope: String?
        get() = metaData.scope

    fun isSubscribed(): Boolean = metaData.subscribed

    fun isEntitled(): Boolean = metaData.entitled

    override fun equals(other: Any?): Boolean =
        other is Account && key == other.key && JsonUtils.toJson(userService) == JsonUtils.toJson(other.userService)

    override fun hashCode(): Int = key.hashCode()

    override fun toString(): String = "Account[$key]"

    class Meta {
        @JvmField
        @Transient
        var modified: Boolean = false
        var token: String? = null
        var scope: String? = null
        var subscribed: Boolean = false
        var entitled: Boolean = false
    }

    companion object {
        /** Content of the given service is behind a paywall unless the user's account for it is entitled. */
        @JvmStatic
        fun hasPaywall(contentService: String?): Boolean =
            contentService != null && FlipboardManager.requireInstance().getUser().findAccount(contentService)?.isEntitled() != true
    }
}

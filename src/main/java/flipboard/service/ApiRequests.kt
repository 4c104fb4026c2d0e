package flipboard.service

import flipboard.model.CommentaryResult
import flipboard.model.UserInfo

/**
 * The callbacks by which server requests answer, and the kinds of user list they ask for.
 */
object ApiRequests {
    /** Told once: the result of the request, or why it failed. */
    interface RequestCallback<T> {
        fun onSuccess(result: T)

        fun onFailure(message: String)
    }

    interface CommentaryRequestCallback {
        fun onSuccess(result: CommentaryResult?)

        fun onFailure(message: String)
    }

    interface LoginListener {
        fun onSuccess(userInfo: UserInfo)

        fun onError(code: Int, errorCode: Int, message: String?)
    }

    enum class ListType {
        SUGGESTED_FOLLOWERS,
        SUGGESTED_FOLLOWERS_FROM_EMAIL
    }
}

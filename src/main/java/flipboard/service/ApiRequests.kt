package flipboard.service

import flipboard.json.JsonUtils
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.UserInfo
import flipboard.model.flapresponse.FlipboardBaseResponse
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * The callbacks by which server requests answer, and the kinds of user list they ask for.
 */
@JvmSuppressWildcards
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

    /** Creates a magazine for [user]; [callback] gets the answer, the new magazine under "magazine". */
    fun createMagazine(
        user: User2, title: String?, description: String?, visibility: MagazineVisibility?,
        sectionId: String?, link: String?, callback: RequestCallback<Map<String, Any>>
    ) = send(FlipboardManager.requireInstance().flapClient.client.createMagazine(title, description, visibility?.key, sectionId, link), callback)

    /** Asks for the users of [serviceId] known by [emails]; the answer is a user list. */
    fun findFollowersByEmail(userId: String?, emails: List<String>?, serviceId: String?, callback: RequestCallback<Map<String, Any>>) =
        send(FlipboardManager.requireInstance().flapClient.client.findFollowersByEmail(userId, emails.orEmpty(), serviceId ?: "flipboard"), callback)

    /** Asks for the page [pageKey] of the users of the list [listType]; the answer is a user list. */
    fun requestUserList(
        userId: String?, pageKey: String?, listType: ListType?, isFlipboard: Boolean, serviceId: String?,
        callback: RequestCallback<Map<String, Any>>
    ) = send(FlipboardManager.requireInstance().flapClient.client.getSuggestedFollowers(userId, pageKey, if (isFlipboard) "flipboard" else serviceId), callback)

    fun deleteMagazine(user: User2, magazineTarget: String?, callback: RequestCallback<Map<String, Any>>) =
        send(FlipboardManager.requireInstance().flapClient.client.deleteMagazine(magazineTarget), callback)

    /** Flips [item] into the magazine; a null item subscribes [user] to the magazine instead. */
    fun addToMagazine(user: User2, magazineTarget: String?, item: FeedItem?, callback: RequestCallback<Map<String, Any>>) =
        send(FlipboardManager.requireInstance().flapClient.client.addToMagazine(magazineTarget, item?.id, item?.sourceURL), callback)

    fun removeFromMagazine(user: User2, magazineTarget: String?, item: FeedItem, callback: RequestCallback<Map<String, Any>>) =
        send(FlipboardManager.requireInstance().flapClient.client.removeFromMagazine(magazineTarget, item.id), callback)

    /** Stores the magazine's visibility, title, description and invite setting on the server. */
    fun updateMagazine(user: User2, magazine: Magazine, callback: RequestCallback<Map<String, Any>>) =
        send(FlipboardManager.requireInstance().flapClient.client.editMagazine(magazine.magazineTarget,
            magazine.magazineVisibility?.key, magazine.title, magazine.description ?: "",
            magazine.magazineContributorsCanInviteOthers), callback)

    /** Calls a tracking url once, in the background; the answer is dropped. */
    fun trackUrl(user: User2, url: String) {
        val request = Request.Builder().url(url).build()
        FlipboardManager.requireInstance().networkManager.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                AdManager3.log.warn("tracking url failed: %s", url)
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
            }
        })
    }

    /** The backend page where the user signs in to a service, shown in the login web view. */
    fun buildLoginUrl(user: User2, serviceName: String, entryPoint: String?): String =
        buildUrl("v1/users/services/{uid}", user, "service", serviceName, "from", entryPoint)

    /** The same sign-in page, asking the backend to subscribe the user to the service afterwards. */
    fun buildSubscribeLoginUrl(user: User2, serviceName: String, entryPoint: String?): String =
        buildUrl("v1/users/services/{uid}", user, "service", serviceName, "from", entryPoint, "subscribe", "true")

    /** [path] resolved for the user, with each name and non-null value of [nameValues] added as a query parameter. */
    fun buildUrl(path: String, user: User2, vararg nameValues: String?): String {
        val builder = FlipboardManager.requireInstance().flapService.resolveUrl(path, user).toHttpUrl().newBuilder()
        for (i in 0 until nameValues.size - 1 step 2) {
            val name = nameValues[i] ?: continue
            nameValues[i + 1]?.let { builder.addQueryParameter(name, it) }
        }
        return builder.build().toString()
    }

    /** Signs the user in to a service with the name and password typed in the app's own form. */
    fun loginWithCredentials(user: User2, configService: ConfigService, username: String, password: String, listener: LoginListener) {
        val form = FormBody.Builder()
            .add("service", configService.service)
            .add("username", username)
            .add("password", password)
            .build()
        val request = Request.Builder().url(FlipboardManager.requireInstance().flapService.resolveUrl("v1/flipboard/login/{uid}", user)).post(form).build()
        Observable.fromCallable {
            FlipboardManager.requireInstance().flapClient.httpClient.newCall(request).execute().use { response ->
                val text = response.body?.string()
                val userInfo = if (text.isNullOrEmpty()) null else JsonUtils.fromJson(text, UserInfo::class.java)
                if (response.isSuccessful && userInfo != null && userInfo.success) {
                    listener.onSuccess(userInfo)
                } else {
                    listener.onError(userInfo?.code ?: response.code, userInfo?.errorcode ?: 0, userInfo?.errormessage)
                }
            }
        }
            .subscribeOn(Schedulers.io())
            .subscribe({}, { listener.onError(0, 0, it.message) })
    }

    /** Runs [request] off the main thread and hands [callback] its answer as a map, or why it failed. */
    private fun send(request: Observable<out FlipboardBaseResponse>, callback: RequestCallback<Map<String, Any>>) {
        request.subscribeOn(Schedulers.io()).subscribe({ response ->
            if (response.success) {
                @Suppress("UNCHECKED_CAST")
                callback.onSuccess((JsonUtils.fromJson(JsonUtils.toJson(response), Map::class.java) as Map<String, Any>?).orEmpty())
            } else {
                callback.onFailure(response.errormessage ?: "")
            }
        }, { error -> callback.onFailure(error.message ?: "") })
    }

    enum class ListType {
        SUGGESTED_FOLLOWERS,
        SUGGESTED_FOLLOWERS_FROM_EMAIL
    }
}

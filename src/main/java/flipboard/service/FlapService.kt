package flipboard.service

import android.content.Context
import app.common.subscribeOnIo
import com.google.gson.reflect.TypeToken
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Observable
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * The calls of the backend that report back through callbacks (commentary, marking items read,
 * logging out of a service). Each runs on the io thread; the callback hears the result there.
 * Requests name the given user; the client adds the device's ids.
 */
class FlapService(private val context: Context) {

    private val service: FlipboardService
        get() = FlipboardManager.requireInstance().flapClient

    /** Commentary of the items with the given activity ids, across all sections. */
    fun fetchCommentary(user: User2, ids: List<String>, callback: ApiRequests.CommentaryRequestCallback) {
        commentary(ids, true, callback)
    }

    /** Commentary of the items with the given activity ids as seen in one section. */
    fun fetchSectionCommentary(user: User2, ids: List<String>, sectionId: String?, callback: ApiRequests.CommentaryRequestCallback) {
        commentary(ids, false, callback)
    }

    private fun commentary(ids: List<String>, global: Boolean, callback: ApiRequests.CommentaryRequestCallback) {
        service.client.getCommentary(ids, global)
            .subscribeOnIo()
            .subscribe({ callback.onSuccess(it) }, { callback.onFailure(it.message ?: it.toString()) })
    }

    /** Tells the backend that the user has read these items of a section. */
    fun markRead(user: User2, sectionId: String?, remoteId: String?, items: List<FeedItem>, callback: ApiRequests.RequestCallback<Map<String, Any>>?) {
        val form = FormBody.Builder()
        sectionId?.let { form.add("sectionid", it) }
        remoteId?.let { form.add("remoteid", it) }
        items.mapNotNull { it.id }.forEach { form.add("oid", it) }
        post("v1/social/read/{uid}", user, form.build(), callback)
    }

    /** Ends the user's session with a service (such as a connected social account). */
    fun logout(user: User2, serviceName: String, callback: ApiRequests.RequestCallback<Map<String, Any>>?) {
        post("v1/flipboard/logout/{uid}", user, FormBody.Builder().add("service", serviceName).build(), callback)
    }

    /**
     * A backend path (relative, or starting with "/") made into the full URL for the user; a URL
     * that already has a scheme is returned as it is.
     */
    fun resolveUrl(url: String, user: User2): String {
        if (url.contains("://")) {
            return url
        }
        val base = FlapBaseUrlOverrides.getBaseUrl().let { if (it.endsWith("/")) it else "$it/" }
        return (base + url.removePrefix("/").replace("{uid}", user.uid)).toHttpUrl().newBuilder()
            .setQueryParameter("userid", user.uid)
            .build()
            .toString()
    }

    private fun post(path: String, user: User2, body: FormBody, callback: ApiRequests.RequestCallback<Map<String, Any>>?) {
        val request = Request.Builder().url(resolveUrl(path, user)).post(body).build()
        Observable.fromCallable {
            service.httpClient.newCall(request).execute().use { response ->
                val text = response.body?.string()
                if (!response.isSuccessful) {
                    throw java.io.IOException("HTTP ${response.code} for ${request.url.encodedPath}")
                }
                val result: Map<String, Any>? = if (text.isNullOrEmpty()) null else JsonUtils.fromJsonToken(text, object : TypeToken<Map<String, Any>>() {})
                result ?: emptyMap()
            }
        }
            .subscribeOnIo()
            .subscribe({ callback?.onSuccess(it) }, { callback?.onFailure(it.message ?: it.toString()) })
    }
}

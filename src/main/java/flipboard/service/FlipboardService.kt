/*
 * Wraps the Flipboard HTTP API for the rest of the app. It builds a Retrofit FlipboardApi on a
 * copy of the network monitor's OkHttp client, with two interceptors that add app, device, locale
 * and user parameters to every request. Each public method starts an Rx stream from one API call
 * and moves the network work onto the IO scheduler. It then reshapes the response: it parses
 * streamed JSON, drops empty results and turns unsuccessful replies into errors. Some methods also
 * write back local state, such as commentary, like flags, reference bundles and board root topics.
 * The clients and the device and version strings are built lazily on first access and read
 * FlipboardManager.instance at that point.
 */
package flipboard.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.collection.ArrayMap

import actions.CrashLogger
import actions.KeyValue

import config.BuildConfigFlags

import dialogs.DialogBuilder

import app.onboarding.NglExperiment

import flipboard.activities.FlipboardActivity
import flipboard.json.JsonUtils
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.Magazine
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.UserCommsItem
import flipboard.model.UserState
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.ShortenURLMultipleLinkResponse
import flipboard.model.flapresponse.ShortenURLResponse
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.Filter
import flipboard.util.BitmapUtil
import flipboard.util.ImageLoader

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import analytics.LocaleManager

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okhttp3.Response as HttpResponse

import reactive.ListFlattener

import app.resources.R.string as StringRes

import retrofit2.Response
import retrofit2.Retrofit

import flipboard.json.JsonIterator

import app.common.StringUtils
import app.common.UrlDecoder
import app.common.ViewUtils
import app.common.isNotEmptyCollection
import app.common.observeOnComputation
import app.common.observeOnIo
import app.common.observeOnMainThread
import app.common.subscribeOnComputation
import app.common.subscribeOnIo

import app.usage.AdTracker
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Service for interacting with Flipboard's web services.
 */
class FlipboardService {
    /**
     * Both clients below share these two interceptors. They are inner classes so they can read
     * this service's device and appInfo values.
     */
    private val commonHeadersInterceptor = CommonHeadersInterceptor()
    private val userParamsInterceptor = UserParamsInterceptor()

    /**
     * A raw OkHttp client carrying the same interceptors as the Retrofit client. newBuilder keeps
     * the monitor client's connection pool and settings, and the interceptors are added only to
     * this copy, not to the monitor's own client.
     */
    val httpClient: OkHttpClient by lazy {
        val builder = FlipboardManager.instance.networkMonitor.httpClient.newBuilder()
        builder.interceptors().add(commonHeadersInterceptor)
        builder.interceptors().add(userParamsInterceptor)
        builder.build()
    }

    /**
     * Builds its own interceptor-equipped OkHttp client, the same way as httpClient, and then the
     * Retrofit proxy. The base URL is read only on this first access, so later changes to
     * FlapBaseUrlOverrides do not reach an already built client.
     */
    val client: FlipboardApi by lazy {
        val builder = FlipboardManager.instance.networkMonitor.httpClient.newBuilder()
        builder.interceptors().add(commonHeadersInterceptor)
        builder.interceptors().add(userParamsInterceptor)
        configureClient(builder.build()).build().create(FlipboardApi::class.java)
    }

    /** The same API as [client], under the names other callers read. */
    val api: FlipboardApi get() = client
    val service: FlipboardApi get() = client

    /** Creates a Retrofit builder that uses the given HTTP client.  */
    private fun configureClient(okHttpClient: OkHttpClient): Retrofit.Builder {
        val retrofit = Retrofit.Builder()
        retrofit.addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        retrofit.client(okHttpClient)
        // Retrofit.Builder.baseUrl throws IllegalArgumentException for a base whose path lacks the
        // trailing slash, so one is appended when it is missing.
        val baseUrl = FlapBaseUrlOverrides.getBaseUrl()
        // Retrofit needs a base URL that ends with a slash
        retrofit.baseUrl(if (!baseUrl.endsWith("/")) baseUrl + "/" else baseUrl)
        // Gson decoding uses the shared JsonUtils.mapper, so API models parse with the same
        // settings as the rest of the app's JSON.
        retrofit.addConverterFactory(GsonConverterFactory.create(JsonUtils.mapper))
        return retrofit
    }

    /**
     * Rewrites each outgoing request's URL with app-level query parameters and a User-Agent
     * header, then hands it down the chain unchanged otherwise.
     */
    private inner class CommonHeadersInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): HttpResponse {
            val oldUrl = chain.request().url

            val flipboardManager = FlipboardManager.instance
            val app = if (flipboardManager.isBoxer) "briefingplus" else "flipboard"
            val urlBuilder = oldUrl.newBuilder()

            // addQueryParameter appends rather than replaces, so ver and device are added even if
            // the request already has them. Only locale and lang are checked for an existing value
            // first.
            urlBuilder.addQueryParameter("ver", appInfo)
                    .addQueryParameter("device", device)

            // Use the current locale unless the request already sets one.
            if (oldUrl.queryParameter("locale") == null) {
                urlBuilder.addQueryParameter("locale", LocaleManager.getCurrentLocale())
            }

            // Fall back to the device language unless the request already sets one.
            if (oldUrl.queryParameter("lang") == null) {
                urlBuilder.addQueryParameter("lang", Locale.getDefault().language)
            }

            // screensize is the display density formatted with one decimal place, so a density of
            // 3 is sent as 3.0. app is "briefingplus" when the manager reports isBoxer, otherwise
            // "flipboard".
            urlBuilder.addQueryParameter("locale_cg", ContentGuideManager.getLocale())
                    .addQueryParameter("screensize", StringUtils.format("%.1f", flipboardManager.density))
                    .addQueryParameter("app", app)

            // The variant parameter is added only while the NGL experiment says the app should
            // start in NGL; otherwise no variant is sent.
            if (NglExperiment.shouldStartInNgl()) {
                urlBuilder.addQueryParameter("variant", "ngl")
            }
            val url = urlBuilder.build()
            val requestBuilder = chain.request().newBuilder().url(url)
            // When the first element of the user-agent pair is null, no header is set here, and
            // the request keeps whatever User-Agent it already carried.
            val defaultUserAgentString = ViewUtils.userAgentPair(flipboardManager.appContext).first as String?
            if (defaultUserAgentString != null) {
                val userAgentString = BitmapUtil.formatFlipboardAndroidUserAgent(defaultUserAgentString)
                requestBuilder.header("User-Agent", userAgentString)
            }

            return chain.proceed(requestBuilder.build())
        }
    }

    /**
     * Adds the user and job identity parameters to each request and fills a literal {uid} path
     * segment with a user id.
     */
    private inner class UserParamsInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): HttpResponse {
            val oldUrl = chain.request().url

            // An explicit userid already on the request wins. It is neither replaced nor
            // duplicated, and it is also the value used for the {uid} segment below.
            val userId = oldUrl.queryParameter("userid")
            val flipboardManager = FlipboardManager.instance
            val jobId = flipboardManager.networkMonitor.jobId
            val urlBuilder = oldUrl.newBuilder()
            val currentUserId = flipboardManager.user.uid

            if (userId == null) {
                urlBuilder.addQueryParameter("userid", currentUserId)
            }
            // jobid, udid and tuuid are appended on every request, whether or not they are already
            // present.
            urlBuilder.addQueryParameter("jobid", jobId)
                    .addQueryParameter("udid", flipboardManager.udid)
                    .addQueryParameter("tuuid", flipboardManager.tuuid)

            // Replace the {uid} path segment with the user id
            val index = oldUrl.pathSegments.indexOf("{uid}")

            if (index > 0) {
                val uid = userId ?: currentUserId
                urlBuilder.setPathSegment(index, uid)
            }

            val url = urlBuilder.build()
            val requestBuilder = chain.request().newBuilder().url(url)
            val debugId = flipboardManager.udid
            // The debug header is sent only when a udid exists and the boxer build flag is on. Its
            // value joins the udid and job id with a hyphen.
            if (debugId != null && BuildConfigFlags.isBoxerFlag) {
                requestBuilder.addHeader("jaeger-debug-id", "$debugId-$jobId")
            }
            return chain.proceed(requestBuilder.build())
        }
    }

    /**
     * Local-only users get an empty list without any request. For other users, a missing
     * communities field in the response also maps to an empty list.
     */
    val communities: Observable<List<Magazine>>
        get() {
            val flipboardManager = FlipboardManager.instance
            val user = flipboardManager.user
            return if (!user.isLocalOnly) {
                client.getCommunityMembers(user.uid).subscribeOnIo()
                        .map { result ->
                            result.communities ?: emptyList()
                        }
            } else {
                Observable.just(emptyList())
            }
        }

    /**
     * Keeps only valid results and then takes the one whose id matches. first throws
     * NoSuchElementException when none match, and that error is logged to the server and still
     * reaches the subscriber.
     */
    fun getUserCommsById(userCommsId: String): Observable<UserCommsItem> {
        return client.getEduUsersById(userCommsId)
                .subscribeOnIo()
                .map { userCommsResponse ->
                    userCommsResponse.results.filter { it.isValid() }.first { it.id == userCommsId }
                }
                .doOnError { t -> CrashLogger.logToServer(t) }
    }

    /**
     * Returns an empty stream, with no request, when the item has no more-stories section link.
     * The response body is read fully and parsed as a stream of FeedItems, and only group items
     * with children pass the filter. Each passing item is re-emitted once for every emission of
     * delayer, so the caller controls timing: a one-shot timer holds each item until it fires,
     * while a delayer that emits twice yields each item twice.
     */
    fun getRelatedStories(item: FeedItem, delayer: Observable<*>): Observable<FeedItem> {
        val link = item.getMoreStoriesSectionLink() ?: return Observable.empty()
        val sectionId = link.remoteid

        return client.getRelatedStories(sectionId)
                .subscribeOnIo()
                .flatMap<FeedItem> { responseBody ->
                    Observable.fromIterable(JsonIterator.readAll(JsonUtils.fromJsonStreaming(responseBody.bytes(), FeedItem::class.java)))
                }
                .filter { relatedItem -> relatedItem.isGroup && isNotEmptyCollection(relatedItem.items) }
                .flatMap<FeedItem> { relatedStoriesItem -> delayer.map { relatedStoriesItem } }
    }

    /**
     * Fetches or updates commentary for the provided [FeedItems][FeedItem].
     */
    fun fetchCommentary(vararg items: FeedItem): Single<List<CommentaryResult.Item>> {
        // Maps each activity id to the item or cross-post that owns it, so returned commentary can
        // be written back onto the right object. If an id repeats, the later item wins in the map,
        // but the id is sent twice.
        val key = ArrayMap<String, FeedItem>()
        if (items.isEmpty()) {
            // No items means no request and an immediate empty list.
            return Single.just(emptyList<CommentaryResult.Item>())
        }
        val identifiers = mutableListOf<String>()
        for (fi in items) {
            val id = fi.itemActivityId
            if (id != null) {
                key[id] = fi
                identifiers.add(id)
            }

            // Cross-posts are queried in the same request so their commentary is refreshed along
            // with their parent item.
            fi.crossPosts?.forEach { crossPost ->
                val crossPostId = crossPost.itemActivityId
                if (crossPostId != null) {
                    key[crossPostId] = crossPost
                    identifiers.add(crossPostId)
                }
            }
        }
        // Responses with null or empty items are dropped. Each remaining entry is set on the
        // FeedItem with the same id, and entries with no matching id are still returned but update
        // nothing. toList turns the stream into a Single that emits an empty list if nothing
        // passes.
        return client.getCommentary(identifiers, true)
                .subscribeOnIo()
                .filter { commentaryResult -> commentaryResult != null && commentaryResult.items != null && commentaryResult.items.isNotEmpty() }
                .flatMap<CommentaryResult.Item> { commentaryResult -> Observable.fromIterable(commentaryResult.items) }
                .doOnNext { item ->
                    key[item.id]?.setNewCommentary(item)
                }
                .toList()
    }

    /**
     * Fails with TimeoutException if no response arrives within 10 seconds. Only timeouts are
     * logged to the server, but every error still reaches the subscriber.
     */
    fun lengthenUrl(url: String): Observable<LengthenURLResponse> {
        return client.lengthenUrl(url)
                .subscribeOnIo()
                .timeout(10, TimeUnit.SECONDS)
                .doOnError { error ->
                    if (error is TimeoutException) {
                        CrashLogger.logToServer(error)
                    }
                }
    }

    /**
     * Serialises state.data to JSON, URL-encodes it and sends it as the form field data, together
     * with the user id and revision. The encoding runs on the computation scheduler and the PUT on
     * IO.
     */
    fun syncUserState(newState: UserState): Observable<UserState> {
        return Observable.just(newState).subscribeOnComputation()
                .flatMap { userState ->
                    val encoded = UrlDecoder.encode(JsonUtils.toJson(userState.state.data))
                    // The body is the literal form string data=<encoded>, converted to bytes and
                    // typed as UTF-8 form data. It is wrapped in GzipRequestBody before it is
                    // sent.
                    val body = "data=$encoded".toByteArray().toRequestBody("application/x-www-form-urlencoded;charset=UTF-8".toMediaTypeOrNull())

                    client.putUserState(userState.userid, userState.revision, GzipRequestBody(body))
                            .subscribeOn(Schedulers.io())
                }
    }

    /**
     * Parses the body as a stream of SearchResultItem and flattens the parsed list into single
     * items. Items missing a category list or a category title are dropped, and the rest are
     * collected into one list.
     */
    fun fullSearch(searchQuery: String): Single<List<SearchResultItem>> {
        return client.searchSectionsBasic(searchQuery)
                .subscribeOnIo()
                .map<List<SearchResultItem>> { fullSearchResponse ->
                    JsonIterator.readAll(JsonUtils.fromJsonStreaming(fullSearchResponse.bytes(), SearchResultItem::class.java))
                }
                .flatMap(ListFlattener())
                .filter { searchResult ->
                    (searchResult != null
                            && !searchResult.categoryList.isNullOrBlank()
                            && !searchResult.categoryTitle.isNullOrBlank())
                }
                .toList()
    }

    /**
     * A null stream becomes an empty list, and categories with no result items are removed.
     */
    fun sectionSearch(searchQuery: String): Observable<List<SearchResultCategory>> {
        return client.searchSections(searchQuery)
                .subscribeOnIo()
                .map { stream ->
                    stream.stream
                            ?.filter { isNotEmptyCollection(it.searchResultItems) }.orEmpty()
                }
    }

    /**
     * Unlike sectionSearch, this emits each parsed response that has result items as its own
     * value, not as one list.
     */
    fun sectionSearchByType(searchQuery: String, searchType: String): Observable<SectionSearchResponse> {
        return client.searchSectionsMedium(searchQuery, searchType)
                .subscribeOnIo()
                .map<List<SectionSearchResponse>> { responseBody ->
                    JsonIterator.readAll(JsonUtils.fromJsonStreaming(responseBody.bytes(), SectionSearchResponse::class.java))
                }
                .flatMap(ListFlattener())
                .filter { it?.searchResultItems != null && !it.searchResultItems.isEmpty() }
    }

    /**
     * Same reshaping as sectionSearch but against the stream endpoint with a search type. Null
     * streams and categories with null or empty result lists are dropped.
     */
    fun sectionSearchMore(searchQuery: String, searchType: String): Observable<List<SearchResultCategory>> {
        return client.searchSectionsStream(searchQuery, searchType)
                .subscribeOnIo()
                .map { stream ->
                    stream.stream
                            ?.filterNot { it.searchResultItems.isNullOrEmpty() }.orEmpty()
                }
    }

    /**
     * The invite flag is sent as the string inviteToContribute, or null when false. An
     * unsuccessful response becomes a RuntimeException carrying the server message. On success it
     * emits the short link and the permalink, with nulls turned into empty strings. Any error
     * shows a generic error dialog on the main thread before it passes on, and the stream is
     * composed with the activity's lifecycle transformer.
     */
    fun shortenSection(
            activity: FlipboardActivity,
            sectionId: String,
            title: String?,
            coverImage: String?,
            inviteToContribute: Boolean,
            rootTopicId: String?): Observable<Pair<String, String>> {
        return client.shortenSection(sectionId, title, coverImage, if (inviteToContribute) "inviteToContribute" else null, rootTopicId)
                .subscribeOnIo()
                .map { shortenSectionResponse ->
                    if (!shortenSectionResponse.success) {
                        throw RuntimeException(shortenSectionResponse.errormessage)
                    }
                    Pair(shortenSectionResponse.result.orEmpty(), shortenSectionResponse.permalink.orEmpty())
                }
                .observeOnMainThread()
                .doOnError { throwable ->
                    val dialog = DialogBuilder()
                    dialog.setTitle(StringRes.error_title)
                    dialog.setMessage(StringRes.error_message)
                    dialog.show(activity.supportFragmentManager, "error")
                }
                .compose(activity.lifecycleHelper.bindTransformer<Pair<String, String>>())
    }

    /**
     * Times out after 10 seconds, logging only timeouts to the server. On success the short link
     * is stored in referenceBundle under the reference-link key, on the IO thread before delivery
     * moves to the main thread. Results are then composed with the activity's lifecycle
     * transformer.
     */
    fun shortenUrl(activity: FlipboardActivity,
                   referenceBundle: Bundle?,
                   url: String,
                   itemId: String?): Observable<ShortenURLResponse> {
        return client.shortenUrl(url, itemId)
                .subscribeOnIo()
                .timeout(10L, TimeUnit.SECONDS)
                .doOnError { throwable ->
                    if (throwable is TimeoutException) {
                        CrashLogger.logToServer(throwable)
                    }
                }
                .doOnNext {
                    if (it.success && referenceBundle != null) {
                        referenceBundle.putString("flipboard.extra.reference.link", it.result)
                    }
                }
                .observeOnMainThread()
                .compose(activity.lifecycleHelper.bindTransformer<ShortenURLResponse>())
    }

    /**
     * Runs two shortenings, one without the item id and one with it, and emits once both have
     * returned. Both calls write the same referenceBundle key, so it ends up holding the link of
     * whichever successful response arrived later. An error from either call fails the zip.
     */
    fun shortenUrlWithBothLinks(activity: FlipboardActivity, referenceBundle: Bundle?, url: String, itemId: String?): Observable<ShortenURLMultipleLinkResponse> {
        return Observable.zip(
                shortenUrl(activity, referenceBundle, url, null),
                shortenUrl(activity, referenceBundle, url, itemId),
                BiFunction<ShortenURLResponse, ShortenURLResponse, ShortenURLMultipleLinkResponse> { responseNoRef, responseWithRef ->
                    ShortenURLMultipleLinkResponse(responseNoRef.result, responseWithRef.result)
                })
    }

    /**
     * Sets isLiked at call time, before any request runs, and restores it on any error. A like or
     * unlike counts as done only when success is true and the code is 200. Otherwise an
     * IOException with the server message is thrown, which also triggers the restore.
     */
    fun likeItem(contentItem: FeedItem, itemForLikes: FeedItem, section: Section, flipboardSocialId: String,
                 shouldLike: Boolean, navFrom: String, shouldUpdateUserLikeCount: Boolean,
                 filter: Filter?): Observable<FlapObjectResult<Any>> {
        itemForLikes.isLiked = shouldLike
        var postApiResultObservable = if (shouldLike) {
            client.likeItem(flipboardSocialId)
        } else {
            client.unlike(flipboardSocialId)
        }

        return postApiResultObservable.subscribeOnIo()
                .doOnNext { result ->
                    if (result.success && result.code == 200) {
                        // Usage event with category item and action like or unlike, tied to the
                        // section, the content item and the like item's service.
                        val event = AdTracker.createUsageEvent(EventCategory.item, if (shouldLike) EventAction.like else EventAction.unlike, section, contentItem, itemForLikes.service)
                        if (contentItem.isSection) {
                            // When the liked content is itself a section, the event's method field
                            // carries that section's remote id.
                            event[CommonEventData.method] = contentItem.section?.remoteid
                        }

                        if (shouldLike && shouldUpdateUserLikeCount) {
                            event[CommonEventData.promoted] = true
                        }

                        event[CommonEventData.nav_from] = navFrom

                        if (filter != null) {
                            event[CommonEventData.filter] = filter
                        }
                        event.submit(true)
                    } else {
                        // A throw inside doOnNext becomes onError, so the doOnError below resets
                        // isLiked to its previous value.
                        throw IOException(result.errormessage)
                    }

                    // Reached only on success. The ad like metric is logged only for likes on
                    // items with ad metric values, and the user's local like count is adjusted for
                    // both likes and unlikes.
                    val metricValues = contentItem.adMetricValues
                    if (shouldLike && metricValues != null) {
                        AdManager3.logAdMetricDefault(metricValues.like, contentItem.flintAd, true, false)
                    }
                    FlipboardManager.instance.user.updateLocalLikeCount(shouldLike)
                }
                .doOnError { throwable -> itemForLikes.isLiked = !shouldLike }
    }

    /**
     * The Call object is created on the calling thread, but execute() blocks on the IO scheduler.
     * Retrofit's execute returns non-2xx replies as ordinary Responses, so those still pass on as
     * long as the header check succeeds.
     */
    fun downloadFile(fileName: String, sectionId: String?, serviceName: String?): Observable<Response<ResponseBody>> {
        return Observable.just(client.downloadFile(fileName, sectionId, serviceName, null, null))
                .subscribeOnIo()

                // Make the call
                .map { call -> call.execute() }

                .doOnNext { response ->
                    val headers = response.headers()
                    // The response is accepted only if it has at least one of the two Flipboard
                    // headers. Otherwise the stream fails with IllegalStateException.
                    if (!headers.names().contains("X-Flipboard-Server") &&
                            !headers.names().contains("x-amz-meta-flipboard")) {
                        // Without Flipboard headers the response did not come from a Flipboard server.
                        throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
                    }
                }
    }

    /**
     * Loads the image as a bitmap at resolution by resolution and reserves an upload URL, failing
     * if the reservation is unsuccessful. The bitmap is then JPEG-encoded on the computation
     * scheduler and uploaded on IO with its dimensions. It emits the final URL with the bitmap, or
     * fails with the server message if no URL is returned.
     */
    fun uploadImage(context: Context, imageUri: Uri, resolution: Int): Observable<Pair<String, Bitmap>> {
        return ImageLoader.with(context)
                .load(imageUri.toString())
                .asBitmap(resolution, resolution)
                .observeOnIo()
                .flatMap { image ->
                    client.reserveUrl()
                            .map { uploadImageApiResponse ->
                                if (!uploadImageApiResponse.success) {
                                    throw RuntimeException(uploadImageApiResponse.errormessage)
                                }
                                val imageUrl = uploadImageApiResponse.result
                                // Pair the server result with the local bitmap.
                                Pair(imageUrl, image)
                            }
                }
                .observeOnComputation()
                .map { (first, second) ->
                    val bos = ByteArrayOutputStream()
                    // Quality 100 is the highest JPEG quality setting. Encoding is CPU work, which
                    // is why this step runs on the computation scheduler.
                    second.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                    Triple(first, second, bos.toByteArray())
                }
                .observeOnIo()
                .flatMap { (first, second, third) ->
                    val imageFormat = "image/jpeg"
                    // The width and height sent are those of the loaded bitmap, not of the source
                    // file. The reserved URL from the first step is passed along with the bytes.
                    client.getImageUrl(second.width, second.height, first,
                            third.toRequestBody(imageFormat.toMediaTypeOrNull()))
                            .map { uploadImageApiResponse ->
                                val url = uploadImageApiResponse.result
                                        ?: throw RuntimeException(uploadImageApiResponse.errormessage)
                                Pair(url, second)
                            }
                }
    }

    /**
     * KeyValue.value is read as a file path, and key is passed to getImageUrl in the same position
     * the other overload uses for the reserved URL.
     */
    fun uploadImage(imageToUpload: KeyValue): Observable<FlapObjectResult<String>> {
        return Observable.just(imageToUpload)
                .subscribeOnIo()
                .flatMap { image ->
                    val file = File(image.value)
                    val absPath = file.absolutePath

                    // With inJustDecodeBounds, only the dimensions are read, without allocating
                    // pixels. A missing or undecodable file leaves the width or height at zero or
                    // below, and this is rejected just after.
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(absPath, options)
                    val imageWidth = options.outWidth
                    val imageHeight = options.outHeight

                    if (!file.exists() || imageWidth <= 0 || imageHeight <= 0) {
                        throw IllegalArgumentException("Image file was invalid: exists=" + file.exists() + ", size = " + imageWidth + " x " + imageHeight)
                    }

                    val mimeType = UrlDecoder.getMimeType(file)
                    // Uses the detected MIME type, falling back to image/jpeg. The file is
                    // streamed as the request body rather than loaded into memory here.
                    val mime = if (mimeType != null) mimeType.toMediaTypeOrNull() else "image/jpeg".toMediaTypeOrNull()
                    val fileBody = file.asRequestBody(mime)
                    client.getImageUrl(imageWidth, imageHeight, image.key, fileBody)
                }
    }

    fun flagComment(section: Section, item: FeedItem, commentId: String, commentAuthorId: String, type: String): Observable<FlipboardBaseResponse> {
        // The item's own section-to-report value takes precedence, and the passed section's remote
        // id is used only when it is null.
        val sectionUrl = item.sectionIdToReportWhenFlagged ?: section.remoteId
        val socialId = item.feedItemSocialId
        val shareUrl = item.sourceURL
        return client.flagItemDetailed(socialId, sectionUrl, shareUrl, type, commentId, commentAuthorId)
            .subscribeOnIo()
    }


    /**
     * There is no subscribeOnIo here. RxJava3CallAdapterFactory.create() makes synchronous calls,
     * so the request runs on whichever thread subscribes. Each response updates the stored board
     * root topics before it is emitted.
     */
    val allBoards: Observable<BoardsResponse>
        get() {
            return client.boards
                    .doOnNext { boardsResponse -> updateBoardRootTopics(boardsResponse) }
        }

    /** Re-reads the user's boards, which stores each board's root topic in its section's meta. */
    fun refreshTopicInfo(): Observable<BoardsResponse> = allBoards

    /**
     * Skips any board whose remoteid or boardId is null or empty, logging the board as JSON. For
     * every other board, it gets or creates the matching section and stores the root topic's
     * remote id in its meta, or the no_root_topic-bag_board marker when there is none. It then
     * saves the section.
     */
    private fun updateBoardRootTopics(boardsResponse: BoardsResponse) {
        for (bag in boardsResponse.results) {

            // Board remoteId - 1st enforcement path
            if (bag.remoteid?.isNotEmpty() != true) {
                CrashLogger.logException(IllegalStateException("board remoteid or boardId should not be null or empty"), JsonUtils.toJson(bag))
                continue
            }

            // boardId - 2nd enforcement path
            val boardId = bag.boardId
            if (boardId.isNullOrEmpty()) {
                CrashLogger.logException(IllegalStateException("board remoteid or boardId should not be null or empty"), JsonUtils.toJson(bag))
                continue
            }

            /** By now, we are sure Board [bag] is valid.
             * Let's Persist the Board root topic**/
            FlipboardManager.instance.user.run {
                getOrCreateSection(bag.remoteid,
                        bag.feedType, bag.title, bag.service,
                            null, false).run {
                    meta.rootTopic = bag.rootTopic?.remoteid ?: "no_root_topic-bag_board"
                    saveChanges()
                }
            }

        }
    }


    /**
     * Like allBoards, this is not moved to IO, so it runs on the subscribing thread. The section's
     * root topic is updated from the response before it is emitted.
     */
    fun fetchBoardInfo(section: Section): Observable<BoardsResponse> {

        return client.getBoardsByIds(section.boardId)
                .doOnNext { boardsResponse -> updateSectionRootTopic(section = section, boardsResponse = boardsResponse) }
    }

    private fun updateSectionRootTopic(section: Section, boardsResponse: BoardsResponse) {
        // Only the last result is used. last() throws NoSuchElementException on an empty list, and
        // inside doOnNext that becomes an error for the subscriber.
        section.meta.rootTopic = boardsResponse.results.last().rootTopic?.remoteid ?: "no_root_topic-bag_board"
        section.saveChanges()
    }

    /**
     * Computed once as deviceId-MANUFACTURER-MODEL-SDK_INT, for example
     * <deviceId>-<maker>-<model>-33, and sent as the device parameter on every request.
     */
    val device: String by lazy {
        StringUtils.format("%s-%s-%s-%s",
                FlipboardManager.instance.deviceId,
                Build.MANUFACTURER,
                Build.MODEL,
                Build.VERSION.SDK_INT
        )
    }

    val model: String by lazy {
        StringUtils.format("%s-%s", Build.MANUFACTURER, Build.MODEL)
    }

    /**
     * Cuts the version name at its first space and appends the build number, so 4.3.2 beta with
     * build 1234 becomes 4.3.2.1234. A version with no space, or one that starts with a space, is
     * kept whole.
     */
    val appInfo: String by lazy {
        val flipboardManager = FlipboardManager.instance
        var appVersion = flipboardManager.appVersion
        val spaceIndex = appVersion.indexOf(' ')
        if (spaceIndex > 0) {
            appVersion = appVersion.substring(0, spaceIndex)
        }
        appVersion + "." + flipboardManager.buildNumber
    }

}

/*
 * Retrofit builds the implementation from these annotations in IssueReporter, whose client
 * supplies the base URL, the HTTP client, the RxJava 3 adapter and the JSON converter. The
 * Observable and Completable calls start only when subscribed. The suspend calls run inside a
 * coroutine and return the decoded body directly. getSectionWithItems takes its whole address as
 * an argument instead of a path.
 */
package flipboard.jira

import flipboard.jira.model.Issue
import flipboard.jira.model.IssueResponse
import flipboard.jira.model.SelectedSection
import flipboard.jira.model.User
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/** The issue tracker's REST API: find reporters, file an issue, attach the report's files to it. */
interface JiraApi {
    /**
     * This is the only call on API version 3; the others use version 2. The paths have no leading
     * slash, so they are appended to the base URL's path. IssueReporter ends that URL with a slash
     * so that its last segment is kept.
     */
    @GET("rest/api/3/user/search")
    fun searchUsers(@Query("query") query: String): Observable<List<User>>

    /**
     * The Issue is sent as JSON through the converter IssueReporter installs, and the reply is
     * decoded to IssueResponse.
     */
    @POST("rest/api/2/issue")
    fun submit(@Body issue: Issue): Observable<IssueResponse>

    @GET("rest/api/2/issue/{key}")
    suspend fun getIssue(@Path("key") issueKey: String): Issue

    /** Reads an issue's attached section (its feed and items) from the attachment's address. */
    @GET
    suspend fun getSectionWithItems(@Url url: String): SelectedSection

    /** Each part is one attached file; a null part is left out. */
    @Multipart
    @Headers("X-Atlassian-Token: no-check")
    @POST("rest/api/2/issue/{key}/attachments")
    fun createRequest(
        @Path("key") issueKey: String,
        @Part("file\"; filename=\"device.json") device: RequestBody?,
        @Part("file\"; filename=\"section.json") section: RequestBody?,
        @Part("file\"; filename=\"items.json") items: RequestBody?,
        @Part("file\"; filename=\"user_state.json") userState: RequestBody?,
        @Part("file\"; filename=\"global_prefs.json") globalPrefs: RequestBody?,
        @Part("file\"; filename=\"user_prefs.json") userPrefs: RequestBody?,
        @Part("file\"; filename=\"favorites.json") favorites: RequestBody?,
        @Part("file\"; filename=\"requests.json") requests: RequestBody?,
        @Part("file\"; filename=\"ad_requests.json") adRequests: RequestBody?,
        @Part("file\"; filename=\"screenshot.png") screenshot: RequestBody?,
        @Part("file\"; filename=\"logcat.txt") logcat: RequestBody?,
        @Part("file\"; filename=\"network.json") network: RequestBody?,
        @Part("file\"; filename=\"config.json") config: RequestBody?,
        @Part("file\"; filename=\"breadcrumbs.txt") breadcrumbs: RequestBody?
    ): Completable
}

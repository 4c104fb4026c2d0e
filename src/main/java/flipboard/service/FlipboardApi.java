/*
 * Declares the client side of the service's HTTP API as a Retrofit interface, so each abstract
 * method stands for one request whose verb, path, query keys, form fields and headers come from
 * its annotations and arguments. Most methods return an RxJava 3 Observable that sends the request
 * on subscription and emits the decoded response body. Two return a raw Call that the caller
 * executes, and two wrap the body in a Response so the status code and headers stay visible. Many
 * paths carry a {uid} segment that no parameter here binds. Several methods reach one endpoint and
 * differ only in which keys they send, so those operations are told apart by the keys present.
 */
package flipboard.service;

import flipboard.createMagazine.CreateMagazineResponse;
import flipboard.model.AdReportingBodyFlapWrapper;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.ConfigContentGuide;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.ListStoryboardsResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.MyListResult;
import flipboard.model.SearchResultStream;
import flipboard.model.UserCommsResponse;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AcceptInviteResponse;
import flipboard.model.flapresponse.AdReportResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.NearbyLocationResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.Call;
import retrofit2.Response;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Retrofit builds the implementation at run time and applies the same rules throughout. A null
 * query, field or header argument is left out of the request. A List, Iterable or array argument
 * repeats its key once per element and sends nothing when empty. Primitive booleans and numbers
 * are always sent as text. Fixed keys written into a path stay ahead of the keys that come from
 * arguments.
 */
public interface FlipboardApi {

    //For Notification APIs
    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotification(@Query("registrationId")String registrationId);
    /**
     * Unlike registerNotification above, this one also names the user explicitly in the query, as
     * userid next to registrationId.
     */
    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotification(@Query("userid")String userId,@Query("registrationId")String registrationId);



    //For Social APIs
    @FormUrlEncoded
    @POST("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> getUnreadCount(@Field("service") String service);

    /**
     * A null revision leaves the revision key out entirely, so only the fixed type=user key is
     * sent; a value such as 12 is sent as revision=12.
     */
    @GET("v1/social/getState/{uid}?type=user")
    Observable<UserState> getUserState(@Query("revision") Integer revision);
    /**
     * The headers declare the body as deflate-compressed URL-encoded form data, but Retrofit sends
     * the RequestBody bytes as given, so the caller must compress them before passing the body.
     * userid and revision travel in the query beside the fixed type=user key.
     */
    @Headers({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @POST("v1/social/putState/{uid}?type=user")
    Observable<UserState> putUserState(@Query("userid")long userid, @Query("revision") Integer revision, @Body RequestBody body);

    /**
     * Each id in the list becomes its own serviceUserid key, so ["a","b"] with service "flipboard"
     * gives serviceUserid=a&serviceUserid=b&service=flipboard; an empty list sends no ids at all.
     */
    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> blockUsers(@Query("serviceUserid") List<String> serviceUserid,
                                            @Query("service")String serviceType);

    /**
     * Takes the same shape of arguments as blockUsers, so the same ids and service type address
     * the same users.
     */
    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblockUsers(@Query("serviceUserid") List<String> serviceUserid,
                                            @Query("service") String serviceType);

    /**
     * Only the service key is sent, and a null service type leaves the request with no query at
     * all.
     */
    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> getBlockedUsers(@Query("service") String serviceType);

    /**
     * screenName is sent under the key username, the same key unfollowUser uses. Each id in
     * serviceUserid becomes its own repeated key.
     */
    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> followUser(@Query("serviceUserid") List<String> serviceUserid,
                                            @Query("service")String service,
                                            @Query("username")String screenName);

    /**
     * Mirrors followUser key for key, so the same ids, service and username can be passed to both.
     */
    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollowUser(@Query("serviceUserid") List<String> serviceUserid,
                                              @Query("service") String service,
                                              @Query("username") String username);

    /**
     * The service key is fixed to flipboard in the path, so only the user id and the page key
     * vary; a null pageKey omits that key.
     */
    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> getFollowers(@Query("serviceUserid") String userId,
                                            @Query("pageKey") String pageKey);

    /** Users of the service that the user may want to follow, a page at a time. */
    @GET("v1/social/suggestedFollowers/{uid}")
    Observable<UserListResult> getSuggestedFollowers(@Query("serviceUserid") String userId,
                                                     @Query("pageKey") String pageKey,
                                                     @Query("service") String service);

    /** The users of the service known by any of the given e-mail addresses. */
    @FormUrlEncoded
    @POST("v1/social/findFollowersByEmail/{uid}")
    Observable<UserListResult> findFollowersByEmail(@Field("serviceUserid") String userId,
                                                    @Field("email") List<String> emails,
                                                    @Field("service") String service);

    /**
     * Every section id is sent as its own oid key, so one request covers several sections; two ids
     * x and y give oid=x&oid=y.
     */
    @GET("v1/social/activity/{uid}")
    Observable<CommentaryResult> getActivity(@Query("oid") List<String> sectionId);

    /**
     * The value goes out under the oid key, the same key getActivity and getCommentary use.
     */
    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult> getComments(@Query("oid") String commentId);

    /**
     * Sends two keys, oid from socialId and commentid from commentId, and a null in either drops
     * only that key.
     */
    @GET("v1/social/deleteComment/{uid}")
    Observable<FlapObjectResult> deleteComment(@Query("oid") String socialId, @Query("commentid") String commentId);

    /**
     * global is a primitive, so it is always sent, as global=true or global=false, next to one oid
     * key per section id.
     */
    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult> getCommentary(@Query("oid") List<String> sectionId, @Query("global") boolean global);

    /**
     * With no body or field parameter, Retrofit sends this POST with an empty body and carries the
     * id only in the query.
     */
    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult> likeItem(@Query("oid") String oid);

    /**
     * Built like likeItem: the same verb, a single oid query key and an empty body.
     */
    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult> unlike(@Query("oid") String commentId);

    /**
     * vote is sent exactly as given under the vote key, so the caller supplies the value text.
     */
    @GET("v1/social/vote/{uid}")
    Observable<FlapObjectResult> voteItem(@Query("oid") String oid, @Query("vote") String vote);

    /**
     * A null pageKey omits the key; any other value is sent as it stands, for example pageKey=abc.
     */
    @GET("v1/social/getMyThanksLists/{uid}")
    Observable<MyListResult> getMyThanksLists(@Query("pageKey") String pageKey);

    /**
     * Sent as a URL-encoded form. Each target and each link become repeated fields, and each
     * MentionLink is turned into text by Retrofit's string converter, which uses toString unless a
     * converter factory supplies one.
     */
    @FormUrlEncoded
    @POST("v1/social/compose/{uid}")
    Observable<FlapObjectResult<String>> composePost(@Field("message") String message,
                                                     @Field("service") String service,
                                                     @Field("url") String url,
                                                     @Field("sectionid") String sectionId,
                                                     @Field("target") List<String> target, @Field("link") List<MentionLink> link);

    /**
     * Text, links and parent travel in the form body, while force goes in the query string; force
     * is a primitive and is sent on every call.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> postReply(@Field("oid") String oid,
                                                                @Field("text") String text, @Field("link") List<MentionLink> link,
                                                                @Field("parent") String parent, @Query("force") boolean force);

    /**
     * The argument named parent is sent as the target field.
     */
    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> removeReply(@Field("oid") String oid,
                                                                @Field("target") String parent);


    /**
     * Returns the raw body undecoded, so the caller parses the search result itself; this variant
     * sends only the query text.
     */
    @GET("v1/social/sectionSearch/{uid}")
    Observable<ResponseBody> searchSectionsBasic(@Query("q") String query);

    /**
     * The path fixes categories=medium2, and see_more carries the page key, left out when null;
     * the body is returned raw, as in searchSectionsBasic.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> searchSectionsMedium(@Query("q") String query, @Query("see_more") String pagekey);

    /**
     * The same fixed keys as searchSectionsMedium plus nostream=true, decoded into a
     * SearchResultStream instead of being returned raw.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> searchSectionsStream(@Query("q") String query2,
                                                        @Query("see_more") String pagekey);

    /**
     * Sends the same request as searchSectionsStream called with a null page key.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> searchSections(@Query("q") String query);

    /**
     * Takes no arguments; the reply carries its payload as a String inside FlapObjectResult.
     */
    @GET("v1/social/reserveURL/{uid}")
    Observable<FlapObjectResult<String>> reserveUrl();

    /**
     * Both values go in the form body, and a null oid leaves that field out so only the url is
     * sent.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    Observable<ShortenURLResponse> shortenUrl(@Field("url") String url, @Field("oid") String oid);

    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenUrl(@Field("url") String url);

    /**
     * The root topic goes under the dotted field name event_data.rootTopic exactly as written;
     * each null argument drops its own field.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    Observable<ShortenSectionResponse> shortenSection(@Field("sectionid") String sectionid,
                                                      @Field("title") String title,
                                                      @Field("imageURL") String imageURL,
                                                      @Field("createAction") String createAction,
                                                      @Field("event_data.rootTopic") String rootTopic);

    /**
     * Shares the flagItem path with the three methods below. Here the type is fixed to reportUser
     * in the path, and the user goes in fuid.
     */
    @GET("v1/social/flagItem/{uid}?type=reportUser")
    Observable<FlipboardBaseResponse> reportUser(@Query("fuid") String fuid,
                                                 @Query("section") String sectionId);

    /**
     * Sends item id, section, url and type, and any null argument is dropped from the query.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagContent(@Query("oid") String itemId,
                                                  @Query("section") String sectionId,
                                                  @Query("url") String url,
                                                  @Query("type") String type);

    /**
     * The fullest flagItem form adds commentid and fuid to the keys of flagContent. Because null
     * values drop their keys, passing null for both sends the same request as flagContent.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItemDetailed(@Query("oid") String itemId,
                                                       @Query("section") String sectionId,
                                                       @Query("url") String url,
                                                       @Query("type") String type,
                                                       @Query("commentid") String commentId,
                                                       @Query("fuid") String fuid);

    /**
     * Sends only section and type, with no oid or url.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItemByType(@Query("section") String sectionId,
                                                     @Query("type") String type);

    /**
     * The query keys describe the report, while the body carries the wrapper serialized by the
     * configured converter. needsSignedUrl is a primitive and is always sent.
     */
    @POST("v1/social/flagAd/{uid}")
    Observable<AdReportResponse> flagAd(@Query("queryId") String queryId,
                                        @Query("section") String sectionId,
                                        @Query("type") String type,
                                        @Query("needsSignedUrl") boolean needsSignedUrl,
                                        @Body AdReportingBodyFlapWrapper adReportingBodyFlapWrapper);

    // For Magazine APIs
    @FormUrlEncoded
    @POST("v1/curator/createMagazine/{uid}")
    Observable<CreateMagazineResponse> createMagazine(@Field("title") String title,
                                                      @Field("description") String description,
                                                      @Field("magazineVisibility") String magazineVisibility);

    /** The same, made from the section and the link that the share sheet passes. */
    @FormUrlEncoded
    @POST("v1/curator/createMagazine/{uid}")
    Observable<CreateMagazineResponse> createMagazine(@Field("title") String title,
                                                      @Field("description") String description,
                                                      @Field("magazineVisibility") String magazineVisibility,
                                                      @Field("sectionid") String sectionId,
                                                      @Field("link") String link);

    /**
     * target is the only key sent, and the reply carries a loosely typed map inside
     * FlapObjectResult.
     */
    @GET("v1/curator/deleteMagazine/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> deleteMagazine(@Query("target") String target);

    /** Flips the item (by its id and url) into the magazine; with neither, subscribes to it. */
    @FormUrlEncoded
    @POST("v1/curator/addToMagazine/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> addToMagazine(@Field("target") String target,
                                                                   @Field("oid") String oid,
                                                                   @Field("url") String url);

    /**
     * Uses the same target and oid fields as addToMagazine but sends no url.
     */
    @FormUrlEncoded
    @POST("v1/curator/removeFromMagazine/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> removeFromMagazine(@Field("target") String target,
                                                                        @Field("oid") String oid);

    /**
     * Asks by owner through ownerid, while getContributorMagazines below asks through
     * contributorid; both decode to MagazineListResult.
     */
    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getMagazines(@Query("ownerid") String userid);

    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String userid);

    /**
     * The argument named source is sent as sectionid.
     */
    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> getMagazineContributors(@Query("sectionid") String source);

    /**
     * Both the magazine target and the invite token are query keys, so a null token drops its key.
     */
    @GET("v1/curator/acceptContributorInvite/{uid}")
    Observable<AcceptInviteResponse> acceptContributorInvite(@Query("target") String target,
                                                             @Query("inviteToken") String token);

    /**
     * Names the magazine to move and the anchor magazine as two form fields.
     */
    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    Observable<FlapObjectResult> moveMagazineAfterMagazine(@Field("moveId") String moveId,
                                                           @Field("anchorId") String anchorId);

    /**
     * The path lists four key entries in a fixed order, and the four value arguments are appended
     * after them in the same order: visibility, title, description, then the invite flag. For
     * example, "public", "A", "B" and true give ...&value=public&value=A&value=B&value=true after
     * the keys. A null string drops its value and leaves fewer values than keys, while the boolean
     * is always sent.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> editMagazine(@Query("target") String target,
                                                   @Query("value") String magazineVisibility,
                                                   @Query("value") String title,
                                                   @Query("value") String description,
                                                   @Query("value") boolean magazineContributorsCanInviteOthers);

    /**
     * Sends the id as ownerid, and the reply decodes to a CommunityListResult, as for joining and
     * leaving.
     */
    @GET("v1/community/member/{uid}")
    Observable<CommunityListResult> getCommunityMembers(@Query("ownerid") String userid);

    /**
     * Uses the unjoin path with the same single target key as joinCommunity below.
     */
    @GET("v1/community/unjoin/{uid}")
    Observable<CommunityListResult> leaveCommunity(@Query("target") String target);

    @GET("v1/community/join/{uid}")
    Observable<CommunityListResult> joinCommunity(@Query("target") String target);

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path
     * part of the base URL, unlike the relative paths used elsewhere.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduInfo();

    // For Login Flow
    @GET("v1/flipboard/authorizeToken/{uid}")
    Observable<FlapObjectResult> authorizeToken(@Query("token") String token);

    /**
     * The email goes in the form body rather than the URL, and the reply's payload is a String.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    /**
     * The email is sent in the query string, so it appears in the request URL.
     */
    @GET("v1/flipboard/checkEmail/{uid}")
    Observable<CheckEmailResponse> checkEmail(@Query("email") String email);

    /**
     * A POST with only a query key, so Retrofit sends an empty body; the path has no {uid}
     * segment.
     */
    @POST("v1/flipboard/requestMagicLink")
    Observable<FlapObjectResult> requestMagicLink(@Query("email")String email);

    /**
     * Uses the same path as getEduInfo, and every id repeats edu_id, so ("1","2") gives
     * /v1/users/edu?edu_id=1&edu_id=2. Calling it with no ids sends the same request as
     * getEduInfo.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduUsersById(@Query("edu_id") String... ids);

    /**
     * Form fields carry the service name, its access token and the token type; a null in any of
     * them drops that field.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/loginWithToken/{uid}")
    Observable<UserInfo> loginWithToken(@Field("service") String service,
                                        @Field("access_token") String accessToken,
                                        @Field("tokenType") String tokenType);

    /**
     * Sends the same fields as loginWithToken plus api_server_url, posted to the SSO login path.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    Observable<UserInfo> loginWithSsoToken(@Field("service") String service,
                                        @Field("access_token") String accessToken,
                                        @Field("tokenType") String tokenType,
                                        @Field("api_server_url") String apiServerUrl);


    /**
     * Every profile value goes in the form body, and dbToken goes in an SL-Token request header,
     * which is left out when null.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    Observable<UserInfo> connectAccount(@Field("email") String email,
                                        @Field("realName") String realName,
                                        @Field("password") String password,
                                        @Field("image") String image,
                                        @Field("from") String from,
                                        @Header("SL-Token") String dbToken);

    /**
     * generateUsername is a primitive and is always sent. A null name, image, description or
     * username drops only that field, so only the non-null values are posted.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateAccountProfile(@Field("realName") String realName,
                                              @Field("image") String avatarUrl,
                                              @Field("description") String userDescription,
                                              @Field("username") String userName,
                                              @Field("generateUsername") boolean generateUserName);


    /**
     * Sends the body exactly as the caller built it, with that body's own content type;
     * type=Avatar is fixed in the path.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatar(@Body RequestBody body);

    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsername(@Query("username") String username);

    /**
     * Posts to the same path as updateAccountProfile but sends only the privateProfile field.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> setPrivateProfile(@Field("privateProfile") boolean isPrivate);

    /**
     * The fixed keys states=user and refreshFlipboard=true come first, then revisions, which is a
     * primitive and is always sent.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    Observable<UserInfo> getUserInfo(@Query("revisions") int revisions);

    /**
     * Sends the same four fields as loginWithSsoToken, posted to the connect path instead of the
     * login path.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    Observable<UserInfo> connectWithSsoToken(@Field("service") String service,
                                           @Field("access_token") String accessToken,
                                           @Field("tokenType") String tokenType,
                                           @Field("api_server_url") String apiServerUrl);

    /**
     * The current and new passwords both go in the form body, which keeps them out of the URL.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/changePassword/{uid}")
    Observable<FlipboardBaseResponse> changePassword(@Field("password") String password,
                                                     @Field("newPassword") String newPassword);

    /**
     * Both values are form fields, and a null drops its field.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccount/{uid}")
    Observable<UserInfo> updateAccount(@Field("email") String email,
                                       @Field("password") String password);

    /**
     * The path ends in a literal 0 instead of {uid}. Both values travel in the query string of a
     * POST with an empty body.
     */
    @POST("v1/flipboard/loginWithMagicLink/0")
    Observable<UserInfo> loginWithMagicLink(@Query("email") String email, @Query("token") String lastSegment);

    /**
     * forgetCurrentAccount is a boxed Boolean, so null omits the field, while true or false is
     * sent as that text.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/login/{uid}")
    Observable<UserInfo> login(@Field("username") String username,
                               @Field("password") String password,
                               @Field("forgetCurrentAccount") Boolean forgetCurrentAccount);

    /**
     * Takes no arguments and sends an empty POST body; the reply is decoded into a plain Object.
     */
    @POST("v1/flipboard/logout/{uid}")
    Observable<Object> logout();

    // For Community
    @GET("v1/community/members/{uid}?filter=experts")
    Observable<ContributorsResponse> getExpertMembers(@Query("target") String target,
                                                      @Query("limit") int limit,
                                                      @Query("pageKey") String cursor);

    /**
     * Uses the same path as getExpertMembers without the fixed filter=experts key. limit is a
     * primitive and is always sent, and a null cursor leaves pageKey out.
     */
    @GET("v1/community/members/{uid}")
    Observable<ContributorsResponse> getMembers(@Query("target") String target,
                                                      @Query("limit") int limit,
                                                      @Query("pageKey") String cursor);

    // Carousel Favorites APIs
    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> getCarouselFavorites(@Query("version") int version, @Query("localTime") long localTime);

    /**
     * version goes in the query, while the section ids go in the form body as one sections field
     * per id.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addCarouselFavorites(@Query("version") int version, @Field("sections") List<String> addedSectionIds);

    /**
     * Splits its values the same way as addCarouselFavorites: version in the query, and the
     * removed ids repeated as sections fields.
     */
    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    Observable<FlapObjectResult> removeCarouselFavorites(@Query("version") int version, @Field("sections") List<String> removedSectionIds);

    /**
     * Shares its path with optOutRemoveCarouselFavorites; the two differ only in the field name,
     * addSections or removeSections. An empty Iterable posts no fields.
     */
    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optOutAddCarouselFavorites(@Field("addSections") Iterable<String> addedSectionIds);

    /**
     * Sends no version key, unlike the add and remove calls above.
     */
    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optOutRemoveCarouselFavorites(@Field("removeSections") Iterable<String> removedSectionIds);

    /**
     * Reaches the same path as addCarouselFavorites, but sends one section with its title and
     * image as sectionId, title and imageURL fields instead of a sections list.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addCarouselFavoriteSection(@Query("version") int version,
                                                                @Field("sectionId") String sectionId, @Field("title") String title,
                                                                @Field("imageURL") String imageURL);

    /**
     * Both indexes are primitive ints and are always sent in the form body, for example
     * fromIndex=3&toIndex=0.
     */
    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    Observable<FlapObjectResult> moveCarouselFavorite(@Query("version") int version,
                                                      @Field("fromIndex") int fromIndex, @Field("toIndex") int toIndex);

      /**
       * pageKey is fixed to local in the path; lat and lon are appended as the decimal text of the
       * doubles, so 40.5 gives lat=40.5.
       */
      @GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
      Observable<NearbyLocationResponse> getLocalLists(@Query("lat") double latitude, @Query("lon") double longitude);

    /**
     * Takes no arguments, and the path fixes premium=1 with no {uid} segment.
     */
    @GET("v1/static/contentGuide.json?premium=1")
    Observable<ConfigContentGuide> getContentGuideConfig();

    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getSectionContentGuide(@Query("section") String sectionId);

    /**
     * type, entity and context are strings that drop out when null, while ts and undo are
     * primitives and are always sent.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> setNegativePreference(@Query("type") String type,
                                                       @Query("entity") String entity,
                                                       @Query("context") String context,
                                                       @Query("ts") long timeStamp,
                                                       @Query("undo") boolean undo);

    /**
     * The body is returned raw, so the caller parses the feed itself.
     */
    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> getUpdatedFeed(@Query("sections") String section);

    /**
     * pageKey is marked encoded, so Retrofit inserts it into the URL as given without
     * percent-encoding it again; the caller must pass a value that is already URL-safe. limit and
     * ngl are primitives and are always sent.
     */
    @POST("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> postFeedUpdateWithLimit(@Query("sections") String feed,
                                                     @Query("limit") int limit, @Query(value = "pageKey", encoded = true) String pageKey, @Query("ngl") boolean zeroImage);

    /**
     * The tracking map adds one query key per entry after the named keys. Retrofit rejects a null
     * map, key or value with an IllegalArgumentException, so null entries must be removed before
     * the call. The body is sent as the caller built it.
     */
    @POST("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> postFeedAutoRefresh(@Query("sections") String feed,
                                                 @Query("wasAutoRefresh") boolean auto,
                                                 @Query("limit") int limit,
                                                 @Query("coverSections") String firstPageFeed,
                                                 @Query("ngl") boolean unlockedNoImages,
                                                 @QueryMap Map<String, Object> tracking,
                                                 @Body RequestBody sectionSubscriptionBody);

    /**
     * width and height are always sent, reserved is dropped when null, and the caller's body is
     * sent as it is.
     */
    @POST("v1/social/imageURL/{uid}")
    Observable<FlapObjectResult<String>> getImageUrl(@Query("width") int width,
                                                     @Query("height") int height,
                                                     @Query("reserved") String queryDict,
                                                     @Body RequestBody body);

    /**
     * Returns a Call that does nothing until it is executed or enqueued. etag and the date go out
     * as If-None-Match and If-Modified-Since, each left out when null, so an HTTP server can
     * answer 304 with no body.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> getStaticFileCall(@Path("fileName") String fileName, @Header("If-None-Match") String etag,
                                             @Header("If-Modified-Since") String lastModifiedDate, @Query("lang") String lang, @Query("locale") String locale);

    /**
     * Sends the same conditional request as getStaticFileCall, plus extra query keys from the map
     * under the same null rules as postFeedAutoRefresh. Wrapping the body in Response means a 304
     * or an error status arrives as a Response whose code and headers the caller reads, rather
     * than as an error signal.
     */
    @GET("v1/static/{fileName}")
    Observable<Response<ResponseBody>> getStaticFileResponse(@Path("fileName") String fileName,
                                                             @Header("If-None-Match") String etag,
                                                             @Header("If-Modified-Since") String lastModifiedDate,
                                                             @Query("lang") String lang,
                                                             @Query("locale") String locale,
                                                             @QueryMap Map<String, Object> parameters);

    /**
     * Sends title, root topic and each section as repeated addSection keys on a GET, so two
     * sections give addSection=a&addSection=b.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoardFromTopic(@Query("title") String title,
                                                          @Query("rootTopic") String topic,
                                                          @Query("addSection") List<String> sections);

    /**
     * Uses the same createBoard path, but as a form POST that carries a description instead of a
     * root topic.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoard(@Field("title") String title,
                                                          @Field("description") String description,
                                                          @Field("addSection") List<String> sections);

    /**
     * Each id becomes its own boardId key, so one request can name several boards.
     */
    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoards(@Query("boardId") List<String> boardIds);

    /**
     * Takes no arguments; getBoardsByIds below uses the same path.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoards();

    /**
     * ids is one string sent under a single boardIds key, so several ids must already be placed in
     * that one string, unlike the repeated keys of deleteBoards.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoardsByIds(@Query("boardIds") String ids);

    /** Adds sections to a board; version is the board's version as the client knows it. */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> addSectionsToBoard(@Query("boardId") String boardId,
                                                  @Query("addSection") List<String> sections,
                                                  @Query("version") int version);

    /** Takes sections off a board; version is the board's version as the client knows it. */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> removeSectionsFromBoard(@Query("boardId") String boardId,
                                                       @Query("removeSection") List<String> sections,
                                                       @Query("version") int version);


    /**
     * Every updateBoard method uses the same path and differs only in which keys it sends. Here
     * title and description are each dropped when null, and version is always sent as a primitive.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardNames(@Query("boardId") String boardId,
                                                      @Query("title") String title,
                                                      @Query("description") String description,
                                                      @Query("version") int version);

    /**
     * Removes sections and adds exclusions in one request, with each list repeating its key per
     * element.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemoveSection(@Query("boardId") String boardId,
                                                              @Query("removeSection") List<String> removeSection,
                                                              @Query("addExclusion") List<String> addExclusionSections,
                                                              @Query("version") int version);
    /**
     * Each magazine id repeats the addMagazines key.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardMagazines(@Query("boardId") String boardId,
                                                           @Query("addMagazines") List<String> addMagazineIds,
                                                           @Query("version") int version);

    /**
     * The one-id form of removeSectionsFromBoard, with a single removeSection key instead of one
     * per list element.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemoveSingle(@Query("boardId") String boardId,
                                                       @Query("removeSection") String sectionId,
                                                       @Query("version") int version);

    /**
     * The one-id form of addSectionsToBoard, with a single addSection key.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> addSectionToBoard(@Query("boardId") String boardId,
                                                       @Query("addSection") String mCarouselSectionId,
                                                       @Query("version") int version);

    /**
     * Each exclusion list sends nothing when empty, and ranking is dropped when null, so a call
     * can change any subset of the three.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRanking(@Query("boardId") String boardId,
                                                       @Query("addExclusion") List<String> addExclusions,
                                                       @Query("removeExclusion") List<String> removeExclusions,
                                                       @Query("ranking") String ranking,
                                                       @Query("version") int version);

    /**
     * Sends a single addExclusion key whose value is the read_later argument.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddExclusion(@Query("boardId") String boardId,
                                                       @Query("addExclusion") String read_later,
                                                       @Query("version") int version);

    /**
     * Adds and removes sections in one request; with an empty remove list it sends the same keys
     * as addSectionsToBoard.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardSections(@Query("boardId") String boardId,
                                                   @Query("addSection") List<String> addSections,
                                                   @Query("removeSection") List<String> removeSections,
                                                   @Query("version") int version);


    /**
     * A file of a section or service, with the same conditional headers as getStaticFileCall; a raw
     * Call, so the caller decides when to run it.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> downloadFile(@Path("fileName") String fileName, @Query("section") String sectionId,
                                    @Query("service") String serviceName, @Header("If-None-Match") String etag,
                                    @Header("If-Modified-Since") String lastModifiedDate);

    /**
     * The stories related to a section, as a stream of feed items that the caller parses.
     */
    @GET("v1/users/relatedStories/{uid}")
    Observable<ResponseBody> getRelatedStories(@Query("sections") String sectionId);

    /**
     * Sends only topicId, which is dropped when null.
     */
    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> getCustomizeBoard(@Query("topicId") String topicId);

    /**
     * Takes no arguments, and the path fixes injectLocal=true.
     */
    @GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    Observable<RecommendedBoards> getRecommendedBoards();

    @Multipart @PUT Observable<Response<ResponseBody>> uploadAdPackage(@Url String provider, @Header("Cookie") Set<String> sessionIds,
                                                                        @Part("screenshot.jpg") RequestBody screenShot, @Part("ad.json") RequestBody jsonBody,
                                                                        @Part("metadata.json") RequestBody metadata);

    /**
     * Takes no arguments and decodes the reply into a ListStoryboardsResponse.
     */
    @GET("v1/packages/listPackages/{uid}")
    Observable<ListStoryboardsResponse> listPackages();
}

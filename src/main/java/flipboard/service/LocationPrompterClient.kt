/*
 * Declares the ad server's GET endpoints as a Retrofit interface. Each method returns an
 * Observable that sends its request when it is subscribed to. The flint calls decode their answer
 * as a FlintObject, and the promoted items call decodes it as a FeedItemStream.
 */
package flipboard.service

import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The ad server's calls, as AdManager makes them. A null value is left out of the query; each
 * entry of a list goes as its own pair.
 */
interface LocationPrompterClient {

    /**
     * The paths have no leading slash, so they resolve under the path of the Retrofit base URL.
     */
    @GET("v3/flint/ad")
    fun getAd(@Query("value") value: String, @Query("page") page: Long,
              @Query("experiments") experiments: List<String>): Observable<FlintObject>

    /**
     * Only eventId is nullable here, so a request can name the event and leave out its id.
     */
    @GET("v3/flint/adForEvent")
    fun getAdForEvent(@Query("value") value: String, @Query("event") event: String, @Query("page") page: Long,
                      @Query("event_id") eventId: String?, @Query("experiments") experiments: List<String>): Observable<FlintObject>

    /**
     * Duration and time are always sent, while the two page indexes and the penalty are added only
     * when they are given.
     */
    @GET("v3/flint/metric")
    fun getAdMetric(@Query("metric") metric: String, @Query("duration") duration: Long, @Query("time") time: Long,
                    @Query("page_index") pageIndex: Int?, @Query("page_index2") pageIndex2: Int?, @Query("penalty") penalty: Int?,
                    @Query("experiments") experiments: List<String>): Observable<FlintObject>

    /**
     * A null slotIds and an empty list both send no slot_ids pair. refreshCache is never null, so
     * it is always sent as true or false. lat and lon are dropped when they are null.
     */
    @GET("v3/flint/sectionAds")
    fun getSectionAds(@Query("section_id") sectionId: String, @Query("salt") salt: String?,
                      @Query("slot_ids") slotIds: List<String>?, @Query("slot_count") slotCount: Int,
                      @Query("ad_override") adOverride: String?, @Query("order_override") orderOverride: String?,
                      @Query("open_target") openTarget: String?, @Query("metric_tie_breaker") metricTieBreaker: String?,
                      @Query("tracking_length") trackingLength: Long?, @Query("cards_count") cardsCount: Int?,
                      @Query("user_id") userId: String?, @Query("connection") connectionType: String?,
                      @Query("country_code") countryCode: String?, @Query("legacy_filter_ids") legacyFilterIds: Boolean?,
                      @Query("brand_safety") brandSafety: String?, @Query("experiments") experiments: List<String>,
                      @Query("refresh_cache") refreshCache: Boolean, @Query("us_privacy") privacyString: String?,
                      @Query("flint_video_type") flintVideoType: String?, @Query("tc_string") tcString: String?,
                      @Query("layout_spec") layoutSpec: String?, @Query("lat") lat: Double?, @Query("lon") lon: Double?,
                      @Query("targeting") targeting: String?): Observable<FlintObject>

    /**
     * The CharSequence values are sent as their string form. gateway is never null, so it is
     * always sent.
     */
    @GET("v1/promoted/items")
    fun getAdPromotedItems(@Query("id") id: CharSequence, @Query("item_id") itemId: CharSequence?,
                           @Query("filter") filter: CharSequence?, @Query("lang") lang: CharSequence?,
                           @Query("gateway") gateway: Int): Observable<FeedItemStream>
}

package flipboard.model

import base.Subscription

/**
 * What a report of a bad ad tells the server about the ad.
 */
class AdReportingBody(
    val title: String? = null,
    val description: String? = null,
    val advertiser_name: String? = null,
    val mediation_adapter_class_name: String? = null,
    val image_url: String? = null,
    val click_value: String? = null,
    val impression_value: String? = null,
    val flint_ad_id: String? = null,
    val order_id: String? = null,
    val slot_id: String? = null
) : Subscription() {
    /** The body as the report request sends it. */
    fun getWrapper(): AdReportingBodyFlapWrapper = AdReportingBodyFlapWrapper(this)
}

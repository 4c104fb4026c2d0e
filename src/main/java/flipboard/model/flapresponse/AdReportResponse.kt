/*
 * Data class with a success flag, code, time and an optional presigned URL.
 */
package flipboard.model.flapresponse

import base.Subscription

data class AdReportResponse(
    val success: Boolean,
    val code: Int,
    val time: Int,
    val presignedUrl: String?
) : Subscription()

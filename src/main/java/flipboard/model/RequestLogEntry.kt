package flipboard.model

import base.Subscription
import flipboard.service.FlintOverrideSettings

/**
 * One network request as the debug request log keeps it.
 */
class RequestLogEntry : Subscription() {
    var url: String = ""
    var startTimeUTC: Long = 0
    var httpMethod: String? = null
    var flJobId: String? = null
    var statusCode: Int = 0
    var responseSizeBytes: Long = 0
    var response: Any? = null
    var finished: Boolean = false

    val isFlipboardApiRequest: Boolean get() = isFlipboardApiRequest(url)

    companion object {
        private const val API_PATH = "/v1/"

        /** The app's own API: its paths carry the API version. */
        @JvmStatic
        fun isFlipboardApiRequest(url: String): Boolean = url.contains(API_PATH)

        /** A request to the ad server. */
        @JvmStatic
        fun isAdApiRequest(url: String): Boolean = url.startsWith(FlintOverrideSettings.resolveBaseUrl())
    }
}

package flipboard.service

import flipboard.model.RequestLogEntry
import java.io.IOException
import vo.d0_2
import vo.w_2

/**
 * Records the URL of every Flipboard API request in the crash info.
 */
class ApiRequestTrackingInterceptor(private val manager: FlipboardManager) : w_2 {

    /**
     * Only URLs that RequestLogEntry classes as API requests are tracked; every request is passed
     * on unchanged.
     */
    @Throws(IOException::class)
    override fun a(chain: w_2.a_2): d0_2 {

        val request = chain.i()

        // The full URL string, including any query, is what gets recorded in the crash info.
        val url = request.k().toString()
        if (RequestLogEntry.isFlipboardApiRequest(url)) {
            manager.crashInfo.trackNetworkUrl(url)
        }

        return chain.a(request)
    }
}

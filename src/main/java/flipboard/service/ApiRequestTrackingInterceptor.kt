package flipboard.service

import flipboard.model.RequestLogEntry
import java.io.IOException
import okhttp3.Response
import okhttp3.Interceptor

/**
 * Records the URL of every Flipboard API request in the crash info.
 */
class ApiRequestTrackingInterceptor(private val manager: FlipboardManager) : Interceptor {

    /**
     * Only URLs that RequestLogEntry classes as API requests are tracked; every request is passed
     * on unchanged.
     */
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request()

        // The full URL string, including any query, is what gets recorded in the crash info.
        val url = request.url.toString()
        if (RequestLogEntry.isFlipboardApiRequest(url)) {
            manager.crashInfo.trackNetworkUrl(url)
        }

        return chain.proceed(request)
    }
}

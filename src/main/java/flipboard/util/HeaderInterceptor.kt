package flipboard.util

import app.common.ViewUtils
import flipboard.service.FlipboardManager
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the app's User-Agent with each request, when the device has a default one to extend.
 */
class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val defaultUserAgent = ViewUtils.userAgentPair(FlipboardManager.requireInstance().appContext).first
            ?: return chain.proceed(chain.request())
        val request = chain.request().newBuilder()
            .header("User-Agent", BitmapUtil.formatFlipboardAndroidUserAgent(defaultUserAgent))
            .build()
        return chain.proceed(request)
    }
}

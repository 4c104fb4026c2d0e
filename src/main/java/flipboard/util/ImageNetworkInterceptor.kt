package flipboard.util

import flipboard.service.FlipboardManager
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * For image downloads: while the device is offline, images are answered from the disk cache only,
 * so a cached image still shows and a missing one fails at once instead of waiting on the network.
 */
class ImageNetworkInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (FlipboardManager.instance.networkMonitor.isOnline()) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build())
    }
}

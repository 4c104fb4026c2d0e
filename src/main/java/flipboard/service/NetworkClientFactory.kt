/*
 * Builds a NetworkClient from the global preferences, the app context and the configured ping
 * interval, sending its log messages to a logger named network. The client gets the API-tracking
 * and request-logger interceptors as one list and the optional extra interceptor as a second list,
 * which is empty when none was given.
 */
package flipboard.service

import android.util.Log
import flipboard.io.NetworkClient
import flipboard.io.RequestLogger
import flipboard.util.FlipLog
import okhttp3.Interceptor

internal class NetworkClientFactory(private val interceptor: Interceptor?, private val manager: FlipboardManager) : () -> NetworkClient {

    override fun invoke(): NetworkClient {
        val log = FlipLog.registry.createWithDefaults("network")
        return NetworkClient(GlobalPrefs.getGlobalSharedPrefs(), { msg ->
            if (log.loggingEnabled) {
                Log.d(if (log === FlipLog.mainLogger) FlipLog.registry.defaultTag else FlipLog.registry.defaultTag + ": " + log.name, msg)
            }
        }, DisableNetworkingWhenPausedProvider, listOf<Interceptor>(ApiRequestTrackingInterceptor(manager), RequestLogger.instance.interceptor), listOfNotNull<Interceptor>(interceptor), manager.appContext, ConfigManager.config.pingIntervalSeconds)
    }
}

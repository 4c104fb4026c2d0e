package flipboard.service

import android.util.Log
import flipboard.io.NetworkClient
import flipboard.io.RequestLogger
import flipboard.util.FlipLog
import vo.w_2

internal class NetworkClientFactory(private val interceptor: w_2, private val manager: FlipboardManager) : () -> NetworkClient {

    override fun invoke(): NetworkClient {
        val log = FlipLog.registry.createWithDefaults("network")
        return NetworkClient(GlobalPrefs.getGlobalSharedPrefs(), { msg ->
            if (log.loggingEnabled) {
                Log.d(if (log === FlipLog.mainLogger) FlipLog.registry.defaultTag else FlipLog.registry.defaultTag + ": " + log.name, msg)
            }
        }, DisableNetworkingWhenPausedProvider, listOf<w_2>(ApiRequestTrackingInterceptor(manager), RequestLogger.instance.interceptor), listOf<w_2>(interceptor), manager.appContext, ConfigManager.config.pingIntervalSeconds)
    }
}

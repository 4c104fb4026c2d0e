package onboarding

import flipboard.json.JsonUtils
import flipboard.model.ConfigFirstLaunch
import flipboard.service.FlipboardManager

/**
 * What the app was launched with: the source ("from") of the deep link that opened it and the
 * section, url and referring url it named. The first-launch exit event reports them once.
 */
object LaunchState {
    var launchSource: String? = null
    var sectionId: String? = null
    var url: String? = null
    var referUrl: String? = null

    /** The first-launch setup the server sends (firstlaunch.json), or null while none is stored. */
    @JvmStatic
    fun config(): ConfigFirstLaunch? =
        FlipboardManager.instance.getRemoteCache("firstlaunch.json").readBytes()?.let { JsonUtils.fromBytes(it, ConfigFirstLaunch::class.java) }
}

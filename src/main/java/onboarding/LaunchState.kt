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
    fun config(): ConfigFirstLaunch? {
        val file = FlipboardManager.instance.getRemoteCache("firstlaunch.json")
        // On a fresh install the first read starts the fetch: wait for it rather than end first launch.
        if (file.readBytes() == null) file.waitForLoad(5000)
        return file.readBytes()?.let { JsonUtils.fromBytes(it, ConfigFirstLaunch::class.java) }
    }
}

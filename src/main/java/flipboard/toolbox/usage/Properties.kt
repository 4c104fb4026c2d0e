/*
 * Snapshots the context shared by every usage event: most values come from the abstract getters of
 * the given UsageManager, the OS release and model come from Build, and the time comes from the
 * wall clock. The constructor fills every field through init, and calling init again on the same
 * object overwrites all of them with current values.
 */
package flipboard.toolbox.usage

import android.os.Build

/**
 * What every usage event tells about the app, the device and the user, read from the usage manager
 * when the event is made.
 */
class Properties(manager: UsageManager) {
    var udid: String? = null
    var userid: Long = 0
    var ver: String? = null
    var session_id: String? = null
    var product_type: UsageEvent.ProductType? = null
    var network: Any? = null
    var carrier: String? = null
    var app_mode: Any? = null
    var activated_version: Any? = null
    var experiments: Any? = null
    var content_guide_edition: String? = null
    var variant: String? = null
    var from_briefing: Boolean? = null
    var referring_campaign: String? = null
    var dark_mode: Boolean = false
    var os_version: String? = null
    var device_model: String? = null
    /**
     * Wall-clock milliseconds of the last init call, not of when the event is later sent.
     */
    var time: Long = 0

    init {
        init(manager)
    }

    fun init(manager: UsageManager) {
        udid = manager.getUdid()
        userid = manager.getUserId()
        ver = manager.getVersion()
        session_id = manager.getSessionId()
        product_type = manager.getProductType()
        network = manager.getNetwork()
        carrier = manager.getNetworkOperatorName()
        app_mode = manager.getAppMode()
        activated_version = manager.getActivatedVersion()
        experiments = manager.getRunningExperiments()
        content_guide_edition = manager.getContentGuideEdition()
        variant = manager.getVariant()
        from_briefing = manager.getFromBriefing()
        referring_campaign = manager.getReferringCampaign()
        dark_mode = manager.isInDarkTheme()
        // Read from the platform rather than from the manager, so subclasses cannot change these
        // two.
        os_version = Build.VERSION.RELEASE
        device_model = Build.MODEL
        time = System.currentTimeMillis()
    }
}

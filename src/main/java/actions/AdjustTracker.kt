/*
 * Connects the Adjust attribution SDK to the app and keeps its attribution data in global shared
 * preferences. initialize builds a production config and starts the SDK. The config's deeplink
 * callback runs handleDeeplink, and its attribution callback stores the tracker token, campaign
 * and ad group. initialize then adds the user's uid as a session parameter and registers lifecycle
 * callbacks. handleDeeplink tags the link with the tracker token, submits a usage event and copies
 * the link's query parameters into LaunchState.
 */
package actions

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import app.common.stringPreference
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import onboarding.LaunchState
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.toolbox.usage.UsageEvent

object AdjustTracker {
    /**
     * Token, campaign and ad group are delegates over global shared preferences, so they persist
     * across launches and are overwritten on each attribution change.
     */
    private val tokenProperty = GlobalPrefs.getGlobalSharedPrefs().stringPreference("adjust_token")
    var token: String? by tokenProperty
    val trackerToken get() = token
    private val adCampaignProperty = GlobalPrefs.getGlobalSharedPrefs().stringPreference("adjust_ad_campaign")
    var adCampaign: String? by adCampaignProperty
    private val adGroupProperty = GlobalPrefs.getGlobalSharedPrefs().stringPreference("adjust_ad_group")
    var adGroup: String? by adGroupProperty

    @JvmStatic
    fun initialize(application: Application, appToken: String) {
        val environment = AdjustConfig.ENVIRONMENT_PRODUCTION
        val config = AdjustConfig(application, appToken, environment)
        config.setOnDeeplinkResponseListener {
            handleDeeplink(false, it)
        }
        config.setOnAttributionChangedListener { attribution -> onAttributionChanged(attribution) }

        Adjust.onCreate(config)

        val uid = FlipboardManager.instance.user.uid
        setUid(uid)

        application.registerActivityLifecycleCallbacks(AdjustActivityCallbacks())
    }

    private fun handleDeeplink(isUrlLaunch: Boolean, deeplink: Uri): Boolean {
        var deeplink = deeplink

        // The stored token comes first. If none is stored, the SDK's current attribution is read
        // and its token cached, so later deeplinks skip that lookup. If neither source has a
        // token, the link is used unchanged.
        if (token != null) {
            deeplink = deeplink.buildUpon().appendQueryParameter("adjust_t", token).build()
        } else {
            val trackerToken = Adjust.getAttribution().trackerToken
            if (trackerToken != null) {
                token = trackerToken
                deeplink = deeplink.buildUpon().appendQueryParameter("adjust_t", token).build()
            }
        }

        val queryNav: String?
        val queryChannel: String?
        val queryReferUrl: String?
        val isNewUser: Boolean
        val state: Int = getOnboardingState()
        // Any onboarding state other than 3 is reported as a new user.
        isNewUser = state != 3
        val navFrom = deeplink.getQueryParameter("from")
        queryNav = navFrom
        queryChannel = deeplink.getQueryParameter("section_id")
        queryReferUrl = deeplink.getQueryParameter("refer_url")
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.adjust_deep_link)
            .set(UsageEvent.CommonEventData.url, deeplink.toString())
            .set(UsageEvent.CommonEventData.method, if (isNewUser) UsageEvent.MethodEventData.new_user else UsageEvent.MethodEventData.existing_user)
        // Each optional parameter is set on the event only when the link carries it.
        if (queryNav != null) {
            usageEvent.set(UsageEvent.CommonEventData.nav_from, queryNav)
        }
        if (queryChannel != null) {
            usageEvent.set(UsageEvent.CommonEventData.section_id, queryChannel)
        }
        if (queryReferUrl != null) {
            usageEvent.set(UsageEvent.CommonEventData.refer_url, queryReferUrl)
        }
        usageEvent.submit()
        val tracker = LaunchState
        tracker.launchSource = queryNav
        // Example: from=home with no section_id gives flipboard/coverstories. Any other from
        // value, or a present section_id, keeps queryChannel, which may be null.
        tracker.sectionId = if (queryChannel != null || queryNav != "home") queryChannel else "flipboard/coverstories"
        tracker.url = deeplink.toString()
        tracker.referUrl = queryReferUrl

        // Store the promotion id from the deep link
        val promotionId = deeplink.getQueryParameter("promotion_id")
        // Saved only when from=promotion and promotion_id are both present; otherwise any earlier
        // stored value stays.
        if (queryNav == "promotion" && promotionId != null) {
            GlobalPrefs.getGlobalNoBackupSharedPrefs().edit().putString("install_promotion_id", promotionId).apply()
        }
        // The result is only the flag passed in, so the deeplink listener set in initialize always
        // returns false.
        return isUrlLaunch
    }

    /**
     * Every attribution change replaces all three stored values with the new attribution's fields.
     */
    private fun onAttributionChanged(attribution: AdjustAttribution) {
        token = attribution.trackerToken
        adCampaign = attribution.campaign
        adGroup = attribution.adgroup
    }

    fun setUniqueId(udid: String) {
        Adjust.addSessionCallbackParameter("unique_id", udid)
    }

    /**
     * Adds the uid as a key/value on Adjust session callbacks; initialize calls this once at
     * startup.
     */
    fun setUid(uid: String) {
        Adjust.addSessionCallbackParameter("uid", uid)
    }

    /**
     * Forwards only resume and pause to Adjust so the SDK sees sessions; the other lifecycle
     * events do nothing.
     */
    private class AdjustActivityCallbacks : Application.ActivityLifecycleCallbacks {

        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }
    }
}

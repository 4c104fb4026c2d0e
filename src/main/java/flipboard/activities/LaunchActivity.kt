package flipboard.activities

import actions.UserCommsPresenter
import actions.UrlOpener.hasResultUrl
import actions.UrlOpener.openLengthenedUrl
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import app.usage.AdTracker
import flipboard.app.CoreInitializer
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.json.JsonUtils
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import flipboard.util.FlipboardNavigator

/**
 * Entry point of the app that routes the user to the first launch flow or to the home screen.
 */
class LaunchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Core services must be ready before FlipboardManager.instance is used below.
        CoreInitializer.initialize(this)
        val intent = intent
        val fromCustomShortcut = intent.getBooleanExtra("from_custom_shortcut", false)
        // The app's own link that a VIEW brings (a push notification's tap, another app) opens over the screen routed to.
        val link = intent.data?.takeIf { intent.action == Intent.ACTION_VIEW }

        // If we are not the first activity in this task, do not take any more action
        if (!isTaskRoot && !fromCustomShortcut) {
            link?.let { FlipboardUrlHandler.handleUrl(this, it, UsageEvent.NAV_FROM_OTHER_APP, intent) }
            finish()
            return
        }

        if (fromCustomShortcut) {
            FlipboardManager.instance.setNavFrom("app_icon")
        }

        // Tablets follow the user's rotation setting, phones stay in portrait
        requestedOrientation = if (FlipboardManager.instance.shouldUseTablet()) {
            ActivityInfo.SCREEN_ORIENTATION_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Let DeepLinkAppUtils know that the app was opened from a widget
        if (getIntent().getStringExtra("launch_from") == "widget") {
            // Widget launches also go to the deep link handler, then routing carries on as normal.
            AdTracker.trackLaunchDeepLink(getIntent(), null, null, null)
        }
        if (FlipboardManager.instance.isFirstLaunch()) {
            // On first launch, handle a saved Play Store flipit referral if there is one
            val lengthenedURlResponseJson = FlipboardManager.instance.prefs.getString("key_playstore_flipit_redirect", null)
            var lengthenURLResponse: LengthenURLResponse? = null
            if (!lengthenedURlResponseJson.isNullOrBlank()) {
                if (FlipLog.mainLogger.isEnabled()) {
                    Log.i(FlipLog.registry.logTag(), "LaunchActivity has a playstore referral")
                }
                // Runs only for a non-blank stored value; otherwise the response stays null and
                // the onboarding branch runs.
                lengthenURLResponse = JsonUtils.fromJson(lengthenedURlResponseJson, LengthenURLResponse::class.java)
            }
            if (hasResultUrl(lengthenURLResponse)) {
                if (FlipLog.mainLogger.isEnabled()) {
                    Log.i(FlipLog.registry.logTag(), "LaunchActivity handling flipit referral")
                }
                // The !! relies on hasResultUrl() being true only for a non-null response.
                openLengthenedUrl(this, lengthenURLResponse!!.result, "firstlaunch", null)
                val prefs = FlipboardManager.instance.prefs
                val editor = prefs.edit()
                // The referral is removed once handled so it is not opened again on a later
                // launch.
                editor.remove("key_playstore_flipit_redirect")
                editor.apply()
            } else {
                if (FlipLog.mainLogger.isEnabled()) {
                    Log.i(FlipLog.registry.logTag(), "LaunchActivity - either no or not a valid lengthenURLResponse")
                }
                // Otherwise send the user through the first launch flow
                val onboarding = FlipboardNavigator.getFirstLaunchIntent(this)
                // Tells the onboarding flow to subscribe to the Play Store referral.
                onboarding.putExtra("subscribe_to_play_store_referral", true)
                startActivity(onboarding)
            }
        } else {
            startActivity(createIntent(this, "startup"))
            // Zero animations, so the jump from this activity to home is not animated.
            overridePendingTransition(0, 0)
        }
        link?.let { FlipboardUrlHandler.handleUrl(this, it, UsageEvent.NAV_FROM_OTHER_APP, intent) }

        UserCommsPresenter.loadCachedItems(this)
        UserCommsPresenter.fetchUserComms()

        // This activity only routes and always finishes after starting the next screen.
        finish()
    }

    companion object {
        @JvmStatic
        fun createStartIntent(context: Context, navFrom: String) = createIntent(context, navFrom)

        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent {
            // The carousel home mode gets HomeCarouselActivity; every other mode opens
            // TabletTocActivity.
            return if (FlipboardManager.instance.homeMode == FlipboardManager.HomeMode.HOME_CAROUSEL) {
                HomeCarouselActivity.buildIntent(context, navFrom)
            } else TabletTocActivity.createIntent(context)
        }
    }
}

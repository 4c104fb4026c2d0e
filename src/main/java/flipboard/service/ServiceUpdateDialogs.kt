/*
 * Builds and shows the app's account, update and rating prompts: limited-access alerts for
 * subscription services, email confirmation, public-profile and privacy-change dialogs, forced or
 * optional update prompts, relogin prompts and the rate-me gate. Each entry point reads state from
 * FlipboardManager's user and ConfigManager.config, picks string resources by service or reason,
 * and shows a dialog through DialogBuilder, AlertBuilder or ActionDialog. Network work (email
 * update, privacy change) runs on the IO scheduler, and its results come back on the main thread
 * before any dialog or user state is touched. Two pieces of shared state depend on order: the
 * relogin pending flag on FlipboardManager, and the rate_time preference, which both the update
 * check and the rate check read and write.
 */
package flipboard.service

import actions.AppNavigator
import actions.UserEngagement
import actions.setTitleFromRes
import alerts.AlertBuilder
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.fragment.app.DialogFragment
import app.common.StringUtils
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import dialogs.DialogBuilder
import dialogs.DialogCallback
import dialogs.DialogResultCallback
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.gui.ActionDialog
import flipboard.model.FlapObjectResult
import flipboard.model.UserInfo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.BitmapUtil
import flipboard.util.FlipLog
import java.io.IOException
import observers.ObserverAdapter
import app.resources.R.string as StringRes

object ServiceUpdateDialogs {

    /**
     * Parses the running app version with the same parser used for the config's minimum and latest
     * versions, so the three values compare as plain Longs.
     */
    private fun getCurrentVersionCode(): Long {
        val manager = FlipboardManager.instance
        return manager.parseVersion(manager.appVersion)
    }

    /**
     * True only when the config names a minimum version and it parses above the current code; a
     * missing minimum never forces an update. For example, a minimum parsing to 500 against a
     * current code of 480 gives true.
     */
    private fun isBelowMinimumVersion(currentCode: Long): Boolean {
        val minimumVersion = ConfigManager.config.appMinimumVersion
        if (minimumVersion != null) {
            val manager = FlipboardManager.instance
            if (manager.parseVersion(minimumVersion) > currentCode) {
                return true
            }
        }
        return false
    }

    /**
     * Same comparison as isBelowMinimumVersion, but against the latest published version, so it
     * decides whether an optional update exists.
     */
    private fun isLatestVersionNewer(currentCode: Long): Boolean {
        val latestVersion = ConfigManager.config.appLatestVersion
        if (latestVersion != null) {
            val manager = FlipboardManager.instance
            if (manager.parseVersion(latestVersion) > currentCode) {
                return true
            }
        }
        return false
    }

    /**
     * Shows the limited-access info dialog for a subscription service and returns whether it was
     * shown. The title and button ids start at 0 and stay 0 unless the service is a
     * server-provided subscription service and one of the account cases matches. Any id still 0,
     * or an activity that is not resumed, returns false without showing anything.
     */
    @JvmStatic
    fun tryShowLimitedAccessAlert(activity: FlipboardActivity, service: String, overrideShown: Boolean, response: DialogResultCallback): Boolean {
        var titleId = 0
        var closeButtonTitleId = 0

        BitmapUtil.trace("FlipboardManager:tryShowLimitedAccessAlertForService")
        val configService = FlipboardManager.instance.getConfigService(service)
        // With no account or a logged-out account, the title and positive ids are used. A
        // logged-in account gets the detail and button ids only if it is unsubscribed or
        // overrideShown is set. A logged-in subscriber without the override leaves both ids at 0,
        // so the method returns false.
        if (configService != null && configService.fromServer && configService.isSubscriptionService) {
            val account = FlipboardManager.instance.user.findAccount(service)
            if (account == null) {
                titleId = getLimitedAccessTitleId(service)
                closeButtonTitleId = getLimitedAccessPositiveId(service)
            } else if (!account.isLoggedIn) {
                titleId = getLimitedAccessTitleId(service)
                closeButtonTitleId = getLimitedAccessPositiveId(service)
            } else if (!account.isSubscribed() || overrideShown) {
                titleId = getLimitedAccessDetailId(service, overrideShown)
                closeButtonTitleId = getLimitedAccessButtonId(service)
            }
        }
        // The ids can be 0 because only two service keys map to nonzero resources; the dialog is
        // also skipped when the activity is not resumed.
        if (titleId <= 0 || closeButtonTitleId <= 0 || !activity.isResumed) {
            return false
        }
        val dialog = activity.createInfoDialog(titleId, closeButtonTitleId)
        // The caller's callback receives the dialog's button results; the fragment is shown under
        // the tag limited_access.
        dialog.setCallback(response)
        dialog.show(activity.supportFragmentManager, "limited_access")
        return true
    }

    /**
     * Maps one of two service keys to a string resource. Any other key, including null, yields 0,
     * which tryShowLimitedAccessAlert treats as do not show.
     */
    private fun getLimitedAccessTitleId(serviceName: String?): Int {
        return if ("nytimes" == serviceName) {
            StringRes.dc
        } else if ("ft" == serviceName) {
            StringRes.ad
        } else {
            0
        }
    }

    /**
     * Button text for the logged-in, unsubscribed case; other services get the same 0 fallback.
     */
    private fun getLimitedAccessButtonId(serviceName: String?): Int {
        return if ("nytimes" == serviceName) {
            StringRes.P7
        } else if ("ft" == serviceName) {
            StringRes.L4
        } else {
            0
        }
    }

    /**
     * Button text for the missing or logged-out account case. For one of the two services it
     * shares its resource with getLimitedAccessButtonId; for the other it differs.
     */
    private fun getLimitedAccessPositiveId(serviceName: String?): Int {
        return if ("nytimes" == serviceName) {
            StringRes.P7
        } else if ("ft" == serviceName) {
            StringRes.K4
        } else {
            0
        }
    }

    /**
     * For one service the detail text switches on shownOnShareClick, which
     * tryShowLimitedAccessAlert passes from overrideShown; the other service uses the same
     * resource either way.
     */
    private fun getLimitedAccessDetailId(serviceName: String?, shownOnShareClick: Boolean): Int {
        return if ("nytimes" == serviceName) {
            StringRes.ad
        } else if ("ft" == serviceName) {
            if (shownOnShareClick) StringRes.ad else StringRes.M4
        } else {
            0
        }
    }

    /**
     * Takes one of two paths keyed on emailAddress. With no address, the user is asked to add one
     * and the positive button opens the detail page. With an address, the user is asked to confirm
     * it and the primary action sends updateEmail. forReason selects the message: comment and flip
     * have their own resources, and any other value falls back to the default. Both paths submit a
     * display usage event after showing the dialog.
     */
    fun showEmailConfirmation(activity: FlipboardActivity, sectionId: String?, sectionTitle: String?, emailAddress: String?, forReason: String, navFrom: String) {
        if (emailAddress.isNullOrEmpty()) {
            val builder = DialogBuilder()
            var messageRes = StringRes.J9
            if (forReason == "comment") {
                messageRes = StringRes.H9
            } else if (forReason == "flip") {
                messageRes = StringRes.I9
            }
            builder.setMessageRes(messageRes)
            builder.setPositiveRes(StringRes.Aa)
            builder.setNegativeRes(StringRes.E7)
            builder.setCallback(object : DialogCallback() {
                override fun onPositive(dialog: DialogFragment) {
                    AppNavigator.openPage(activity, "detail")
                    dialog.dismiss()
                }

                override fun onNegative(dialog: DialogFragment) {
                    dialog.dismiss()
                }
            })
            builder.show(activity, "require_email")

            UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general).apply {
                set(UsageEvent.CommonEventData.type, "require_email")
                set(UsageEvent.CommonEventData.section_id, sectionId)
                set(UsageEvent.CommonEventData.nav_from, navFrom)
                submit()
            }
        } else {
            var messageRes = StringRes.z1
            if (forReason == "comment") {
                messageRes = StringRes.x1
            } else if (forReason == "flip") {
                messageRes = StringRes.y1
            }

            val title = activity.getString(StringRes.w1)
            // The message resource takes two format arguments, filled in order with the email
            // address and the section title.
            val description = activity.getString(messageRes, emailAddress, sectionTitle)
            val dialog = ActionDialog.create(activity, title, description)
            dialog.setPrimaryActionRes(StringRes.hd) {
                val ftObservable = FlipboardManager.instance.flapClient.client.updateEmail(emailAddress)
                // The request runs on the IO scheduler and both outcomes are delivered on the main
                // thread, where the success or failure dialog is shown. ObserverAdapter subscribes
                // so the chain runs, while the doOn steps handle the outcomes.
                ftObservable.subscribeOnIo().observeOnMainThread().doOnNext { showConfirmSuccessDialog(activity, emailAddress, it) }.doOnError { showConfirmFailureDialog(activity, it) }.subscribe(ObserverAdapter())

                // The click event is submitted right after the request starts, not when it
                // completes, so it records the tap whatever the result.
                UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
                    set(UsageEvent.CommonEventData.method, "tap_send")
                    set(UsageEvent.CommonEventData.type, "confirm_email")
                    set(UsageEvent.CommonEventData.section_id, sectionId)
                    set(UsageEvent.CommonEventData.nav_from, navFrom)
                    submit()
                }
            }
            // The secondary action only records the decline; no request is sent.
            dialog.setSecondaryActionRes(StringRes.E7) {
                UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
                    set(UsageEvent.CommonEventData.method, "tap_not_now")
                    set(UsageEvent.CommonEventData.type, "confirm_email")
                    set(UsageEvent.CommonEventData.section_id, sectionId)
                    set(UsageEvent.CommonEventData.nav_from, navFrom)
                    submit()
                }
            }
            dialog.show()

            UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general).apply {
                set(UsageEvent.CommonEventData.type, "confirm_email")
                set(UsageEvent.CommonEventData.section_id, sectionId)
                set(UsageEvent.CommonEventData.nav_from, navFrom)
                submit()
            }
        }
    }

    /**
     * Shown after updateEmail emits, with the address in the message. An enter event is logged on
     * display; an exit event is logged with open_mail for the positive button or with not_now on
     * dismissal.
     */
    private fun showConfirmSuccessDialog(activity: FlipboardActivity, emailAddress: String?, result: FlapObjectResult<*>) {
        val builder = DialogBuilder()
        builder.setTitleRes(StringRes.v1)
        builder.setMessage(activity.getString(StringRes.u1, emailAddress))
        builder.setPositiveRes(StringRes.fd)
        builder.setNegativeRes(StringRes.E7)
        builder.setCallback(object : DialogCallback() {
            override fun onPositive(dialog: DialogFragment) {
                UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert).apply {
                    set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                    set(UsageEvent.CommonEventData.method, "open_mail")
                    submit()
                }
                // makeMainSelectorActivity with the email app category lets the system open
                // whichever email app is installed rather than a fixed package.
                val emailAppIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
                builder.startActivity(emailAppIntent)
            }

            override fun onDismiss(dialog: DialogFragment) {
                UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert).apply {
                    set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                    set(UsageEvent.CommonEventData.method, "not_now")
                    submit()
                }
            }
        })
        builder.show(activity, "confirm_success_dialog")

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert).apply {
            set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
            submit()
        }
    }

    /**
     * A failure shows a short message on the activity's share panel instead of a dialog.
     */
    private fun showConfirmFailureDialog(activity: FlipboardActivity, e: Throwable) {
        activity.sharePanel.show(activity.getString(StringRes.Mb))
    }

    /**
     * Asks the user to make their profile public, picking the title by forReason as
     * showEmailConfirmation does. The positive button opens UpdateAccountActivity, and both
     * buttons dismiss the dialog.
     */
    fun showMakeProfilePublicDialog(activity: FlipboardActivity, forReason: String) {
        val builder = DialogBuilder()

        var titleRes = StringRes.P8
        if (forReason == "comment") {
            titleRes = StringRes.N8
        } else if (forReason == "flip") {
            titleRes = StringRes.O8
        }
        builder.setTitleRes(titleRes)
        builder.setMessageRes(StringRes.M8)
        builder.setPositiveRes(StringRes.L8)
        builder.setNegativeRes(StringRes.E7)
        builder.setCallback(object : DialogCallback() {
            override fun onPositive(dialog: DialogFragment) {
                val i = Intent(builder.context, UpdateAccountActivity::class.java)
                builder.startActivity(i)
                dialog.dismiss()
            }

            override fun onNegative(dialog: DialogFragment) {
                dialog.dismiss()
            }
        })
        builder.show(activity, "make_profile_public")
    }

    /**
     * The usage event is created up front with success 0 and shared by the callbacks. When the
     * current version is below the configured minimum, the dialog has no negative button, the
     * event is marked forced, and dismissing the dialog finishes the activity. Otherwise the user
     * may decline.
     */
    fun showUpdateAppDialog(activity: Activity) {
        val builder = DialogBuilder()
        val currentCode = getCurrentVersionCode()

        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert).apply {
            set(UsageEvent.CommonEventData.type, "update_app")
            set(UsageEvent.CommonEventData.success, 0)
        }
        builder.setCallback(object : DialogCallback() {
            override fun onPositive(dialog: DialogFragment) {
                super.onPositive(dialog)

                val url = ConfigManager.config.appDownloadURL
                // When FlipboardManager.isBarnes is true, a store-specific intent with a fixed
                // product extra is sent instead of opening the URL, but only if a download URL is
                // configured. With no URL the button opens nothing, yet it still records success
                // 1.
                if (url != null && FlipboardManager.isBarnes) {
                    val intent = Intent()
                    intent.action = "com.bn.sdk.shop.details"
                    intent.putExtra("product_details_ean", "2940043906816")
                    activity.startActivity(intent)
                } else if (url != null) {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
                event.set(UsageEvent.CommonEventData.success, 1)
                event.submit()
            }

            override fun onDismiss(dialog: DialogFragment) {
                super.onDismiss(dialog)

                // The minimum check runs again on dismiss against the code captured when the
                // dialog was built, so an app that is still too old is closed.
                if (isBelowMinimumVersion(currentCode)) {
                    activity.finish()
                }
            }

            override fun onCancel(dialog: DialogFragment) {
                super.onCancel(dialog)
                // The usage event is submitted here on cancel, with success 0, and by the positive
                // button with success 1.
                event.submit()
            }
        })

        builder.setPositiveRes(StringRes.Vc)

        if (isBelowMinimumVersion(currentCode)) {
            event.set(UsageEvent.CommonEventData.display_style, "forced")
        } else {
            builder.setNegativeRes(StringRes.N0)
        }

        builder.setMessageRes(StringRes.X0)
        // Callers must pass a FlipboardActivity, because the dialog is shown through its support
        // fragment manager.
        builder.show((activity as FlipboardActivity).supportFragmentManager, "upgrade")
    }

    /**
     * Prompts the user to log in again to serviceName. FlipboardManager's reload-pending flag
     * keeps to one relogin dialog at a time. It is cleared when the login activity returns, when
     * the user declines, or when the dialog is dismissed.
     */
    fun promptRelogin(serviceName: String?, sectionId: String?, alertText: String?, keepActivityOpen: Boolean) {
        val fm = FlipboardManager.instance

        val log = fm.log
        if (log.isEnabled) {
            // For the main log the tag is the default tag alone; for any other log it is the
            // default tag plus the log's name. The success and failure logs below use the same
            // pattern.
            Log.d(if (log === FlipLog.main) FlipLog.defaultTag() else FlipLog.defaultTag() + ": " + log.name, "relogin ${serviceName}, isReloggingIn=${fm.isReloadPending()}")
        }

        if (serviceName == null || fm.isReloadPending()) {
            return // Already presenting login dialog - don't open another one.
        }

        val service = fm.getConfigService(serviceName)

        // The dialog needs the current activity, which is taken as a FlipboardActivity and must be
        // visible.
        val activity = fm.currentActivity as FlipboardActivity?
        if (activity == null || !activity.isVisible) {
            return // No visible activity, don't show dialog.
        }
        // The pending flag is set only once a dialog is about to be shown.
        fm.setReloadPending(true)

        val databaseHandler = DialogBuilder()
        // A caller-supplied alertText takes precedence; otherwise a generic resource is formatted
        // with the configured service's display name.
        databaseHandler.setMessage(alertText ?: StringUtils.formatWithName(fm.lazyContext.getString(StringRes.va), service.getName()))
        databaseHandler.setNegativeRes(StringRes.N0)
        databaseHandler.setPositiveRes(StringRes.Q7)
        databaseHandler.setCallback(object : DialogCallback() {
            override fun onPositive(dialog: DialogFragment) {
                super.onPositive(dialog)
                val user = fm.user
                // The login activity receives the service, a request to open the section after
                // success, the usage origin and the entry section; one service key also gets a
                // content-guide entry point.
                val i = Intent(activity, ServiceLoginActivity::class.java)
                i.putExtra("service", serviceName)
                i.putExtra("viewSectionAfterSuccess", true)
                i.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin")
                if ("thanks" == serviceName) {
                    i.putExtra("extra_entry_point_for_thanks_login", "contentguide")
                }
                i.putExtra("extra_entry_section_id", sectionId)
                // The account is read before login so the result handler can tell whether a
                // different user logged in.
                val oldAccount = user.findAccount(serviceName)
                // Request code 200 ties the result to this callback, and the pending flag is
                // cleared first on every result.
                activity.startActivityWithCallback(i, 200) { requestCode: Int, resultCode: Int, data: Intent? ->
                    fm.setReloadPending(false)

                    if (resultCode == Activity.RESULT_OK) {
                        val newAccount = user.findAccount(serviceName)
                        val successLog = fm.log
                        if (successLog.isEnabled) {
                            Log.i(if (successLog === FlipLog.main) FlipLog.defaultTag() else FlipLog.defaultTag() + ": " + successLog.name, "relogin succeeded: old=" + oldAccount + ", new=" + newAccount)
                        }
                        // A changed userId means the old account's sections belong to someone
                        // else, so they are removed. If the same user returned, or either account
                        // is missing, sections are refreshed from the new account. Every open
                        // SectionActivity is then finished so none keeps showing stale content.
                        if (oldAccount != null && newAccount != null && oldAccount.userId != newAccount.userId) {
                            user.removeSectionsForService(serviceName)
                        } else {
                            user.updateSectionsForAccount(newAccount)
                        }
                        FlipboardActivity.forEachActivity(SectionActivity::class.java) { it.finish() }
                    } else {
                        val failureLog = fm.log
                        if (failureLog.isEnabled) {
                            Log.i(if (failureLog === FlipLog.main) FlipLog.defaultTag() else FlipLog.defaultTag() + ": " + failureLog.name, "relogin failed: $serviceName")
                        }
                    }
                }
            }

            override fun onNegative(dialog: DialogFragment) {
                super.onNegative(dialog)
                fm.setReloadPending(false)
                // Declining closes the current activity unless the caller asked to keep it open.
                if (!keepActivityOpen) activity.finish()
            }

            override fun onDismiss(dialog: DialogFragment) {
                super.onDismiss(dialog)
                fm.setReloadPending(false)
            }
        })
        databaseHandler.show(activity.supportFragmentManager, "relogin")
    }

    /**
     * Compares the stored display count, 0 when absent, with the configured maximum; a maximum of
     * 0 or less counts as reached from the start.
     */
    fun isRateMeLimitReached(sharedPrefs: SharedPreferences): Boolean {
        return sharedPrefs.getInt("rate_me_shown_count", 0) >= ConfigManager.config.maxTimesToDisplayRateMe
    }

    /**
     * Decides at launch whether to show an update prompt and whether to flag the rate-me prompt.
     * The rate check uses the rate_time read at the top, so an update prompt shown now, which
     * rewrites rate_time, only delays the rate prompt on later calls.
     */
    fun showUpdateOrRatePrompt(activity: Activity) {
        val fm = FlipboardManager.instance
        val launchCount = fm.launchCount
        val config = ConfigManager.config
        val now = System.currentTimeMillis()
        val prefs = fm.prefs
        val rateTime = prefs.getLong("rate_time", 0)
        val updateAlertCount = prefs.getInt("update_alert_count", 0)
        // A maxUpdateAlerts of 0 or less disables the cap.
        val maxUpdateAlertsReached = config.maxUpdateAlerts > 0 && updateAlertCount >= config.maxUpdateAlerts
        val currentCode = getCurrentVersionCode()
        var showUpdate = false

        // Show update prompt
        if (!maxUpdateAlertsReached && rateTime < now - 24 * 60 * 60 * 1000 && launchCount > config.minLaunchesToDisplayUpdate) {
            // Reached only when the cap is not hit, at least one day (24*60*60*1000 = 86,400,000
            // ms) has passed since rate_time, and launchCount exceeds the configured minimum.
            // Either a newer latest version or a current version below the minimum shows the
            // prompt. Showing it stamps rate_time and increments update_alert_count.
            showUpdate = isLatestVersionNewer(currentCode) || isBelowMinimumVersion(currentCode)
            if (showUpdate) {
                prefs.edit().putLong("rate_time", now).putInt("update_alert_count", updateAlertCount + 1).apply()
                showUpdateAppDialog(activity)
            }
        }

        // Potentially show rate prompt
        var showRating = false
        // Whether the user has used the app long enough to show the dialog.
        val enoughUseToShowDialog = UserEngagement.isHappyUser()
        // The rate prompt is considered only when a rating URL is configured.
        if (config.appRatingURL != null) {
            val rateState = prefs.getString("rate_state", null)
            val rateLaunch = prefs.getInt("rate_launch", 0)
            // An answer of yes or no in rate_state, or any reply stored on the user, counts as
            // rated; an answer of later does not.
            val hasAlreadyRated = rateState != null && (rateState == "no" || rateState == "yes") || fm.user.rateMeReply != null
            if (!hasAlreadyRated && !isRateMeLimitReached(prefs)) {
                // The first eligible launch only records a baseline launch count and time. After
                // that, a later answer waits minTimeToDisplayRateMeAfterRateLater seconds from
                // rate_time, and any other state waits minTimeToDisplayRateMe seconds. Both are in
                // seconds, hence the multiply by 1000L, which also keeps the product a Long.
                if (rateTime == 0L) {
                    // Record the launch count and time, but don't show prompt
                    prefs.edit().putInt("rate_launch", launchCount).putLong("rate_time", now).apply()
                } else if (rateState != null && rateState == "later" && now < rateTime + config.minTimeToDisplayRateMeAfterRateLater * 1000L) {
                    // still waiting to prompt for rate after "rate later"
                } else if (now < rateTime + config.minTimeToDisplayRateMe * 1000L) {
                    // still waiting to prompt for rate
                } else if (enoughUseToShowDialog && launchCount >= rateLaunch + config.minLaunchesToDisplayRateMe) {
                    // Example: with rate_launch 4 and minLaunchesToDisplayRateMe 5, launch 9 or
                    // later qualifies if the user also counts as engaged.
                    showRating = true
                }
            }
        }

        if (showRating) {
            // Only sets a flag on UserEngagement; no dialog is shown here.
            UserEngagement.setShowRateMe(true)
        }
    }

    /**
     * Confirms a change of profile privacy and does nothing if the user's setting already matches
     * privacyTurnedOn. The confirm button calls onUpdateBegin and then, through the request,
     * onUpdateEnd or onUpdateCancel. The negative button, or closing the dialog without a button,
     * calls onUpdateCancel.
     */
    fun showPrivacyUpdateDialog(context: Context, privacyTurnedOn: Boolean, onUpdateBegin: () -> Unit, onUpdateEnd: () -> Unit, onUpdateCancel: () -> Unit) {

        val user = FlipboardManager.instance.user

        if (user.privateProfile == privacyTurnedOn) {
            return // if there is no change return
        }

        val callBacks = AlertBuilder(context)
        // Every button handler sets this before acting, so the dismiss listener can tell a button
        // close from a plain dismissal.
        var buttonClicked = false
        // The title, message and positive label differ by direction; both positive buttons call
        // the same confirm handler.
        if (privacyTurnedOn) {
            callBacks.setTitleFromRes(StringRes.l8)
            callBacks.setMessage(StringRes.k8)
            callBacks.setPositiveButton(StringRes.m8) { dialog, which -> buttonClicked = true; onUpdateConfirmClick(onUpdateBegin, privacyTurnedOn, onUpdateCancel, context, onUpdateEnd, dialog, which) }
        } else {
            callBacks.setTitleFromRes(StringRes.K8)
            callBacks.setMessage(StringRes.J8)
            callBacks.setPositiveButton(StringRes.Q7) { dialog, which -> buttonClicked = true; onUpdateConfirmClick(onUpdateBegin, privacyTurnedOn, onUpdateCancel, context, onUpdateEnd, dialog, which) }
        }

        callBacks.setNegativeButton(StringRes.N0) { dialog, which -> buttonClicked = true; runCancelOnClick(onUpdateCancel, dialog, which) }

        // Dismissal calls onUpdateCancel only when the dialog closes without a button click.
        callBacks.setOnDismissListener { di -> if (!buttonClicked) runCancelOnDismiss(onUpdateCancel, di) }

        callBacks.show()
    }

    /**
     * onUpdateBegin runs before the request. The response is applied on the main thread; an error
     * calls onUpdateCancel and shows a message, and completion calls onUpdateEnd. RxJava routes an
     * exception thrown in doOnNext to the error path, so a response with success false ends in
     * onUpdateCancel rather than onUpdateEnd.
     */
    private fun onUpdateConfirmClick(onUpdateBegin: () -> Unit, privacyTurnedOn: Boolean, onUpdateCancel: () -> Unit, context: Context, onUpdateEnd: () -> Unit, dialog: DialogInterface, which: Int) {

        onUpdateBegin()

        val privacyObservable = FlipboardManager.instance.flapClient.client.setPrivateProfile(privacyTurnedOn)

        privacyObservable.subscribeOnIo().observeOnMainThread().doOnNext { info: UserInfo -> applyProfilePrivacy(info) }.doOnError { error: Throwable -> onProfileUpdateError(onUpdateCancel, context, error) }.doOnComplete { runUpdateEndCallback(onUpdateEnd) }.subscribe(ObserverAdapter())
    }

    private fun applyProfilePrivacy(info: UserInfo) {
        // The thrown IOException is how an unsuccessful response reaches onProfileUpdateError.
        if (!info.success) {
            throw IOException("Error occurred during updateAccountProfile")
        }
        // Only a successful response updates the local privacy flag, after which the magazines are
        // fetched again.
        FlipboardManager.instance.user.privateProfile = info.privateProfile
        FlipboardManager.instance.user.fetchMagazines()
    }

    private fun onProfileUpdateError(onUpdateCancel: () -> Unit, context: Context, error: Throwable) {
        onUpdateCancel()
        // The message needs a FlipboardActivity's share panel; any other context gets only the
        // cancel callback.
        if (context is FlipboardActivity) {
            context.sharePanel?.show(context.getString(StringRes.P4))
        }
    }

    private fun runUpdateEndCallback(onUpdateEnd: () -> Unit) {
        onUpdateEnd()
    }

    /**
     * The dialog argument is ignored; this wrapper only runs the callback.
     */
    private fun runCancelOnDismiss(onUpdateCancel: () -> Unit, di: DialogInterface) {
        onUpdateCancel()
    }

    /**
     * The dialog and button arguments are ignored; the negative button only reports cancellation.
     */
    private fun runCancelOnClick(onUpdateCancel: () -> Unit, di: DialogInterface, which: Int) {
        onUpdateCancel()
    }
}

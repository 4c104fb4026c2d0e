/*
 * Builds and submits firstlaunch usage events for entering, tapping and exiting sign-in, and shows
 * the dialogs that can follow startup. The event methods share currentMethodData to describe the
 * user, and trackExit reads and clears the launch details held in LaunchState. Each startup path
 * ends by scheduling showCompatWarning. That warning is gated by an in-process flag and by
 * tryWarn's timestamps stored in preferences.
 */
package actions

import androidx.fragment.app.DialogFragment
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import dialogs.DialogBuilder
import dialogs.DialogCallback
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInManager
import onboarding.LaunchState
import app.resources.R.string as StringRes

object FirstLaunchController {

    /**
     * This flag is set before the delayed check runs, so repeated calls queue only one check. It
     * is reset only when the activity was not resumed; otherwise the warning is tried at most once
     * per process.
     */
    private var warningShown: Boolean = false

    fun trackExit(
        onboarding: Boolean,
        page: String,
        navFrom: String,
        signInMethod: SignInManager.SignInMethod?,
        existingUser: Boolean,
        signInAction: SignInManager.SignInAction?,
        success: Int
    ) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
        event[UsageEvent.CommonEventData.nav_from] = if (onboarding) "continue" else navFrom
        // With success 0, onboarding flows report unknown and other flows report the current
        // user's state. Any other success value reports new_user or existing_user, based on
        // existingUser.
        val methodData = if (success == 0) {
            if (onboarding) UsageEvent.MethodEventData.unknown else currentMethodData()
        } else {
            if (existingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user
        }
        event[UsageEvent.CommonEventData.method] = methodData
        event[UsageEvent.CommonEventData.target_id] = signInMethod
        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.connect
        event[UsageEvent.CommonEventData.success] = success
        // SmartLock details are added only to a successful exit whose action used SmartLock,
        // marked as either a saved credential or a sign-in hint.
        if (success == 1 && signInAction != null && signInAction.usesSmartLock()) {
            event[UsageEvent.CommonEventData.partner_id] = "smartlock"
            event[UsageEvent.CommonEventData.item_type] = if (signInAction.isSavedCredential()) "saved_credential" else "sign_in_hint"
        }
        // The page is the default url. A successful existing-user exit replaces it with
        // LaunchState.url when that value is set.
        event[UsageEvent.CommonEventData.url] = page
        if (success == 1 && existingUser) {
            // The stored launch details are reported once and then cleared
            LaunchState.sectionId?.let { event[UsageEvent.CommonEventData.section_id] = it }
            LaunchState.url?.let { event[UsageEvent.CommonEventData.url] = it }
            LaunchState.referUrl?.let { event[UsageEvent.CommonEventData.refer_url] = it }
            LaunchState.sectionId = null
            LaunchState.url = null
            LaunchState.referUrl = null
            LaunchState.launchSource = null
        }
        event.submit()
        // The Adjust event fires after submit, and only for a successful exit by a new user.
        if (!existingUser && success == 1) {
            Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
        }
    }

    /**
     * The event is returned unsubmitted. Onboarding state 2 reports new_user, and every other
     * state reports the current user's state. Only state 3 changes nav_from to home_carousel.
     */
    fun createCategoryEvent(action: UsageEvent.EventAction): UsageEvent {
        val state = getOnboardingState()
        val event = UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch)
        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.category_selector
        val methodData = if (state == 2) UsageEvent.MethodEventData.new_user else currentMethodData()
        event[UsageEvent.CommonEventData.method] = methodData
        event[UsageEvent.CommonEventData.nav_from] = if (state == 3) "home_carousel" else "firstlaunch"
        return event
    }

    /**
     * Needs the FlipboardManager instance. A logged-out user is unknown. A logged-in user who
     * still needs a Flipboard account is anonymous_user, and every other user is existing_user.
     */
    fun currentMethodData(): UsageEvent.MethodEventData {
        val user = FlipboardManager.requireInstance().user
        return if (!user.isLoggedIn()) {
            UsageEvent.MethodEventData.unknown
        } else if (user.needsFlipboardAccount()) {
            UsageEvent.MethodEventData.anonymous_user
        } else {
            UsageEvent.MethodEventData.existing_user
        }
    }

    private fun showCompatWarning(activity: FlipboardActivity, delay: Long) {
        if (warningShown) return
        warningShown = true
        // The activity may pause before the delay ends. In that case the flag is cleared, so a
        // later call can try again.
        FlipboardManager.requireInstance().postDelayed(delay) {
            if (!activity.isResumed) {
                warningShown = false
            } else if (!FlipboardManager.requireInstance().isScreenSizeOk() && tryWarn("compat")) {
                val builder = DialogBuilder()
                builder.setPositiveButtonId(StringRes.ok_button)
                builder.setMessageId(StringRes.incompatible_device_message)
                builder.show(activity.supportFragmentManager, "incompatible")
            }
        }
    }

    fun trackTapAction(onboarding: Boolean, navFrom: String, signInMethod: SignInManager.SignInMethod) {
        val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.firstlaunch)
        event[UsageEvent.CommonEventData.nav_from] = if (onboarding) "continue" else navFrom
        val methodData = if (onboarding) UsageEvent.MethodEventData.unknown else currentMethodData()
        event[UsageEvent.CommonEventData.method] = methodData
        event[UsageEvent.CommonEventData.target_id] = signInMethod
        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.connect
        event.submit()
    }

    fun trackEnter(onboarding: Boolean, page: String, navFrom: String) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
        event[UsageEvent.CommonEventData.nav_from] = if (onboarding) "continue" else navFrom
        val methodData = if (onboarding) UsageEvent.MethodEventData.unknown else currentMethodData()
        event[UsageEvent.CommonEventData.method] = methodData
        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.connect
        event[UsageEvent.CommonEventData.url] = page
        event.submit(true)
    }

    /**
     * @return True if the warning for [key] may be shown now; the time is then recorded.
     */
    private fun tryWarn(key: String): Boolean {
        val now = System.currentTimeMillis()
        val prefs = FlipboardManager.requireInstance().prefs

        // Per-key gate: 1000*60*60*24*7 = 604,800,000 ms, one week. A key last stored 3 days ago
        // returns false, and a stored 0 means the warning was never shown.
        val lastShownAt = prefs.getLong("warned_$key", 0L)
        val shownOneWeekAgo = lastShownAt > 0 && now < (lastShownAt + (1000 * 60 * 60 * 24 * 7))
        if (shownOneWeekAgo) {
            return false
        }

        // Global gate across all keys: any warning within the last 86,400,000 ms blocks this one.
        // For example, compat last shown 10 days ago still returns false if another warning was
        // shown 2 hours ago.
        val lastShownAnyAt = prefs.getLong("warned_last", 0L)
        val shownSameDay = lastShownAnyAt > 0 && now < lastShownAnyAt + (1000 * 60 * 60 * 24)
        if (shownSameDay) {
            return false
        }

        // Both timestamps are written only after both gates pass, so a refused call leaves
        // preferences unchanged.
        val editor = FlipboardManager.requireInstance().prefs.edit()
        editor.putLong("warned_last", now)
        editor.putLong("warned_$key", now)
        editor.apply()
        return true
    }

    @JvmStatic
    fun showStartupDialogs(flipboardActivity: FlipboardActivity) {
        // The invite dialog wins over the smartlink message. Each of these dialogs is not
        // cancelable, and its positive button schedules the compat warning after 300 ms. When
        // neither dialog applies, the warning is scheduled after 1500 ms.
        val intent = flipboardActivity.intent
        if (intent.getBooleanExtra("extra_show_invite_dialog", false)) {
            // Removing the extra keeps the invite dialog from showing again for this same intent.
            intent.removeExtra("extra_show_invite_dialog")
            val builder = DialogBuilder()
            builder.setTitleId(StringRes.invite_dialog_title)
            builder.setMessageId(StringRes.invite_dialog_message)
            builder.setPositiveButtonId(StringRes.ok_button)
            builder.setCancelable(false)
            builder.setCallback(object : DialogCallback() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    showCompatWarning(flipboardActivity, 300L)
                }
            })
            builder.show(flipboardActivity.supportFragmentManager, "account_required")
        } else {
            val prefs = FlipboardManager.requireInstance().prefs
            if (prefs.getBoolean("show_firstlaunch_smartlink_message", false)) {
                // The flag is removed before the dialog shows, so the message appears only once,
                // even if it is never confirmed.
                val editor = FlipboardManager.requireInstance().prefs.edit()
                editor.remove("show_firstlaunch_smartlink_message")
                editor.apply()
                val builder = DialogBuilder()
                builder.setTitleId(StringRes.smartlink_dialog_title)
                builder.setMessageId(StringRes.smartlink_dialog_message)
                builder.setPositiveButtonId(StringRes.ok_button)
                builder.setCancelable(false)
                builder.setCallback(object : DialogCallback() {
                    override fun onPositiveClick(dialog: DialogFragment) {
                        showCompatWarning(flipboardActivity, 300L)
                    }
                })
                builder.show(flipboardActivity.supportFragmentManager, "smartlink_message")
            } else {
                showCompatWarning(flipboardActivity, 1500L)
            }
        }
    }

    fun addTopicPickerSections() {
        val firstLaunch = LaunchState.config()?.TopicPickerDefaultSections
        val sections = firstLaunch ?: return
        val user = FlipboardManager.requireInstance().user
        val size = sections.size
        // Each section goes to position -2. The fourth argument is true only for the last one, so
        // three sections pass false, false, true.
        for ((i, model) in sections.withIndex()) {
            user.addSection(Section(model), -2, true, i == size - 1, "firstlaunch", null, null)
        }
    }

    fun showNoNetworkDialog(flipboardActivity: FlipboardActivity): Boolean {
        // When connected, it returns false and shows nothing. Otherwise it shows the no-network
        // dialog and returns true.
        if (FlipboardManager.requireInstance().networkMonitor.isConnected) return false
        val builder = DialogBuilder()
        builder.setTitleId(StringRes.no_network_title)
        builder.setMessageId(StringRes.no_network_message)
        builder.setPositiveButtonId(StringRes.ok_button)
        builder.show(flipboardActivity.supportFragmentManager, "no_network")
        return true
    }
}

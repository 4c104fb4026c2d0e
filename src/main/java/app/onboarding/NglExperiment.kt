/*
 * Decides whether a user starts in NGL, stores the user's own NGL choice, and offers an opt-in
 * prompt with a follow-up welcome prompt. shouldStartInNgl checks, in order, a saved toggle, a
 * Samsung device, an internal override preference and then bucket selection. Bucket selection
 * tries the 447 and 486 eligibility checks first and then bucket 725. All state lives in
 * GlobalPrefs keys, which saveNglToggle, setEduPromptDisplayed and setEligibleFor725 write.
 * maybeShowOptInPrompt reads the same keys, so a saved toggle or a prompt already shown stops it
 * from showing the prompt again.
 */
package app.onboarding

import actions.UserCommsPresenter
import experiments.Bucketing
import experiments.ExperimentLogger
import experiments.Features
import android.app.Activity
import app.common.getStringPref
import app.resources.R.string as StringRes
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.gui.ActionDialog
import flipboard.io.FavoritesManager
import flipboard.preference.FLPreferenceActivity
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.toolbox.usage.UsageEvent

@Suppress("MemberVisibilityCanPrivate")
object NglExperiment {
    val instance get() = this

    /**
     * The keys match NglGroup.groupId values, and "0" means no override, as getOverrideGroup
     * treats 0 that way. No entry exists for groupId 2. The linked map keeps this insertion order.
     */
    val options = linkedMapOf(
        "0" to "(No override)",
        "1" to "Control (new users start with flipping)",
        "3" to "New users start with NGL"
    )

    /**
     * The bounds 1-6, 7-12 and 13-18 don't overlap. groupId is both the value logged for bucket
     * 725 and the value an override preference must equal.
     */
    private enum class NglGroup(
        val lowerBound: Int, val upperBound: Int,
        val groupId: Int,
        val newUsersStartInNgl: Boolean
    ) {
        CONTROL_1(1, 6, 1, false),
        CONTROL_2(7, 12, 2, false),
        NGL(13, 18, 3, true);
    }

    /**
     * Returns NGL without logging when the 447 or 486 checks pass. Otherwise it buckets under 725
     * only when isEligibleFor725 holds, and returns null in every other case.
     */
    private fun selectNglGroup(): NglGroup? {
        if (FlipboardManager.tracingRequested || FlipboardManager.requireInstance().isBoxer || FlipboardManager.requireInstance().isTabletMode) {
            // No experiment for boxers or tablets
            return null
        }
        if (isEligibleFor447Bucket() || isEligibleFor486Bucket()) {
            return NglGroup.NGL  // users in these buckets start with NGL
        }
        if (isEligibleFor725()) {
            val bucketId = 725
            val udid = FlipboardManager.requireInstance().udid ?: return null
            // The first group whose bounds match is logged and returned, and no later group is
            // checked.
            for (group in NglGroup.values()) {
                if (Bucketing.isInBucket(bucketId, udid, 100, group.lowerBound, group.upperBound)) {
                    ExperimentLogger.log(bucketId.toString(), group.groupId.toString())
                    return group
                }
            }
            return null
        }
        return null
    }

    /**
     * Only internal builds read the override. A missing preference becomes 0 and yields null, and
     * so does a number matching no groupId. For example, "3" returns NGL and "5" returns null.
     */
    private fun getOverrideGroup(): NglGroup? {
        if (FlipboardManager.requireInstance().isInternalPackage) {
            val override = GlobalPrefs.globalSharedPrefs.getStringPref("pref_key_ngl_experiment_725_override")?.toInt()
                    ?: 0
            if (override != 0) {
                NglGroup.values().forEach {
                    if (it.groupId == override) {
                        return it
                    }
                }
            }
        }
        return null
    }

    /**
     * Tri-state: null when the key was never written, which separates "no choice made" from an
     * explicit false.
     */
    @JvmStatic
    val nglToggle: Boolean?
        get() {
            if (GlobalPrefs.globalUserSharedPrefs.contains("pref_key_ngl_toggle")) {
                return GlobalPrefs.globalUserSharedPrefs.getBoolean("pref_key_ngl_toggle", false)
            }
            return null
        }

    private val isEligibleForExperiment: Boolean
        get() {
            return GlobalPrefs.globalSharedPrefs.getBoolean("pref_key_eligible_for_ngl_experiment", false)
        }

    private val isEligibleForExperiment486: Boolean
        get() {
            return GlobalPrefs.globalSharedPrefs.getBoolean("pref_key_eligible_for_ngl_experiment_486", false)
        }

    /**
     * Passes only when the udid falls in 1 to 10 of 100 under bucket 447, the device is neither
     * boxer nor tablet, and the eligibility flag is set. bucket470 holds the exclusion condition,
     * not a bucket result.
     */
    private fun isEligibleFor447Bucket(): Boolean {
        val bucketId447 = 447
        val bucket470 = (FlipboardManager.requireInstance().isBoxer
                || FlipboardManager.requireInstance().isTabletMode || !isEligibleForExperiment)
        val inBucket447 = Bucketing.isInBucket(bucketId447, FlipboardManager.requireInstance().udid, 100, 1, 10)
        return !bucket470 && inBucket447
    }

    /**
     * Same pattern as the 447 check, but with bucket 486, the range 41 to 60 and its own
     * eligibility flag.
     */
    private fun isEligibleFor486Bucket(): Boolean {
        val bucketId486 = 486
        val bucketLowerBound486 = 41
        val bucketUpperBound486 = 60
        val bucket484 = (FlipboardManager.requireInstance().isBoxer
                || FlipboardManager.requireInstance().isTabletMode || !isEligibleForExperiment486)
        val inBucket486 = Bucketing.isInBucket(bucketId486, FlipboardManager.requireInstance().udid, 100, bucketLowerBound486, bucketUpperBound486)
        return !bucket484 && inBucket486
    }

    private fun submitPromptShown(type: UsageEvent.ItemType) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.edu)
        event.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.slide_up_sheet)
        event.set(UsageEvent.CommonEventData.item_type, type)
        event.submit()
    }

    /**
     * target_id is set to accept only on acceptance, so a plain exit event carries no target.
     */
    private fun submitPromptExit(type: UsageEvent.ItemType, accepted: Boolean) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.edu)
        event.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.slide_up_sheet)
        event.set(UsageEvent.CommonEventData.item_type, type)
        if (accepted) event.set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.accept)
        event.submit()
    }

    /**
     * Passing null removes the key, so nglToggle reads null again and bucketing applies once more.
     * Favorites reload and open SectionActivity instances finish only when a real value is saved.
     */
    @JvmStatic
    fun saveNglToggle(isNgl: Boolean?) {
        val editor = GlobalPrefs.globalUserSharedPrefs.edit()
        if (isNgl == null) editor.remove("pref_key_ngl_toggle") else editor.putBoolean("pref_key_ngl_toggle", isNgl)
        editor.apply()
        if (isNgl != null) {
            // When NGL toggle changes, reload the FavoritesManager
            FavoritesManager.reload()
            // Then finish all the SectionActivity instances
            FlipboardActivity.forEachActivity(SectionActivity::class.java) {
                it.finish()
            }
        }
    }

    /**
     * Example: no toggle, a non-Samsung device and an internal override of "1" give CONTROL_1,
     * which returns false without consulting selectNglGroup.
     */
    fun shouldStartInNgl(): Boolean {
        val nglToggle = nglToggle
        if (nglToggle != null) {
            return nglToggle
        }
        return if (FlipboardManager.requireInstance().isSamsungDevice) {
            true
        } else {
            var shouldStartInNgl: Boolean
            val group = getOverrideGroup()
            shouldStartInNgl = group != null && group.newUsersStartInNgl
            // Bucket selection runs only when no override group was found, so an override always
            // takes precedence.
            if (group == null) {
                val group1 = selectNglGroup()
                shouldStartInNgl = group1 != null && group1.newUsersStartInNgl
            }
            shouldStartInNgl
        }
    }

    val hasShownEduPrompt: Boolean
        get() = GlobalPrefs.globalSharedPrefs.getBoolean("pref_key_ngl_edu_prompt_displayed", false)

    /**
     * A saved toggle turns off the 725 experiment even when the eligibility flag is true.
     */
    fun isEligibleFor725(): Boolean {
        return nglToggle == null && GlobalPrefs.globalSharedPrefs.getBoolean("pref_key_eligible_for_ngl_experiment_725", false)
    }

    fun setEduPromptDisplayed(shown: Boolean) {
        val editor = GlobalPrefs.globalSharedPrefs.edit()
        editor.putBoolean("pref_key_ngl_edu_prompt_displayed", shown)
        editor.apply()
    }

    fun setEligibleFor725(eligible: Boolean) {
        val editor = GlobalPrefs.globalSharedPrefs.edit()
        editor.putBoolean("pref_key_eligible_for_ngl_experiment_725", eligible)
        editor.apply()
    }

    /**
     * Returns true whenever a prompt is launched, and false when opt-in isn't allowed, the prompt
     * was already shown, a toggle exists or the user already starts in NGL.
     */
    fun maybeShowOptInPrompt(activity: Activity): Boolean {
        if (Features.isOptInAllowed()
                && !hasShownEduPrompt
                && nglToggle == null
                && !shouldStartInNgl()) {
            // On this path the prompt is marked as displayed before the dialog opens. Accepting
            // logs the exit, saves true and chains into the welcome prompt. The decline action has
            // no handler here.
            if (ConfigManager.getConfig().disableUserCommsApi) {
                // If api disabled, fallback to action dialog
                setEduPromptDisplayed(true)
                submitPromptShown(UsageEvent.ItemType.ngl_opt_in_prompt)
                ActionDialog.createFromResId(activity, StringRes.nglOptInPromptTitle, StringRes.nglOptInPromptMessage)
                        .setPrimaryActionRes(StringRes.nglOptInPromptAccept) {
                            submitPromptExit(UsageEvent.ItemType.ngl_opt_in_prompt, true)
                            saveNglToggle(true)
                            submitPromptShown(UsageEvent.ItemType.ngl_opt_in_welcome_prompt)
                            showWelcomePrompt(activity)
                        }
                        .setSecondaryActionRes(StringRes.nglOptInPromptDecline)
                        .show()
            } else {
                // The welcome prompt follows only on RESULT_OK. The trailing lambda is what sets
                // the displayed flag on this path.
                UserCommsPresenter.showUserComm(activity, "ngl_opt_in_prompt", null, { _, result: Int? ->
                    if (result != null && result == Activity.RESULT_OK) {
                        showWelcomePrompt(activity)
                    }
                }, null) { setEduPromptDisplayed(true) }
            }
            return true
        } else {
            return false
        }
    }

    /**
     * Uses the same config switch as the opt-in prompt to choose between an ActionDialog and the
     * user comms presenter.
     */
    fun showWelcomePrompt(activity: Activity) {
        if (ConfigManager.getConfig().disableUserCommsApi) {
            ActionDialog.createFromResId(activity, StringRes.nglWelcomePromptTitle, StringRes.nglWelcomePromptMessage)
                    .setPrimaryActionRes(StringRes.nglWelcomePromptSettings, {
                        submitPromptExit(UsageEvent.ItemType.ngl_opt_in_welcome_prompt, true)
                        FLPreferenceActivity.start(activity)
                    })
                    .setSecondaryActionRes(StringRes.nglWelcomePromptDismiss)
                    .show()
        } else {
            UserCommsPresenter.showUserComm(activity, "ngl_opt_in_welcome_prompt")
        }
    }
}

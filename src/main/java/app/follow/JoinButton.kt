/*
 * Builds a join/joined toggle TextView for a group section and keeps its background and label in
 * step with section.meta.isMember. A click takes one of three paths. Users with pending account
 * details go through login, and afterwards membership is re-read from the communities list.
 * Members get the leave dialog, and everyone else gets the join sheet from GroupJoinPrompts. While
 * the button is attached it follows SectionSaved events for the same section, which the join sheet
 * posts. Leaving calls leaveCommunity on the IO scheduler and shows a toast on error; success or
 * failure, it logs a leave_group event with a 0/1 success value.
 */
package app.follow

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import dialogs.DialogBuilder
import dialogs.DialogCallback
import actions.bindTo
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.Magazine
import flipboard.service.Account2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInManager
import app.common.StringUtils
import app.common.observeOnMainThread
import kotlin.jvm.internal.Ref
import app.ui.LoginResult
import observers.ObserverAdapter
import app.resources.R.drawable as DrawableRes
import app.resources.R.layout as ResourceIdsK
import app.resources.R.string as StringRes
import io.reactivex.rxjava3.schedulers.Schedulers

class JoinButton(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {

    private val activity: FlipboardActivity = flipboardActivity
    private val navFrom: String = navFrom
    /**
     * Inflated with no parent, so the caller must add joinButton to a layout itself.
     */
    val joinButton: TextView = LayoutInflater.from(flipboardActivity).inflate(ResourceIdsK.joinButton, null) as TextView

    init {

        // The first render reflects the membership flag as it is when the button is built.
        updateButton(members = section.meta.isMember)
        joinButton.setOnClickListener {
            onJoinClicked(section, it)
        }

        // Each attach opens a new subscription to the section event bus, bound to joinButton
        // through bindTo.
        joinButton.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View?) {
                Section.sectionEventsBus.events()
                    .bindTo(joinButton)
                    .observeOnMainThread()
                    .filter { matchesSavedSection(section, it) }
                    .doOnNext { onSectionEvent(section, it) }
                    .subscribeWith(ObserverAdapter())
            }

            // The event itself is ignored. The button redraws from the flag on the section it was
            // built with, and the filter guarantees the event is about that same section.
            private fun onSectionEvent(section: Section, sectionEvent: Section.SectionEvent) {
                updateButton(section.meta.isMember)
            }

            private fun matchesSavedSection(section: Section, sectionEvent: Section.SectionEvent): Boolean {
                // Other event types, and saves of other sections, pass through without redrawing.
                return sectionEvent is Section.SectionEvent.SectionSaved && sectionEvent.section.isSameSection(section)
            }

            override fun onViewDetachedFromWindow(v: View?) {

            }
        })
    }

    private fun onJoinClicked(section: Section, view: View) {
        // Pending account details take priority over both membership branches. After a successful
        // login only membership is refreshed, and neither the leave dialog nor the join sheet
        // opens.
        if (SignInManager.hasPendingAccountDetails()) {
            AccountLoginActivity.startForResult(activity, "group", finishOnLogin = false, requestCode = 1337) { result: LoginResult ->
                if (result.isSuccessful()) {
                    // On success the communities list is fetched and delivered on the main thread
                    // to checkMembership.
                    FlipboardManager.instance.getFlapClient().communities
                        .observeOnMainThread()
                        .doOnNext {
                            checkMembership(section, it)
                        }
                        .subscribeWith(ObserverAdapter())
                }
            }
        } else if (section.meta.isMember) {
            showLeaveDialog(section)
        } else {
            openJoinPrompt(section)
        }
    }

    private fun checkMembership(section: Section, magazines: List<Magazine>) {
        // Example: if magazineTarget is null and joinTarget is "g1", the user counts as a member
        // when any returned magazine has magazineTarget "g1". An empty list gives false.
        val id = section.meta.magazineTarget ?: section.meta.joinTarget
        val isMember = magazines.any { it.magazineTarget == id }
        // The flag and the button are updated, but unlike the join sheet callback no SectionSaved
        // event is posted.
        section.meta.isMember = isMember
        updateButton(isMember)
    }

    /**
     * One flag picks both the background drawable and the label string, so the two always agree.
     */
    private fun updateButton(members: Boolean) {
        val bg = if (members) DrawableRes.joinedGroupBackground else DrawableRes.joinGroupBackground
        joinButton.setBackgroundResource(bg)
        val title = if (members) StringRes.joinedGroup else StringRes.joinGroup
        joinButton.setText(activity.resources.getString(title))
    }

    private fun openJoinPrompt(section: Section) {
        // The navFrom given to this button is passed through to the join sheet.
        GroupJoinPrompts.showJoinSheet(activity, section, navFrom)
    }

    private fun showLeaveDialog(section: Section) {
        val displayTitle = section.displayTitle
        // The leave message is formatted with the section's display title.
        val message = StringUtils.format(activity.resources.getString(StringRes.leaveGroupMessage), displayTitle)
        val leaveGroupDialog = DialogBuilder().apply {
            setTitle(StringRes.leaveGroupTitle)
            setMessage(message)
            setNegativeButton(StringRes.cancel)
            setPositiveButton(StringRes.leaveGroupConfirm)
            setCallback(object : DialogCallback() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    // The "tap_leave" click is logged before the leave request starts.
                    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).run {
                        set(UsageEvent.CommonEventData.method, "tap_leave")
                        set(UsageEvent.CommonEventData.type, "leave_group_dialog")
                        set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        set(UsageEvent.CommonEventData.nav_from, navFrom)
                        submit()
                    }

                    // Holds 0 until onNext sets it to 1, and doFinally reads it afterwards. If the
                    // request errors, onNext never runs, so the leave_group event reports 0.
                    val success = Ref.IntRef()

                    // The request runs on the IO scheduler, delivers on the main thread and is
                    // bound to the activity via bindTo.
                    FlipboardManager.instance.getFlapClient().client
                        .leaveCommunity(section.meta.joinTarget)
                        .subscribeOn(Schedulers.io())
                        .bindTo(this@JoinButton.activity)
                        .observeOnMainThread()
                        .doOnNext { onLeaveSuccess(success, section) }
                        .doOnError { onLeaveError(this@apply, it) }
                        .doFinally { onLeaveFinished(section, success) }
                        .subscribeWith(ObserverAdapter())
                }

                // Cancelling only logs a "tap_cancel" click and leaves membership untouched.
                override fun onNegativeClick(dialog: DialogFragment) {
                    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).run {
                        set(UsageEvent.CommonEventData.method, "tap_cancel")
                        set(UsageEvent.CommonEventData.type, "leave_group_dialog")
                        set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        set(UsageEvent.CommonEventData.nav_from, navFrom)
                        submit()
                    }
                }

                private fun onLeaveSuccess(
                    success: Ref.IntRef,
                    section: Section
                ) {
                    // This must happen before doFinally reads the ref, which holds because onNext
                    // precedes termination.
                    success.element = 1
                    section.meta.isMember = false
                    updateButton(false)
                    // The local flag and this button are updated and a UserSession is posted on
                    // the account bus. No SectionSaved event goes out here.
                    Account2.eventBus.post(UserSession(FlipboardManager.instance.user))
                }

                private fun onLeaveError(
                    builder: DialogBuilder,
                    it: Throwable
                ) {
                    // The message text is taken from the activity's resources; the member flag and
                    // button stay unchanged on failure.
                    this@JoinButton.activity.sharePanel.showToast(this@JoinButton.activity.resources.getString(StringRes.leaveFailed))
                }

                private fun onLeaveFinished(
                    section: Section,
                    success: Ref.IntRef
                ) {
                    // Logged in the social category, with the section's feedType as the type and
                    // the 0/1 success value.
                    UsageEvent.create(UsageEvent.EventAction.leave_group, UsageEvent.EventCategory.social).run {
                        set(UsageEvent.CommonEventData.type, section.feedType)
                        set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        set(UsageEvent.CommonEventData.success, success.element)
                        set(UsageEvent.CommonEventData.nav_from, navFrom)
                        submit()
                    }
                }
            })
        }
        // The leave dialog is shown under the fragment tag "leave_community_group".
        leaveGroupDialog.show(activity, "leave_community_group")

        // The display event is logged right after show, before the user picks a button.
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general).run {
            set(UsageEvent.CommonEventData.type, "leave_group_dialog")
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            submit()
        }
    }
}

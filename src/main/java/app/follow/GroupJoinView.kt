/*
 * Builds the body of a join dialog for a community section. It inflates the layout, fills the
 * title and description with the section's display title, and prefills name and bio from the
 * user's "flipboard" account. Text edits and the avatar picker feed updateJoinButton, which
 * enables joining only when name, bio and avatar are all present. A click runs joinGroup, which
 * saves the profile through FlipboardManager.updateUser and starts the community join only after
 * that save completes, calling joinSuccess when a join response arrives. Usage events are
 * submitted after the profile save and again when the join ends.
 */
package app.follow

import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import actions.bindTo
import app.common.StringUtils
import app.common.getColorCompat
import app.common.observeOnMainThread
import app.resources.R.color as ColorRes2
import app.resources.R.id as IdRes
import app.resources.R.integer as IntegerRes
import app.resources.R.layout as LayoutRes
import app.resources.R.string as StringRes
import observers.ObserverAdapter
import validation.TextValidator
import flipboard.activities.BaseActivity
import flipboard.gui.AvatarPicker
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.model.CommunityListResult
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import io.reactivex.rxjava3.schedulers.Schedulers

class GroupJoinView(
    private val activity: BaseActivity,
    private val section: Section,
    navFrom: String,
    private val joinSuccess: () -> Unit
) {
    /**
     * Root of the inflated layout; it is inflated with no parent, so the caller has to attach it.
     */
    val contentView: View
    private val titleView: TextView
    private val descriptionView: TextView
    private val avatarView: ImageView
    private val fullNameInput: FLEditText
    private val bioInput: FLEditText
    private val joinButton: IconButton
    /**
     * Holds the chosen avatar; its avatarUrl gates the button in updateJoinButton and is the value
     * sent in joinGroup.
     */
    private var avatarPicker: AvatarPicker
    /**
     * Length limits read from integer resources, compared against trimmed text by the two
     * validators.
     */
    private val nameMaxLength: Int
    private val bioMaxLength: Int

    init {
        contentView = LayoutInflater.from(activity).inflate(LayoutRes.community_group_join_view, null)
        titleView = contentView.findViewById(IdRes.community_group_join_title)
        descriptionView = contentView.findViewById(IdRes.community_group_join_description)
        avatarView = contentView.findViewById(IdRes.community_group_join_avatar)
        fullNameInput = contentView.findViewById(IdRes.community_group_join_full_name)
        bioInput = contentView.findViewById(IdRes.community_group_join_bio)
        joinButton = contentView.findViewById(IdRes.community_group_join_button)
        // The callback re-runs updateJoinButton, so avatar changes can update the button's enabled
        // state.
        avatarPicker = AvatarPicker(activity, avatarView) { updateJoinButton() }
        nameMaxLength = activity.resources.getInteger(IntegerRes.flapi_max_chars_sm)
        bioMaxLength = activity.resources.getInteger(IntegerRes.flapi_max_chars_lg)
        titleView.text = StringUtils.formatTemplate(
            activity.resources.getString(StringRes.group_join_modal_title), section.displayTitle
        )
        descriptionView.text = StringUtils.formatTemplate(
            activity.resources.getString(StringRes.group_join_modal_description), section.displayTitle
        )
        // One watcher is shared by both inputs, so any edit in either field recomputes the button
        // state.
        val textWatcher: SimpleTextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                this@GroupJoinView.updateJoinButton()
            }
        }
        // When no account exists, both fields are set to null text and start empty.
        val account: Account? = FlipboardManager.getInstance().user.getAccount("flipboard")
        fullNameInput.setText(account?.name)
        fullNameInput.addTextChangedListener(textWatcher)
        fullNameInput.setValidator(object : TextValidator("") {
            override fun validate(charSequence: CharSequence, strict: Boolean): Boolean {
                // Length is counted after trimming, so "  Ann  " counts as 3; zero gets the
                // missing message, and more than nameMaxLength gets the default error.
                val length = charSequence.trim().length
                var valid = false
                if (length == 0) {
                    errorMessage = activity.resources.getString(StringRes.profile_modal_full_name_missing)
                } else if (length > nameMaxLength) {
                    errorMessage = activity.resources.getString(StringRes.profile_modal_full_name_error_default)
                } else {
                    valid = true
                }
                return valid
            }
        })
        bioInput.setText(if (account == null) null else account.userService?.description)
        bioInput.addTextChangedListener(textWatcher)
        bioInput.setValidator(object : TextValidator("") {
            override fun validate(charSequence: CharSequence, strict: Boolean): Boolean {
                // Same rule as the name validator, but capped at bioMaxLength instead.
                val length = charSequence.trim().length
                var valid = false
                if (length == 0) {
                    errorMessage = activity.resources.getString(StringRes.profile_modal_full_name_missing)
                } else if (length > bioMaxLength) {
                    errorMessage = activity.resources.getString(StringRes.profile_modal_full_name_error_default)
                } else {
                    valid = true
                }
                return valid
            }
        })
        // Text was set before the watcher was attached, so this call sets the initial state from
        // the prefilled values.
        updateJoinButton()
        joinButton.setOnClickListener { joinGroup(navFrom) }
    }

    /**
     * A failed profile save never reaches doOnComplete, so no join is attempted and only the
     * profile update error is shown.
     */
    private fun joinGroup(navFrom: String) {
        val flipboardManager: FlipboardManager = FlipboardManager.getInstance()
        // Without the account nothing happens, not even the joining label.
        val account: Account = flipboardManager.user.getAccount("flipboard") ?: return
        // The trimmed text is what gets sent and later stored on the account.
        val fullName: String? = fullNameInput.text?.trim()?.toString()
        val bio: String? = bioInput.text?.trim()?.toString()
        val avatarUrl: String? = avatarPicker.avatarUrl
        // The label stays until resetState runs in either error handler or in the join's
        // doFinally.
        joinButton.setLabel(activity.resources.getString(StringRes.auth_joining_group))
        flipboardManager
            .updateUser(fullName, avatarUrl, bio, account.token)
            .observeOnMainThread()
            .bindTo(activity)
            // runs once the profile update has completed
            .doOnComplete {
                val event = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                event[CommonEventData.type] = section.feedType
                event[CommonEventData.method] = "save_profile"
                event[CommonEventData.section_id] = section.remoteId
                event[CommonEventData.nav_from] = "complete_profile_modal"
                event.submit()
                // The local account fields change only after the profile update has completed.
                account.fullName = fullName
                account.userService?.description = bio
                account.avatarUrl = avatarUrl
                // The request is subscribed on Schedulers.io(); the callbacks below update views
                // and the shared success flag.
                val work = flipboardManager.flapClient.client.joinCommunity(section.meta.joinTarget)
                    .subscribeOn(Schedulers.io())
                    .bindTo(activity)
                    .observeOnMainThread()
                // doOnNext sets this and doFinally reads it: it stays 0 when no response arrived,
                // so an error logs success=0 and a response logs 1.
                var success = 0
                work.doOnNext { response: CommunityListResult ->
                    joinSuccess()
                    success = 1
                }.doOnError { th: Throwable? ->
                    activity.sharePanel.showMessage(
                        activity.resources.getString(StringRes.share_not_connected_generic_error)
                    )
                // runs when the join request has ended, whether it succeeded or not
                }.doFinally {
                    // Restores the button from its joining label before the join outcome is
                    // logged.
                    joinButton.resetState()
                    val eventItem = UsageEvent.create(
                        UsageEvent.EventAction.join_group, UsageEvent.EventCategory.social
                    )
                    eventItem[CommonEventData.type] = section.feedType
                    eventItem[CommonEventData.section_id] = section.remoteId
                    eventItem[CommonEventData.success] = success
                    // Unlike the profile-save event, which uses a fixed nav_from, this event
                    // carries the caller's navFrom.
                    eventItem[CommonEventData.nav_from] = navFrom
                    eventItem.submit()
                }.subscribe(ObserverAdapter())
            }
            .doOnError { th: Throwable? ->
                joinButton.resetState()
                activity.sharePanel.showMessage(
                    activity.resources.getString(StringRes.follow_group_profile_update_error)
                )
            }
            .subscribe(ObserverAdapter())
    }

    private fun updateJoinButton() {
        // Checks only for non-blank text, not the validators' length limits: a name of "   "
        // disables the button, while a name longer than nameMaxLength still enables it.
        val valid: Boolean =
            !fullNameInput.text.isNullOrBlank()
                    && !bioInput.text.isNullOrBlank()
                    && avatarPicker.avatarUrl != null
        // White text marks the enabled state, and brandBorderLowContrast marks the disabled one.
        val colorRes = if (valid) ColorRes2.white else ColorRes2.brandBorderLowContrast
        joinButton.setTextColor(activity.getColorCompat(colorRes))
        joinButton.setEnabled(valid)
    }
}

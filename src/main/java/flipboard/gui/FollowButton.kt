/*
 * Shows a follow/following toggle for one Section: a ViewFlipper switches between a text follow
 * button (child 0) and an icon following button (child 1), and clicks on either one go through
 * setFollowing. When onFollowButtonClicked is set, clicks go to that callback and the flipper
 * changes at once. Otherwise setFollowing chooses among the account, sign-in, sidebar-limit,
 * follow and unfollow flows for the global user. In that case the flipper state comes from
 * setSection, onAttachedToWindow and FollowingChanged events read from Account2's event bus while
 * attached. Until setSection is called, clicks change nothing, because setFollowing does nothing
 * when no section is stored.
 */
package flipboard.gui

import actions.FollowActions
import actions.activity
import actions.bindTo
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import app.common.ColorUtils
import app.common.StringUtils
import app.common.getColorCompat
import app.common.getDrawableOrThrow
import app.common.observeOnMainThread
import app.resources.R.anim as AnimRes
import app.resources.R.color as ColorRes2
import app.resources.R.dimen as DimenRes
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import app.resources.R.layout as LayoutRes
import app.resources.R.string as StringRes
import app.ui.FollowSignInReason
import app.ui.ProfileFollowSignInReason
import dialogs.DialogBuilder
import dialogs.DialogCallback
import flipboard.activities.AccountLoginActivity
import flipboard.io.FavoritesManager
import flipboard.model.Ad
import flipboard.model.toValidSectionLink
import flipboard.service.Account2
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.FollowingChanged
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInManager
import flipboard.util.showMessage
import flipboard.util.showMessageRes
import ads.TopicNavigator
import ads.TopicPickerSheet

class FollowButton : FrameLayout {

    var requireAccount: Boolean = false
        set(value) {
            field = value
            // The fixed width depends only on needsFlipboardAccount, while the icon and the
            // with-account text below need both that and value to be true; the look is rebuilt
            // only when this property is set.
            followButtonView.layoutParams.width = if (FlipboardManager.instance.user.needsFlipboardAccount()) resources.getDimensionPixelOffset(DimenRes.follow_button_account_width) else ViewGroup.LayoutParams.WRAP_CONTENT
            if (FlipboardManager.instance.user.needsFlipboardAccount() && value) {
                val icon = getDrawableOrThrow(activity, DrawableRes.follow_account_icon)
                icon.setColorFilter(ColorUtils.getColorFilterForRes(context, ColorRes2.follow_account_icon_tint))

                // Scales the icon's bounds to 65% of its intrinsic size, e.g. a 40×40 icon gets
                // 26×26 bounds after truncation to Int.
                icon.setBounds(0, 0, (icon.intrinsicWidth * 0.65).toInt(), (icon.intrinsicHeight * 0.65).toInt())
                followButtonView.setCompoundDrawables(icon, null, null, null)
                followButtonView.setText(StringRes.follow_with_account)
            } else {
                followButtonView.setCompoundDrawables(null, null, null, null)
                followButtonView.setText(StringRes.follow)
            }
        }
    /**
     * Origin tag passed to the unfollow, FollowActions.follow, pending-account sign-in and
     * addSectionAsync calls below.
     */
    var from: String = "follow_button"

    /**
     * Gives Java callers a separate method name, since the property's own setter already has the
     * JVM signature setFrom(String).
     */
    @JvmName("setFromValue")
    fun setFrom(value: String) { from = value }
    private var feedId: String? = null
    /**
     * Passed along to unfollowSection and addSectionAsync.
     */
    var ad: Ad? = null

    private val followButtonView: TextView by bindView(IdRes.follow_button)
    private val followingButtonView: FLChameleonImageView by bindView(IdRes.following_button)
    private val followingFlipper: ViewFlipper by bindView(IdRes.following_button_flipper)

    private var section: Section? = null
    /**
     * When non-null, replaces all built-in follow handling: setFollowing calls it and flips the
     * flipper itself, while setSection, onAttachedToWindow and onFollowingChanged leave the
     * flipper alone.
     */
    var onFollowButtonClicked: ((section: Section, following: Boolean) -> Unit)? = null
    /**
     * Called with this whole view rather than the inner button, after setFollowing has run; see
     * setOnClickListener.
     */
    private var externalClickListener: View.OnClickListener? = null

    /**
     * Invoked just before the topic picker sheet is shown after a follow.
     */
    var onShowPersonalizeSheet: (() -> Unit)? = null

    /**
     * Both constructors inflate the layout into this view before the bound child views are used,
     * route the two inner buttons to setFollowing through the click handlers, and load the flip
     * animations from the application context.
     */
    constructor(context: Context) : super(context) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(LayoutRes.follow_button_view, this, true)
        followButtonView.setOnClickListener(::handleFollowClick)
        followingButtonView.setOnClickListener(::handleUnfollowClick)
        followingFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, AnimRes.flipper_in)
        followingFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, AnimRes.flipper_out)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(LayoutRes.follow_button_view, this, true)
        followButtonView.setOnClickListener(::handleFollowClick)
        followingButtonView.setOnClickListener(::handleUnfollowClick)
        followingFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, AnimRes.flipper_in)
        followingFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, AnimRes.flipper_out)
    }

    private fun handleFollowClick(view: View) {
        setFollowing(true)
        // The external listener runs after setFollowing, so it sees any state that setFollowing
        // changed synchronously.
        externalClickListener?.onClick(this)
    }

    private fun handleUnfollowClick(view: View) {
        setFollowing(false)
        externalClickListener?.onClick(this)
    }

    /**
     * Only the positive button unfollows, passing the section's unfollow ad metric when adMetrics
     * is present, and then shows the unfollowed message; cancelling leaves the section followed.
     */
    private fun showUnfollowConfirmation(section: Section) {
        val builder = DialogBuilder()
        builder.setTitle(StringRes.unfollow_confirmation_title)
        builder.setMessage(StringUtils.format(resources.getString(StringRes.unfollow_confirmation_message), section.displayTitle))
        builder.setPositiveButton(StringRes.unfollow_confirm)
        builder.setNegativeButton(StringRes.cancel)
        builder.setPositiveCallback(object : DialogCallback() {
            override fun onPositiveButtonClicked(dialog: DialogFragment) {
                FlipboardManager.instance.user.unfollowSection(section,
                        true, from,
                        section.adMetrics?.unfollow,
                        ad)
                showMessageRes(this@FollowButton, context,
                        StringRes.unfollowed_message,
                        -1)
            }
        })
        builder.showDialog(activity, "unfollow_confirmation")
    }

    /**
     * Reacts only when no onFollowButtonClicked callback is set, and only to events whose section
     * matches the bound section's remote id, so follows of other sections don't flip this button.
     */
    private fun onFollowingChanged(event: FollowingChanged) {
        val followedSection = event.section
        if (onFollowButtonClicked == null) {
            section?.let {
                if (it.matchesRemoteId(followedSection.remoteId)) {
                    followingFlipper.setFlipperFollowing(followedSection.isFollowing)
                }
            }
        }
    }

    /**
     * Opens the topic picker only for topics, only for users who don't need an account, and only
     * while the dynamic feed count is below the configured maximum; e.g. with a maximum of 10, a
     * count of 9 shows the sheet and 10 does not. Dismissing the sheet opens the followed topic.
     */
    private fun tryShowPersonalizeSheet(section: Section) {
        val user = FlipboardManager.instance.user
        if (section.isTopic && !user.needsFlipboardAccount()) {
            val isOverLimit = FavoritesManager.countDynamicFeeds() >= ConfigManager.getConfig().maxFavoritesCount
            if (!isOverLimit) {
                onShowPersonalizeSheet?.invoke()
                TopicPickerSheet
                        .show(activity, section,
                                UsageEvent.MethodEventData.personalize,
                                "follow_button", StringRes.personalize_sheet_title, StringRes.personalize_sheet_action,
                                onSheetDismissedCallback = {
                                    TopicNavigator.openFollowedTopic(activity, section, "follow_button", it)
                                })
            }
        }
    }

    /**
     * Branches are tried in order and the first match wins: a follow that requires an account from
     * a local-only user goes to FollowActions; a follow with pending account details signs in and
     * retries; a profile for a user who needs an account shows a login dialog, for follow and
     * unfollow alike; then the sidebar limit; then a plain follow or an unfollow confirmation.
     * None of these branches touches the flipper.
     */
    private fun setFollowing(following: Boolean) {
        section?.let { s ->
            onFollowButtonClicked?.let {
                // With a callback set, the caller owns the follow logic and the flipper shows the
                // clicked state right away.
                it(s, following)
                followingFlipper.setFlipperFollowing(following)
            } ?: run {
                when {
                    following && requireAccount && FlipboardManager.instance.user.isLocalOnly -> {
                        FollowActions.follow(activity, s.toValidSectionLink(), false, from,
                                source = "briefing_plus_follow")
                    }
                    following && SignInManager.hasPendingAccountDetails() && requireAccount -> {
                        AccountLoginActivity.startForResult(activity,
                                from,
                                FollowSignInReason(s.displayTitle)) { result ->
                            if (result.isSuccess) {
                                // Re-runs the whole branch choice with the same value once sign-in
                                // succeeds; nothing happens on failure.
                                setFollowing(following)
                            }
                        }
                    }
                    s.isProfile && FlipboardManager.instance.user.needsFlipboardAccount() -> {
                        val loginMessageDialog = DialogBuilder()
                        loginMessageDialog.setTitle(StringRes.login_required_title)
                        loginMessageDialog.setMessageRes(StringRes.login_required_message)
                        loginMessageDialog.setPositiveButton(StringRes.login_button)
                        loginMessageDialog.setNegativeButton(StringRes.cancel)
                        loginMessageDialog.setPositiveCallback(object : DialogCallback() {
                            override fun onPositiveButtonClicked(dialog: DialogFragment) {
                                AccountLoginActivity.startForResult(activity, "follow_button",
                                        ProfileFollowSignInReason(s.displayTitle)) { result ->
                                    if (result.isSuccess) {
                                        setFollowing(following)
                                    }
                                }
                            }
                        })
                        loginMessageDialog.show(activity.supportFragmentManager, "login")
                    }
                    // With a sidebar and two or fewer sections, the section is not unfollowed and
                    // a message is shown instead. This check runs only when unfollowing.
                    !following && s.hasSidebar && FlipboardManager.instance.user.sections.size <= 2 -> {
                        activity.sharePanel.show(context.getString(StringRes.min_sections_message))
                    }
                    following -> {
                        // The trailing lambda receives a Section and passes it to
                        // tryShowPersonalizeSheet; the followed message below is shown as soon as
                        // addSectionAsync returns.
                        FlipboardManager.instance.user.addSectionAsync(s, true, true, from, null, ad, null) {
                                    tryShowPersonalizeSheet(it)
                                }
                        showMessage(this, StringUtils.format(context.getString(StringRes.followed_message), s.displayTitle), -1)
                    }
                    else -> {
                        // The dialog is only built and shown here, so the section is marked
                        // pending before the user answers; the actual unfollow happens in the
                        // dialog's positive callback.
                        showUnfollowConfirmation(s)
                        FlipboardManager.instance.user.addPendingSection(s)
                    }
                }
            }
        }
    }

    /**
     * Centers the following button, or aligns it to the end and centers it vertically.
     */
    fun setFollowingButtonCentered(isCentered: Boolean) {
        val layoutParams = followingButtonView.layoutParams as LayoutParams
        layoutParams.gravity = if (isCentered) Gravity.CENTER else Gravity.END or Gravity.CENTER_VERTICAL
        // Assigning the params back triggers a new layout so the gravity change takes effect.
        followingButtonView.layoutParams = layoutParams
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Syncs the flipper from the section on attach, because FollowingChanged events are only
        // received after the subscription below starts.
        section?.let {
            if (onFollowButtonClicked == null) {
                followingFlipper.setFlipperFollowing(it.isFollowing)
            }
        }
        // Skipped when isInEditMode is true, i.e. when rendered by layout tools. Only
        // FollowingChanged events pass the filter; they go through bindTo(this), are observed on
        // the main thread and handed to onFollowingChanged.
        if (!isInEditMode) {
            Account2.eventBus
                    .events()
                    .filter { it is FollowingChanged }
                    .map { it as FollowingChanged }
                    .bindTo(this)
                    .observeOnMainThread()
                    .doOnNext { onFollowingChanged(it) }
                    .subscribe()
        }
    }

    fun setFeedId(feedId: String) {
        this.feedId = feedId
    }

    fun setSection(section: Section) {
        this.section = section
        // The empty let keeps the stored state out of the flipper while a callback is set; only
        // the run branch syncs it.
        onFollowButtonClicked?.let { } ?: run {
            this.followingFlipper.setFlipperFollowing(section.isFollowing)
        }
    }

    /**
     * Each branch sets the same four properties from its own resource set, so repeated calls can
     * switch back and forth.
     */
    fun setInverted(inverted: Boolean) {
        if (inverted) {
            followButtonView.setBackgroundResource(DrawableRes.follow_button_inverted_bg)
            followButtonView.setTextColor(context.getColorCompat(ColorRes2.follow_text_inverted))
            followingButtonView.setBackgroundResource(DrawableRes.following_button_inverted_bg)
            followingButtonView.setDefaultColorResource(ColorRes2.following_icon_inverted)
        } else {
            followButtonView.setBackgroundResource(DrawableRes.follow_button_bg)
            followButtonView.setTextColor(context.getColorCompat(ColorRes2.follow_text))
            followingButtonView.setBackgroundResource(DrawableRes.following_button_bg)
            followingButtonView.setDefaultColorResource(ColorRes2.following_icon)
        }
    }

    override fun setOnClickListener(onClickListener: View.OnClickListener?) {
        // The listener is stored rather than installed on the FrameLayout, so only the two inner
        // buttons' handlers call it; clicks elsewhere on this view don't reach it.
        this.externalClickListener = onClickListener
    }

    /**
     * Child 1 is the following view and child 0 the follow view; displayedChild is assigned only
     * when it differs from the target.
     */
    fun ViewFlipper.setFlipperFollowing(following: Boolean) {
        if (following && displayedChild != 1) {
            displayedChild = 1
        } else if (!following && displayedChild != 0) {
            displayedChild = 0
        }
    }
}

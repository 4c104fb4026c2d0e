package flipboard.gui

import actions.getActivity
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.common.StringUtils
import app.common.ViewUtils
import app.resources.R.dimen as DimenRes
import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK
import app.resources.R.string as StringRes
import flipboard.gui.section.GroupMagazineManager
import flipboard.model.Invite
import flipboard.service.Section
import flipboard.service.getConfigSetting
import flipboard.util.ImageLoader
import flipboard.util.SignInManager

class InviteCardView(context: Context) : MarginViewGroup(context) {

    private val backgroundImageView: FLMediaView by bindView(IdRes.invite_background_image)
    private val titleTextView: TextView by bindView(IdRes.invite_title)
    private val avatarImageView: FLMediaView by bindView(IdRes.invite_author_avatar)
    private val authorTextView: TextView by bindView(IdRes.invite_author_name)
    private val coverView: View by bindView(IdRes.invite_cover)
    private val borderThicknessPx: Int by bindDimen(DimenRes.invite_avatar_border_thickness)
    private val inviteViewHolder = ActionBannerView(getActivity())

    init {
        LayoutInflater.from(context).inflate(ResourceIdsK.invite_card_view, this)
    }

    fun bind(section: Section, invite: Invite, onDismissed: (Boolean) -> Unit) {
        titleTextView.setText(invite.title)
        ImageLoader.newBuilder(context)
                .load(getConfigSetting().defaultMagazineImageURLString)
                .into(backgroundImageView)
        // The avatar is loaded only when an author image exists; otherwise the avatar view is
        // hidden.
        if (invite.authorImage != null) {
            avatarImageView.visibility = View.VISIBLE
            ImageLoader.newBuilder(getActivity())
                    .border(borderThicknessPx, Color.WHITE)
                    .load(invite.authorImage)
                    .into(avatarImageView)
        } else {
            avatarImageView.visibility = View.GONE
        }
        authorTextView.setText(getActivity().getString(StringRes.invite_author_format, invite.authorDisplayName))

        inviteViewHolder.titleTextView.setText(StringRes.invite_banner_title)
        inviteViewHolder.descriptionTextView.setText(StringUtils.format(getActivity().getString(StringRes.invite_banner_description_format), invite.authorDisplayName, invite.title))

        inviteViewHolder.actionButtonPrimary.setText(StringRes.invite_accept)
        inviteViewHolder.actionButtonPrimary.visibility = View.VISIBLE
        inviteViewHolder.actionButtonPrimary.setOnClickListener { onAcceptClicked(this, section, invite, onDismissed, it) }

        inviteViewHolder.actionButtonSecondary.visibility = View.VISIBLE
        inviteViewHolder.actionButtonSecondary.setText(StringRes.invite_dismiss)
        inviteViewHolder.actionButtonSecondary.setOnClickListener { onDismissClicked(onDismissed, it) }
        // The banner is added only when it has no parent yet, so calling bind again on the same
        // card reuses the banner already added.
        if (inviteViewHolder.parent == null) {
            addView(inviteViewHolder)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val availableWidth = r - l
        val top = 0
        val left = top
        var next = top
        // The background is laid out at the top-left across the full width, and its return value
        // is not added to next, so it sits under the cover.
        layoutTop(backgroundImageView, left, top, availableWidth, 17)
        next += layoutTop(coverView, left, next, availableWidth, 1)
        // layoutTop takes (view, top, left, right, gravity): next, the cover's height, is the
        // banner's top, so the banner sits below the cover.
        layoutTop(inviteViewHolder, next, left, availableWidth, 1)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = ViewUtils.cardHeight()
        setMeasuredDimension(width, height)
        // The background is measured to exactly the card height from ViewUtils.cardHeight,
        // whatever the parent's height spec says.
        measureChildView(backgroundImageView, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        // The banner is measured first, capped at the card height, so its measured height can be
        // reserved before the cover is sized.
        measureChildView(inviteViewHolder, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))
        val inviteViewHolderHeight = getMeasuredHeightWithMargins(inviteViewHolder)
        // The cover fills whatever height the banner leaves free
        measureChildWithMargins(coverView, widthMeasureSpec, 0, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY), inviteViewHolderHeight)
    }

    companion object {
        private fun onAcceptClicked(view: InviteCardView, section: Section, invite: Invite, onDismissed: (Boolean) -> Unit, touchedView: View) {
            // When account details are pending, the login dialog runs first and the invite is
            // accepted only from its callback.
            if (SignInManager.hasPendingAccountDetails()) {
                GroupMagazineManager.showInviteLoginDialog(view.getActivity(), section, invite, {
                    view.showInviteDialog(section, invite, onDismissed)
                })
            } else {
                view.showInviteDialog(section, invite, onDismissed)
            }
        }

        /**
         * Dismissing always reports false to onDismissed.
         */
        private fun onDismissClicked(onDismissed: (Boolean) -> Unit, touchedView: View) = onDismissed(false)
    }
    private fun showInviteDialog(section: Section, invite: Invite, onDismissed: (Boolean) -> Unit) {
        // The primary button shows a loading state until acceptInvite calls back, then resets
        // before the result is passed to onDismissed.
        inviteViewHolder.actionButtonPrimary.startLoading(resources.getString(StringRes.invite_accepting))
        GroupMagazineManager.acceptInvite(getActivity(), section, invite) {
            inviteViewHolder.actionButtonPrimary.resetState()
            onDismissed(it)
        }
    }
}

/*
 * Shows the user's blocked accounts as a list that can be toggled, and sends unblock requests for
 * the ones switched off when the screen closes. onCreate builds the adapter, shows a progress
 * dialog and fetches the blocked users. The response is wrapped into items and submitted to the
 * adapter, whose list-change callback shows or hides the empty view. Each row's button flips its
 * item's isChecked flag in memory only. When the activity pauses while finishing,
 * updateBlockedUsers reads the adapter's current list and sends one request with every unchecked
 * user ID.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import actions.FeedTextUtils

import flipboard.gui.FlipToast
import flipboard.gui.Popover
import flipboard.model.FeedSectionLink
import flipboard.model.flapresponse.BlockedUsersResponse
import flipboard.service.FlipboardManager

import app.resources.R.attr as ColorRes
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import resources.R.layout as LayoutRes
import app.resources.R.string as StringRes

import app.common.ColorUtils
import app.common.getDrawableOrThrow
import app.common.getThemeValue
import app.common.observeOnMainThread
import app.common.subscribeOnIo

import rx.ActivityTransformers
import observers.ObserverAdapter

class ManageBlockedUsersActivity : FlipboardActivity() {
    /**
     * Assigned in onCreate before the fetch starts, so the load callback and onPause always find
     * it initialized.
     */
    private lateinit var blockAdapter: BlockedUserAdapter

    private fun onBlockedUsersLoaded(response: BlockedUsersResponse) {
        // Every item starts checked, meaning still blocked. Submitting the list fires
        // onCurrentListChanged, which toggles the empty view.
        blockAdapter.submitList(response.items.map { BlockedUserItem(it) })
        // The progress dialog is dismissed here, or by the error handler when the load fails.
        dismissProgressDialog()
    }

    // Users the list no longer marks as blocked are unblocked on the server.
    private fun updateBlockedUsers() {
        // Reads the same item objects the row buttons toggle, so each click is seen here even
        // though the adapter is never notified. Before the load completes the list is empty and
        // nothing is sent. Example: three users with only the second toggled off give a
        // one-element ID list.
        val userIds = blockAdapter.currentList.filter {
            !it.isChecked
        }.map {
            it.user.userID
        }
        // No request is made when every user is still checked.
        if (userIds.isNotEmpty()) {
            FlipboardManager.instance.flapClient.client
                .unblockUsers(userIds, "flipboard")
                .compose(ActivityTransformers.from(this))
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnError {
                    // Both the unblock request and the initial load report errors to the user.
                    onLoadError(it)
                }
                .subscribe(ObserverAdapter())
        }
    }

    /**
     * The Throwable is not inspected; the toast text is the same whichever request failed.
     */
    private fun onLoadError(error: Throwable) {
        FlipToast.showError(this, getString(StringRes.unblock_error_message))
    }

    /**
     * Fills the shared empty-state layout with the blocked-list texts and returns its root so the
     * adapter callback can show or hide it. The '⋮' character in the message is replaced by the
     * tinted more_vertical icon.
     */
    private fun setupEmptyView(): View {
        findViewById<TextView>(IdRes.mute_list_empty_title).setText(StringRes.block_list_empty_title)
        val drawable = ColorUtils.tintDrawable(
            getDrawableOrThrow(DrawableRes.more_vertical),
            getThemeValue(ColorRes.icon_color)
        )
        val aboutBlocksText = findViewById<TextView>(IdRes.mute_list_empty_message)
        FeedTextUtils.replaceCharWithDrawable(
            aboutBlocksText,
            getString(StringRes.block_list_empty_message),
            drawable,
            '⋮'
        )
        // Tapping the info view opens a popover anchored to that view.
        findViewById<View>(IdRes.mute_list_empty_info).setOnClickListener { showInfoPopup(it) }
        return findViewById(IdRes.mute_list_empty_root)
    }

    private fun showInfoPopup(anchor: View) {
        Popover(
            this,
            anchor,
            Popover.Orientation.VERTICAL,
            hintText = StringRes.block_list_info,
            alternateLayout = false
        ).apply {
            // Set before show() so it already applies when the popover appears.
            consumeTouch = true
            show()
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(LayoutRes.activity_manage_blocked_users)
        getToolbar()?.title = getText(StringRes.blocked_users_title)
        val emptyView = setupEmptyView()
        // Stays hidden until the adapter reports an empty list, so it does not appear during
        // loading, and it stays hidden if the load fails because no list is ever submitted then.
        emptyView.isVisible = false
        // Dismissed either in onBlockedUsersLoaded or in the error handler below.
        createProgressOptions().show()
        // The adapter is created and stored before the request starts because onBlockedUsersLoaded
        // submits to blockAdapter.
        findViewById<RecyclerView>(IdRes.blocked_users_list).adapter = BlockedUserAdapter { isEmpty ->
            emptyView.isVisible = isEmpty
        }.also {
            blockAdapter = it
        }

        FlipboardManager.instance.flapClient.client
            .getBlockedUsers("flipboard")
            .compose(ActivityTransformers.from(this))
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext(::onBlockedUsersLoaded)
            .doOnError {
                // onBlockedUsersLoaded is not reached on failure, so the dialog must be dismissed
                // here as well.
                dismissProgressDialog()
                onLoadError(it)
            }
            .subscribe(ObserverAdapter())
    }

    override fun onPause() {
        super.onPause()
        // Unblocking happens only when the screen is being closed. A pause for any other reason
        // keeps the toggles in memory without sending them.
        if (isFinishing) {
            updateBlockedUsers()
        }
    }

    override fun getScreenName() = "manage_blocked_users"

    /**
     * isChecked true means the user stays blocked. It is mutable and is flipped in place by the
     * row button.
     */
    private inner class BlockedUserItem(
        val user: FeedSectionLink,
        var isChecked: Boolean = true
    )

    private inner class BlockedUserViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val nameView: TextView = root.findViewById(IdRes.mute_list_item_name)
        val muteButton: Button = root.findViewById(IdRes.mute_list_item_mute)

        /**
         * A checked (blocked) row shows the unblock label with the button unselected. An unchecked
         * row shows the block label with the button selected, so the label offers the opposite of
         * the current state.
         */
        fun bindMuteState(isChecked: Boolean) {
            muteButton.isSelected = !isChecked
            if (isChecked) {
                muteButton.setText(StringRes.unblock_button)
            } else {
                muteButton.setText(StringRes.block_button)
            }
        }
    }

    private inner class BlockedUserAdapter(
        private val onListUpdated: (isEmpty: Boolean) -> Unit
    ) : ListAdapter<BlockedUserItem, BlockedUserViewHolder>(
        object : DiffUtil.ItemCallback<BlockedUserItem>() {
            /**
             * Rows are matched by FeedSectionLink equality, and their contents compare only the
             * checked flag.
             */
            override fun areItemsTheSame(oldItem: BlockedUserItem, newItem: BlockedUserItem): Boolean {
                return oldItem.user == newItem.user
            }

            override fun areContentsTheSame(oldItem: BlockedUserItem, newItem: BlockedUserItem): Boolean {
                return oldItem.isChecked == newItem.isChecked
            }

        }
    ) {

        override fun onCurrentListChanged(previousList: MutableList<BlockedUserItem>, currentList: MutableList<BlockedUserItem>) {
            super.onCurrentListChanged(previousList, currentList)
            // Runs after each submitted list is committed, so the empty view follows the list
            // actually displayed.
            onListUpdated(currentList.isEmpty())
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlockedUserViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(LayoutRes.mute_list_row, parent, false)
            return BlockedUserViewHolder(view)
        }

        override fun onBindViewHolder(holder: BlockedUserViewHolder, position: Int) {
            val item = getItem(position)
            holder.nameView.text = item.user.title
            holder.bindMuteState(item.isChecked)
            // The listener is replaced on every bind, so a recycled row always toggles the item it
            // currently shows.
            holder.muteButton.setOnClickListener {
                onBlockClicked(item, holder, it)
            }
        }

        private fun onBlockClicked(item: BlockedUserItem, holder: BlockedUserViewHolder, v: View) {
            // Mutates the item and rebinds only this holder without notifying the adapter. Later
            // binds still read the right state because the flag lives on the shared item object.
            item.isChecked = !item.isChecked
            holder.bindMuteState(item.isChecked)
        }
    }
}

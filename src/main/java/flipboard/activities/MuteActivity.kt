/*
 * Lists the user's muted source domains and muted authors from a user-state snapshot, lets each
 * entry be toggled, and unmutes the unchecked ones when the screen closes. onCreate takes the
 * snapshot first and then creates the adapter, whose initializer builds separate author and source
 * item lists from it and submits them combined. Row buttons flip each item's isChecked flag in
 * place, and those same objects remain in the adapter's typed lists. When the activity pauses
 * while finishing, saveChanges collects the unchecked authors and domains, passes them to the user
 * object and sets RESULT_OK.
 */
package flipboard.activities

import android.app.Activity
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

import flipboard.service.FlipboardManager
import flipboard.gui.Popover
import flipboard.model.UserState

import app.resources.R.attr as ColorRes
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import resources.R.layout as LayoutRes
import app.resources.R.string as StringRes

import app.common.ColorUtils
import app.common.getDrawableOrThrow
import app.common.getThemeValue

class MuteActivity : FlipboardActivity() {
    /**
     * Must be set before MuteAdapter is constructed, because the adapter's initializer reads it
     * through the outer instance.
     */
    private lateinit var state: UserState.State
    private lateinit var muteAdapter: MuteAdapter

    // Entries the user unchecked are unmuted when the screen is left.
    private fun saveChanges() {
        val adapter = muteAdapter
        // Reads the adapter's typed list rather than the displayed one; this works because both
        // hold the same item objects. Example: muted authors A and B with only B unchecked yield a
        // list holding just B's MutedAuthor.
        val muteAuthors = adapter.mutedAuthorItems.filter { item ->
            !item.isChecked
        }.map { item ->
            item.author
        }
        // Each unmute call is made only when it has at least one entry.
        if (muteAuthors.isNotEmpty()) {
            FlipboardManager.instance.user.unmuteAuthors(muteAuthors)
        }
        val muteSources = adapter.mutedSourceItems.filter { item ->
            !item.isChecked
        }.map { item ->
            item.name
        }
        if (muteSources.isNotEmpty()) {
            FlipboardManager.instance.user.unmuteSourceDomains(muteSources)
        }
        // Set whenever changes are saved, even if nothing was unchecked.
        setResult(Activity.RESULT_OK)
    }

    /**
     * Fills the shared empty-state layout with the mute texts, replacing the '⋮' character in the
     * message with the tinted more_vertical icon, and returns the root for the adapter callback to
     * show or hide.
     */
    private fun setupEmptyView(): View {
        findViewById<TextView>(IdRes.mute_list_empty_title).setText(StringRes.mute_list_empty_title)
        val drawable = ColorUtils.tintDrawable(
            getDrawableOrThrow(DrawableRes.more_vertical),
            getThemeValue(ColorRes.icon_color)
        )
        val aboutBlocksText = findViewById<TextView>(IdRes.mute_list_empty_message)
        FeedTextUtils.replaceCharWithDrawable(
            aboutBlocksText,
            getString(StringRes.mute_list_empty_message),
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
            hintText = StringRes.mute_list_info,
            alternateLayout = false
        ).apply {
            // Set before show() so it already applies when the popover appears.
            consumeTouch = true
            show()
        }
    }

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Returns before the state is read or the layout is set when the activity is already
        // finishing.
        if (isFinishing) {
            return
        }

        // The list is built from this state once, in the adapter's initializer, and nothing here
        // rebuilds it.
        state = FlipboardManager.instance.user.newUserStateSnapshot().state

        setContentView(LayoutRes.activity_mute)
        getToolbar()?.title = getText(StringRes.muted_title)
        val emptyView = setupEmptyView()
        // Hidden at first. The adapter's initializer then submits the list, and the callback
        // decides visibility from there.
        emptyView.isVisible = false
        findViewById<RecyclerView>(IdRes.mute_list).adapter = MuteAdapter { isEmpty ->
            emptyView.isVisible = isEmpty
        }.also {
            muteAdapter = it
        }
    }

    override fun onPause() {
        super.onPause()
        if (isFinishing) {
            saveChanges()
        }
    }

    override fun getScreenName() = "mute"

    /**
     * isChecked true means the entry stays muted. The name is both the row label and the diff
     * identity.
     */
    private abstract inner class MuteItem(
        val name: String,
        var isChecked: Boolean = true
    )

    /**
     * The label falls back from display name to username, then to an empty string.
     */
    private inner class MutedAuthorItem(val author: UserState.MutedAuthor) :
            MuteItem(author.authorDisplayName ?: author.authorUsername ?: "")

    /**
     * The name is the muted source domain itself.
     */
    private inner class MutedSourceItem(name: String) : MuteItem(name)

    private inner class MuteViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val nameView: TextView = root.findViewById(IdRes.mute_list_item_name)
        val muteButton: Button = root.findViewById(IdRes.mute_list_item_mute)

        /**
         * Checked rows show the unmute label with the button unselected. Unchecked rows show the
         * mute label with the button selected.
         */
        fun bindMuteState(isChecked: Boolean) {
            muteButton.isSelected = !isChecked
            if (isChecked) {
                muteButton.setText(StringRes.unmute_button)
            } else {
                muteButton.setText(StringRes.mute_button)
            }
        }
    }

    private inner class MuteAdapter(
            private val onListUpdated: (isEmpty: Boolean) -> Unit
    ) : ListAdapter<MuteItem, MuteViewHolder>(
        object : DiffUtil.ItemCallback<MuteItem>() {
            override fun areItemsTheSame(oldItem: MuteItem, newItem: MuteItem): Boolean {
                // Items match by label only, so two entries with the same text count as the same
                // item.
                return oldItem.name == newItem.name
            }

            override fun areContentsTheSame(oldItem: MuteItem, newItem: MuteItem): Boolean {
                return oldItem.isChecked == newItem.isChecked
            }

        }
    ) {
        // These hold the same objects as the submitted list. They are kept typed so saveChanges
        // can map authors and domains without casting.
        val mutedAuthorItems: MutableList<MutedAuthorItem>
        val mutedSourceItems: MutableList<MutedSourceItem>

        init {
            val mutedSourceItems = mutableListOf<MutedSourceItem>()
            state.data?.mutedSourceDomains?.let { mutedSourceDomains ->
                mutedSourceItems.addAll(mutedSourceDomains.map { MutedSourceItem(it) })
            }
            this.mutedSourceItems = mutedSourceItems

            val mutedAuthorItems = mutableListOf<MutedAuthorItem>()
            state.data?.mutedAuthors?.let { mutedAuthors ->
                mutedAuthorItems.addAll(mutedAuthors.map { MutedAuthorItem(it) })
            }
            this.mutedAuthorItems = mutedAuthorItems


            // Sources come first, then authors. Example: domains [a.com] and authors [X] display
            // as a.com followed by X. The local lists above shadow the properties, which is why
            // the assignments use this.
            submitList(mutedSourceItems + mutedAuthorItems)
        }

        override fun onCurrentListChanged(previousList: MutableList<MuteItem>, currentList: MutableList<MuteItem>) {
            super.onCurrentListChanged(previousList, currentList)
            // Runs after each committed list, including the one submitted from the initializer, so
            // the empty view matches what is shown.
            onListUpdated(currentList.isEmpty())
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MuteViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(LayoutRes.mute_list_row, parent, false)
            return MuteViewHolder(view)
        }

        override fun onBindViewHolder(holder: MuteViewHolder, position: Int) {
            val item = getItem(position)
            // Both branches bind the row the same way and differ only in which click handler they
            // attach.
            when (item) {
                is MutedAuthorItem -> {
                    holder.nameView.text = item.name
                    holder.bindMuteState(item.isChecked)
                    holder.muteButton.setOnClickListener {
                        onMuteAuthorClicked(item, holder, it)
                    }
                }
                is MutedSourceItem -> {
                    holder.nameView.text = item.name
                    holder.bindMuteState(item.isChecked)
                    holder.muteButton.setOnClickListener {
                        onMuteSourceClicked(item, holder, it)
                    }
                }
            }
        }

        // Flips the flag on the shared item and rebinds only this holder without notifying the
        // adapter. onMuteSourceClicked does the same for domains.
        private fun onMuteAuthorClicked(item: MuteItem, holder: MuteViewHolder, v: View) {
            item.isChecked = !item.isChecked
            holder.bindMuteState(item.isChecked)
        }

        private fun onMuteSourceClicked(item: MuteItem, holder: MuteViewHolder, v: View) {
            item.isChecked = !item.isChecked
            holder.bindMuteState(item.isChecked)
        }
    }
}

/*
 * Drives a loading-failed panel inside a given view. The constructor finds the title, subtitle and
 * action button and wires the button to the caller's click handler. update() chooses the offline
 * or default texts from the network monitor and then shows the panel, while hide() sets it to
 * GONE. The four texts are held as lazyString holders and are read only when update() picks them.
 */
package ads

import android.view.View
import android.widget.TextView
import app.resources.R.id as IdRes
import app.resources.R.string as StringRes
import flipboard.gui.lazyString
import flipboard.service.FlipboardManager

internal class LoadingFailedViewHolder(
    private val itemView: View,
    onActionClick: (View) -> Unit,
) {

    // Set up lazy string resources
    private val titleDefault = itemView.lazyString(StringRes.loading_failed_title_default)
    private val subtitleDefault = itemView.lazyString(StringRes.loading_failed_subtitle_default)
    private val titleOffline = itemView.lazyString(StringRes.loading_failed_title_offline)
    private val subtitleOffline = itemView.lazyString(StringRes.loading_failed_subtitle_offline)

    private val titleView: TextView = itemView.findViewById(IdRes.loadingFailedTitle)
    private val subtitleView: TextView = itemView.findViewById(IdRes.loadingFailedSubtitle)
    private val actionButton: View = itemView.findViewById(IdRes.loadingFailedActionButton)

    init {
        actionButton.setOnClickListener(onActionClick)
    }

    fun hide() {
        itemView.visibility = View.GONE
    }

    /**
     * Connectivity is checked on every call, so calling this again after the device reconnects
     * switches to the default texts.
     */
    fun update() {
        val manager = FlipboardManager.instance
        if (manager.networkMonitor.isOffline) {
            titleView.text = offlineTitle
            subtitleView.text = offlineSubtitle
        } else {
            titleView.text = defaultTitle
            subtitleView.text = defaultSubtitle
        }
        // The panel is made visible only after both texts are set.
        itemView.visibility = View.VISIBLE
    }

    /**
     * These getters unwrap the lazyString holders, so update() reads plain Strings.
     */
    private val offlineTitle: String
        get() = titleOffline.value

    private val offlineSubtitle: String
        get() = subtitleOffline.value

    private val defaultTitle: String
        get() = titleDefault.value

    private val defaultSubtitle: String
        get() = subtitleDefault.value
}

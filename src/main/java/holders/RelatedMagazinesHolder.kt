/*
 * Shows a fixed title above a vertical list with one text row per magazine the holder is bound
 * with. Each row opens its magazine when tapped. Opening finds or creates the section for the
 * magazine's remote id and opens its section page from the activity that holds the tapped view.
 */
package holders

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import actions.SocialActions
import actions.getActivity
import app.resources.R.string as StringRes
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The magazines the item was flipped into, under its comments; a tap on one opens it.
 */
class RelatedMagazinesHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val titleView = TextView(itemView.context).apply { setText(StringRes.related_magazines_title) }
    private val listView = LinearLayout(itemView.context).apply { orientation = LinearLayout.VERTICAL }

    init {
        (itemView as ViewGroup).apply {
            addView(titleView)
            addView(listView)
        }
    }

    fun bind(magazines: List<Magazine>, section: Section?, feedItem: FeedItem) {
        // The holder is reused across binds, so the old rows are cleared first; otherwise rows
        // from earlier binds would pile up.
        listView.removeAllViews()
        for (magazine in magazines) {
            listView.addView(TextView(itemView.context).apply {
                text = magazine.title
                setOnClickListener { openMagazine(it, magazine) }
            })
        }
    }

    private fun openMagazine(view: View, magazine: Magazine) {
        // A magazine without a remote id opens nothing when tapped.
        val remoteId = magazine.remoteid ?: return
        // The section is looked up or made from the magazine's feed type, title, service and
        // image.
        val magazineSection = FlipboardManager.instance.user.getOrCreateSection(remoteId, magazine.feedType, magazine.title, magazine.service, magazine.imageURL, false)
        // "social_card" is passed to the section page as the place it was opened from.
        SocialActions.openSectionPage(view.getActivity(), magazineSection, "social_card")
    }
}

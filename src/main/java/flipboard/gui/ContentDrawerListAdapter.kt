/*
 * Flattens the given items into rows once, when the adapter is built: a carousel card gives way to
 * its own sections when carousels are shown and to nothing otherwise, and every other item stays
 * one row. getView reuses a TextView when it is given one, sets the title and weight for each row
 * type, and wires a tap only on sections that have a remote id. That tap opens the section through
 * SectionNavigator under the group id, or "explore" when there is none.
 */
package flipboard.gui

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.common.ViewUtils
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionNavigator
import flipboard.model.CarouselCard
import flipboard.model.ConfigFolder
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader

/**
 * The rows of one explore group, one line each: headers in bold, sections, folders and the
 * sections of a carousel by title. Tapping a section opens it.
 */
class ContentDrawerListAdapter(
    private val activity: FlipboardActivity,
    items: List<ContentDrawerListItem>,
    private val groupId: String?,
    showCarousels: Boolean
) : BaseAdapter() {

    /**
     * For example, [header, carousel of 3 sections, folder] gives 5 rows with carousels shown, and
     * 2 without.
     */
    private val rows: List<ContentDrawerListItem> = items.flatMap {
        if (it is CarouselCard) (if (showCarousels) it.sections else emptyList()) else listOf(it)
    }

    override fun getCount(): Int = rows.size

    override fun getItem(position: Int): ContentDrawerListItem = rows[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Only sections can be picked, so headers and folders are shown but not tappable as list
     * items.
     */
    override fun isEnabled(position: Int): Boolean = rows[position] is ConfigSection

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val padding = ViewUtils.dpToPx(16)
        // Padding is set only on a new view; a reused view keeps it, so each branch below sets its
        // own typeface.
        val textView = convertView as? TextView ?: TextView(parent.context).apply { setPadding(padding, padding, padding, padding) }
        when (val item = rows[position]) {
            is ContentDrawerListItemHeader -> {
                textView.text = item.title
                textView.setTypeface(null, android.graphics.Typeface.BOLD)
            }
            is ConfigSection -> {
                textView.text = item.title
                textView.setTypeface(null, android.graphics.Typeface.NORMAL)
            }
            is ConfigFolder -> {
                textView.text = item.title
                textView.setTypeface(null, android.graphics.Typeface.NORMAL)
            }
            else -> textView.text = null
        }
        // The listener is set on every call, and is null for rows that are not sections or have no
        // remote id, so a reused view never keeps another row's tap.
        textView.setOnClickListener((rows[position] as? ConfigSection)?.remoteid?.let { remoteId ->
            View.OnClickListener { SectionNavigator.forSectionId(remoteId.toString()).navigate(activity, groupId ?: "explore") }
        })
        return textView
    }
}

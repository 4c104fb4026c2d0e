package picker

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.resources.R.string as StringRes

/**
 * Lets the user pick one of the sections they follow to add somewhere: a search row, then those
 * followed sections that are not in the list yet. A pick hands the section to [onAddClick]; the
 * search row calls [onSearchClick].
 */
class SectionPicker(
    activity: FlipboardActivity,
    private val onAddClick: (List<Section>) -> Unit,
    private val inListCheck: Section.() -> Boolean,
    private val onSearchClick: () -> Unit
) {
    private val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    /** The picker, to be shown by the caller. */
    val view: View = ScrollView(activity).apply { addView(rows) }

    init {
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        rows.addView(row(activity, activity.getString(StringRes.search), padding) { onSearchClick() })
        FlipboardManager.instance.getUserSections()
            .filterNot { it.inListCheck() }
            .forEach { section -> rows.addView(row(activity, section.title, padding) { onAddClick(listOf(section)) }) }
    }

    private fun row(activity: FlipboardActivity, title: CharSequence?, padding: Int, onClick: () -> Unit): TextView =
        TextView(activity).apply {
            text = title
            setPadding(padding, padding, padding, padding)
            setOnClickListener { onClick() }
        }
}

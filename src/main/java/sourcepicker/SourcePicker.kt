package sourcepicker

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.common.ViewUtils
import app.resources.R
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

/**
 * Picks the sources of a custom magazine: a search row, which hands this picker to
 * [tapSearchViewListener] so a search can add to it, above the sources chosen so far, each removed
 * by a tap. Every change reports the chosen sections to [directUsers].
 */
class SourcePicker(
    private val activity: FlipboardActivity,
    private val directUsers: (List<Section>) -> Unit,
    private val tapSearchViewListener: (SourcePicker) -> Unit
) {
    private val sources = mutableListOf<Section>()
    private val padding = ViewUtils.dpToPx(16)
    private val sourcesView = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    val contentView: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(activity).apply {
            text = activity.getString(R.string.search)
            setPadding(padding, padding, padding, padding)
            setOnClickListener { tapSearchViewListener(this@SourcePicker) }
        })
        addView(sourcesView)
    }

    /** Adds [section] to the sources, unless it is already one of them. */
    fun addSource(section: Section) {
        if (sources.none { it.remoteId == section.remoteId }) {
            sources.add(section)
            onSourcesChanged()
        }
    }

    private fun onSourcesChanged() {
        sourcesView.removeAllViews()
        for (source in sources) {
            sourcesView.addView(TextView(activity).apply {
                text = source.displayTitle
                setPadding(padding, padding, padding, padding)
                setOnClickListener {
                    sources.remove(source)
                    onSourcesChanged()
                }
            })
        }
        directUsers(sources.toList())
    }
}

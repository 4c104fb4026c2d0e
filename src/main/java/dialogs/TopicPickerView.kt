/*
 * Lays out the topic picker's title, message, two buttons and a horizontally scrolling three-row
 * grid of topics backed by TopicSelectionAdapter. The view is the adapter's selection listener, so
 * each selection change enables or dims the positive button. setChoices submits a new list and
 * resets the button to disabled. sectionList and userSelectedChoices read directly from the
 * adapter.
 */
package dialogs

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK

import flipboard.gui.TopicSelectionAdapter
import flipboard.gui.bindView
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager

class TopicPickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr), TopicSelectionAdapter.SelectionListener {
    private val choiceListView by bindView<RecyclerView>(IdRes.topicPickerChoiceList)
    /**
     * Passes this view in as the adapter's selection listener, which routes selection changes to
     * onSelectionChanged.
     */
    val recyclerAdapter = TopicSelectionAdapter(this)
    val titleTextView: TextView
    val messageTextView: TextView
    val positiveButton: TextView
    val negativeButton: TextView

    init {
        inflate(context, ResourceIdsK.topicPickerLayout, this)
        titleTextView = findViewById(IdRes.topicPickerTitle)
        messageTextView = findViewById(IdRes.topicPickerMessage)
        positiveButton = findViewById(IdRes.topicPickerPositiveButton)
        negativeButton = findViewById(IdRes.topicPickerNegativeButton)
        positiveButton.typeface = FlipboardManager.requireInstance().boldTypeface
        negativeButton.typeface = FlipboardManager.requireInstance().boldTypeface
        // Three spans laid out as rows, with the grid scrolling sideways.
        choiceListView.layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.HORIZONTAL)
        choiceListView.adapter = recyclerAdapter
    }

    override fun onSelectionChanged(selection: Set<TopicInfo>) {
        if (selection.isNotEmpty()) {
            positiveButton.isEnabled = true
            positiveButton.alpha = 1f
        } else {
            positiveButton.isEnabled = false
            // Disabled and dimmed to 30% opacity when nothing is selected, so the picker cannot be
            // confirmed with an empty selection.
            positiveButton.alpha = 0.3f
        }
    }

    fun setChoices(choices: List<TopicInfo>) {
        choiceListView.visibility = VISIBLE
        recyclerAdapter.submitList(choices)
        // Starts the button disabled until the adapter reports a selection for the new list.
        this.onSelectionChanged(emptySet())
    }

    val sectionList: List<TopicInfo>
        get() = recyclerAdapter.currentList

    val userSelectedChoices: Set<TopicInfo>
        get() = recyclerAdapter.getSelectedTopics()
}

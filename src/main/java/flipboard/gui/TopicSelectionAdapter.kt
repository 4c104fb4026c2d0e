/*
 * Shows a list of topics as selectable tags and keeps the chosen topics in a set that outlives
 * view recycling, so each rebind restores a tag's selected state. Taps and the optional one-time
 * auto-select of the first row go through the same toggle. That toggle enforces an optional cap
 * and reports the whole set to the listener after every tap. Set the cap, the limit callback and
 * auto-select before rows bind, since they are read only on bind or tap.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import resources.R.layout as LayoutRes
import flipboard.model.TopicInfo

class TopicSelectionAdapter(
    private val listener: SelectionListener?
) : ListAdapter<TopicInfo, TopicTagViewHolder>(TopicDiffCallback()) {

    /**
     * Null means there is no cap on how many topics may be selected.
     */
    private var maxSelections: Int? = null
    /**
     * Receives the title of the earliest-added selected topic when a new selection would pass the
     * cap, or an empty string if that title is null.
     */
    private var limitListener: ((String) -> Unit)? = null
    private val selectedTopics = mutableSetOf<TopicInfo>()
    private var autoSelectFirst: Boolean = false
    /**
     * Set on the first bind of position 0, so auto-select fires once per adapter rather than on
     * every rebind of row 0.
     */
    private var autoSelectDone: Boolean = false

    interface SelectionListener {
        fun onSelectionChanged(selected: Set<TopicInfo>)
    }

    /**
     * Returns the live backing set, so callers see later changes.
     */
    fun getSelectedTopics(): Set<TopicInfo> = selectedTopics

    override fun onBindViewHolder(holder: TopicTagViewHolder, position: Int) {
        val topicInfo = getItem(position)
        holder.topicTagView.setTopicText(topicInfo.title)
        holder.topicTagView.isSelected = selectedTopics.contains(topicInfo)

        holder.topicTagView.setOnClickListener {
            toggleSelection(holder, topicInfo)
        }

        if (autoSelectFirst && !autoSelectDone && position == 0) {
            autoSelectDone = true
            toggleSelection(holder, topicInfo)
        }
    }

    private fun toggleSelection(holder: TopicTagViewHolder, topicInfo: TopicInfo) {
        val newCount = selectedTopics.size + 1
        val limit = maxSelections

        // A tap on an already-selected tag skips the cap check, so it can always be deselected.
        // For example, with a limit of 3 and 3 selected, newCount is 4, so tapping an unselected
        // tag only triggers the limit callback.
        if (limit != null && !holder.topicTagView.isSelected && newCount > limit) {
            limitListener?.invoke(selectedTopics.first().title.orEmpty())
        } else if (selectedTopics.contains(topicInfo)) {
            selectedTopics.remove(topicInfo)
            holder.topicTagView.isSelected = false
        } else {
            selectedTopics.add(topicInfo)
            holder.topicTagView.isSelected = true
        }

        // Called even when the cap blocked the change, and passes the live set rather than a copy.
        listener?.onSelectionChanged(selectedTopics)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicTagViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(LayoutRes.topic_tag_view, parent, false) as TopicTagView
        return TopicTagViewHolder(view)
    }

    fun setMaxSelections(maxSelections: Int?) {
        this.maxSelections = maxSelections
    }

    fun setLimitListener(listener: ((String) -> Unit)?) {
        this.limitListener = listener
    }

    fun setAutoSelectFirst(enabled: Boolean) {
        this.autoSelectFirst = enabled
    }
}

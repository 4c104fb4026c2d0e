package flipboard.gui.board

import ads.TopicGroup2
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.MarginViewGroup
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section

private const val MAX_TOPIC_PER_ROW = 4

/**
 * A model for the list of topics shown by the topic picker, split into rows that fit the view width.
 *
 * A topic group is a set of topics with an optional name.
 *
 * The topic list model is a presentation of several topic groups: the "all topics" group (also
 * containing topics already selected by the user) and additional topic groups as they are added.
 *
 * The topic list model may show the original list, search results, or nothing at all.
 */
class TopicListModel(private val adapter: TopicPickerCloud.TopicCloudAdapter,
                              viewWidth: Int, groupViewLayout: Int, viewLayout: Int, tag: String?) {

    /**
     * Extra groups added after the all-topics group; clearSearch replays them in this order to
     * rebuild the rows.
     */
    private val topicGroups = mutableListOf<TopicGroup2>()
    private val allTopics = TopicGroup2(tag)      // All topics.
    /**
     * Keyed by remoteId, so selecting the same topic twice keeps one entry and toggling it removes
     * it.
     */
    private val selectedTopics = hashMapOf<String /* remoteId */, TopicInfo>()

    private val rows = mutableListOf<ListItem>()  // All topics + headers

    /**
     * Cache of measured widths keyed by title, so a title is measured once even if it appears in
     * several groups.
     */
    private val titleWidths = hashMapOf<String? /* title */, Int>()
    private val tagMeasureView: TopicTagView
    private val maxRowWidth: Int

    /** Rows when displaying search results. */
    private val searchRows = mutableListOf<ListItem>()
    private val searchSelectedTopics = mutableListOf<TopicInfo>()

    private var mode: ListMode = ListMode.ORIGINAL_LIST

    private enum class ListMode { ORIGINAL_LIST, SEARCH_RESULTS, HIDE_ALL }

    /**
     * The group layout is inflated only to read its horizontal padding, and the tag view is
     * measured as its child, so widths match what the list will show.
     */
    init {
        val inflater = LayoutInflater.from(FlipboardManager.getInstance().appContext)
        val groupView = inflater.inflate(groupViewLayout, null) as ViewGroup
        tagMeasureView = inflater.inflate(viewLayout, groupView, false) as TopicTagView
        // Usable width for one row; a topic wider than this can never fit and is dropped by
        // fillRow.
        maxRowWidth = viewWidth - groupView.paddingLeft - groupView.paddingRight
    }

    fun getRows(): List<ListItem> = when (mode) {
        // A fresh empty list each call, so the stored rows are kept for when the mode changes
        // back.
        ListMode.HIDE_ALL -> ArrayList()
        ListMode.SEARCH_RESULTS -> searchRows
        else -> rows
    }

    /**
     * Every mode switch refreshes the whole adapter, since the visible list is swapped as a whole.
     */
    private fun setMode(mode: ListMode) {
        this.mode = mode
        adapter.notifyDataSetChanged()
    }

    /**
     * Moves the topics that fit into the given row out of the list; topics wider than a row are dropped.
     */
    private fun fillRow(curRow: TopicGroupRow, topics: MutableList<TopicInfo>, maxTopicsPerRow: Int): Boolean {
        val topicsToRemove = mutableListOf<TopicInfo>()
        var rowFilled = false
        for (topic in topics) {
            val topicItemWidth = measureTopicWidth(topic)
            if (topicItemWidth > maxRowWidth) {
                topicsToRemove.add(topic)
                continue
            }
            val newRowWidth = curRow.rowWidth + topicItemWidth
            // A row stops at the first topic that does not fit; later, narrower topics wait for
            // the next row, so order is kept.
            if (curRow.topics.size >= maxTopicsPerRow || newRowWidth > maxRowWidth) {
                break
            } else {
                topicsToRemove.add(topic)
                curRow.topics.add(topic)
                curRow.rowWidth = newRowWidth
                rowFilled = true
            }
        }

        // Removed after the loop, because removing while iterating the same list would throw.
        topics.removeAll(topicsToRemove)
        // False when nothing fit, for example when the first remaining topic is too wide for the
        // space left in the row.
        return rowFilled
    }

    private fun rebuildRows(topicGroup: TopicGroup2) {
        // The all-topics group is split from its own list; other groups drop topics whose remoteId
        // is already in all topics, so no topic is shown twice.
        val topicsListToSplit = if (topicGroup == allTopics) allTopics.topics else {
            topicGroup.topics.filterTo(ArrayList()) { topic ->
                allTopics.topics.all { !Section.Factory.sameRemoteId(it.remoteid, topic.remoteid) }
            }
        }
        // A copy is split, so fillRow empties it without touching the group's own topic list.
        val topics = topicsListToSplit.toMutableList()
        // A group with nothing new to show adds neither a header nor rows.
        if (topics.isEmpty()) {
            return
        }
        // New rows are always appended, so the insertion starts at the current end of the list.
        val indexOfInsertion = rows.size
        var itemsAdded = 0
        topicGroup.name?.let {
            if (it.isNotBlank()) {
                rows.add(HeaderRow(it))
                itemsAdded++
            }
        }

        // Ends because every pass removes at least one topic: one that fits an empty row, or one
        // too wide, which is dropped. An empty row may be added when only a too-wide topic
        // remains.
        while (topics.isNotEmpty()) {
            val row = TopicGroupRow()
            fillRow(row, topics, MAX_TOPIC_PER_ROW)
            rows.add(row)
            itemsAdded++
        }

        // In other modes the adapter shows other rows; setMode will refresh it when the original
        // list returns.
        if (mode == ListMode.ORIGINAL_LIST) {
            adapter.notifyItemRangeInserted(indexOfInsertion, itemsAdded)
        }
    }

    private fun measureTopicWidth(topic: TopicInfo): Int {
        // Measured unconstrained so the width is the tag's natural size, margins included.
        return titleWidths[topic.title] ?: run {
            tagMeasureView.setTopicText(topic.title)
            tagMeasureView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            MarginViewGroup.getMeasuredWidthWithMargins(tagMeasureView).also {
                titleWidths[topic.title] = it
            }
        }
    }

    fun getSelectedTopics() = selectedTopics

    fun hideAll() {
        setMode(ListMode.HIDE_ALL)
    }

    /**
     * Topics given here count as already selected, as well as forming the all-topics group.
     */
    fun setTopics(topics: List<@JvmWildcard TopicInfo>) {
        for (topic in topics) {
            selectedTopics[topic.remoteid] = topic
        }

        (allTopics.topics as MutableList<TopicInfo>).addAll(topics)

        rebuildRows(allTopics)
    }

    fun addTopicGroup(topicGroup: TopicGroup2) {
        topicGroups.add(topicGroup)
        rebuildRows(topicGroup)
    }

    /**
     * Returns the new selection state; quasi-topics are never selected and return false.
     */
    fun toggleTopic(topic: TopicInfo): Boolean {
        // Ignore quasi-topics.
        if (topic.isQuasiTopic) {
            return false
        }

        val selected: Boolean
        if (selectedTopics.containsKey(topic.remoteid)) {
            selectedTopics.remove(topic.remoteid)
            // Topics toggled during a search are tracked so clearSearch can move them into all
            // topics.
            if (mode == ListMode.SEARCH_RESULTS) {
                searchSelectedTopics.remove(topic)
            }
            selected = false
        } else {
            selectedTopics[topic.remoteid] = topic
            if (mode == ListMode.SEARCH_RESULTS) {
                searchSelectedTopics.add(topic)
            }
            selected = true
        }

        return selected
    }

    fun clearSearch() {
        // Rows are rebuilt only if the search selected something; otherwise the stored rows stay
        // valid.
        if (searchSelectedTopics.isNotEmpty()) {
            // Move the topics selected while searching to the front of all topics
            (allTopics.topics as MutableList<TopicInfo>).addAll(0, searchSelectedTopics.filter { t ->
                allTopics.topics.none { Section.Factory.sameRemoteId(it.remoteid, t.remoteid) }
            })
            // Cleared before rebuilding so every group's rows are recomputed after the moved
            // topics, which other groups then skip as duplicates.
            rows.clear()
            rebuildRows(allTopics)
            for (topicGroup in topicGroups) {
                rebuildRows(topicGroup)
            }
            searchSelectedTopics.clear()
        }
        searchRows.clear()
        setMode(ListMode.ORIGINAL_LIST)
    }

    fun showSearchResults(searchResults: List<TopicInfo>) {
        val results = ArrayList<TopicInfo>(searchResults)

        // Mark results that are already among all topics as selected
        val alreadySelectedResults = searchResults.filterTo(mutableListOf()) { t ->
            allTopics.topics.any { Section.Factory.sameRemoteId(it.remoteid, t.remoteid) }
        }
        alreadySelectedResults.forEach { it.isSelected = true }

        searchRows.clear()
        while (results.isNotEmpty()) {
            val row = TopicGroupRow()
            // Search results show one topic per row.
            fillRow(row, results, 1)
            searchRows.add(row)
        }

        setMode(ListMode.SEARCH_RESULTS)
    }

    /**
     * An item in the topic list as viewed by the user. Either a simple header or a topic group row.
     */
    interface ListItem {
        fun getType(): Int
    }

    class HeaderRow(val text: String) : ListItem {
        override fun getType(): Int = 1
    }

    /**
     * Keeps track of how many pixels the topics in this row take so far, so that new topics
     * are added to this row only if they will fit.
     */
    class TopicGroupRow : ListItem {
        var rowWidth = 0
        val topics = ArrayList<TopicInfo>(MAX_TOPIC_PER_ROW)

        override fun getType(): Int = 0
    }
}

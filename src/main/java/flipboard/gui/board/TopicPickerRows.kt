package flipboard.gui.board

import ads.TopicTagRow
import android.content.Context
import android.view.View
import flipboard.gui.MarginViewGroup
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo
import java.util.ArrayList

/**
 * Splits topics into rows of topic tags that fit the available width
 * General use:
 * 1. init
 * 2. addTopics list
 * 3. getItems()
 * 4. set state to change state to loading or hide
 */
internal class TopicPickerRows(context: Context, private val maxTagsPerRow: Int) {
    /**
     * type is the adapter view type. LoadingRow shares TYPE_HEADER, so it is inflated like a
     * header.
     */
    sealed class TopicRow(val type: Int) {
        /**
         * type of adapter row
         *   CLOUD: has a list of topic tags
         *   HEADER: also used by the loading row
         */
        companion object {
            const val TYPE_CLOUD = 0
            const val TYPE_HEADER = 1
        }

        class TopicsRow : TopicRow {
            val topics: MutableList<TopicInfo>
            var width = 0

            constructor(topicCount: Int) : super(TYPE_CLOUD) {
                topics = ArrayList(topicCount)
            }
        }

        class LoadingRow : TopicRow(TYPE_HEADER)
    }

    /**
     * Topic picker layout, supplies the available width of a row
     */
    private val topicPickerLayout = TopicTagRow(context, maxTagsPerRow)

    /**
     * Used for measuring topic tag width
     */
    private val measureTagView = topicPickerLayout.topicTagViews.get(0) as TopicTagView

    enum class RowState {
        TOPICS_LIST,
        LOADING,
        HIDE_ALL
    }

    private val loadingRows = listOf(TopicRow.LoadingRow())

    /**
     * Cached topic rows
     */
    private val rows: MutableList<TopicRow> = ArrayList()
    /**
     * Returns the live cached list while in TOPICS_LIST, so later addTopics calls show up in a
     * list already returned.
     */
    fun getItems(): List<TopicRow> {
        return when (state) {
            RowState.HIDE_ALL -> emptyList()
            RowState.LOADING -> loadingRows
            RowState.TOPICS_LIST -> rows
        }
    }

    var state = RowState.TOPICS_LIST

    /**
     * Takes topics off the front of the list until maxTagsPerRow is reached or the next tag would
     * overflow the width. Consumed topics are removed from the caller's list.
     */
    private fun buildRow(topics: MutableList<TopicInfo>): TopicRow.TopicsRow {
        val row = TopicRow.TopicsRow(maxTagsPerRow)
        val removedTopics = ArrayList<TopicInfo>()
        for (topicInfo in topics) {
            if (row.topics.size >= maxTagsPerRow) {
                break
            }
            val topicName = topicInfo.title
            measureTagView.setTopicText(topicName)
            measureTagView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val tagWidth = MarginViewGroup.getMeasuredWidthWithMargins(measureTagView)
            // A tag wider than the whole row can never fit, so it is removed and skipped. Keeping
            // it would make addTopics loop forever on it.
            if (tagWidth > topicPickerLayout.totalAvailableWidthForTopicTagViews) {
                removedTopics.add(topicInfo)
                continue
            }
            val currentRowWidth = row.width
            val newRowWidth = currentRowWidth + tagWidth
            if (newRowWidth > topicPickerLayout.totalAvailableWidthForTopicTagViews) {
                // The first topic that doesn't fit stays in the list and starts the next row. For
                // example, with width 300 and tags 120, 150 and 80, the row takes 120 and 150, and
                // 80 goes to the next row.
                break
            }
            removedTopics.add(topicInfo)
            row.topics.add(topicInfo)
            row.width = newRowWidth
        }
        topics.removeAll(removedTopics)
        return row
    }

    fun addTopics(topics: List<TopicInfo>) {
        val allTopics = topics.toMutableList()
        // Ends because each pass removes at least one topic, either placed or too wide. This holds
        // only when maxTagsPerRow is positive, since 0 would loop forever.
        while (allTopics.isNotEmpty()) {
            val row = buildRow(allTopics)
            rows.add(row)
        }
    }
}

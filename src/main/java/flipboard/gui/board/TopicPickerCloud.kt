/*
 * Shows topic tags as a vertical RecyclerView of header rows and tag rows, backed by a
 * TopicListModel that holds the rows and the selection state. setupTopicPickerList must run first,
 * because it stores the tag row layout, builds the model around the inner adapter and attaches
 * that adapter. Until then every data method does nothing and returns null, and the adapter
 * reports zero items. Tapping a tag toggles it in the model, passes the full selected map to the
 * listener and updates the view's selected state, while each bound topic's remoteid is recorded in
 * shownTopicsSet.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.TopicGroup2 as TopicGroup
import app.R
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.gui.bindViews
import flipboard.model.TopicInfo

class TopicPickerCloud : RecyclerView {
    var onSelectedTopicsChangedListener: OnSelectedTopicsChangedListener? = null

    var topicPickerList: TopicListModel? = null
    var topicRowLayoutResId: Int = 0
    /**
     * Holds the remoteid of each topic bound to a tag view; this class only adds to it, and being
     * a set, rebinding a topic keeps one entry.
     */
    val shownTopicsSet: MutableSet<String> = HashSet()

    /**
     * Kept here instead of registered with View, so dispatchTouchEvent can pass it every event.
     */
    private var onTouchListener: OnTouchListener? = null

    private val topicAdapter = TopicCloudAdapter()

    inner class TopicCloudAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // One listener is shared by all tag views and reads the TopicInfo that bindTopicRow stored
        // as the view's tag.
        private val onClickListener = OnClickListener { view ->
            topicPickerList?.also {
                val topicInfo = view.tag as TopicInfo
                // The value returned by toggleTopic becomes the new selection flag, which the
                // listener call and the view state then both use.
                topicInfo.isSelected = it.toggleTopic(topicInfo)
                onSelectedTopicsChangedListener?.onSelectedTopicsChanged(it.getSelectedTopics(), topicInfo, topicInfo.isSelected)
                view.isSelected = topicInfo.isSelected
            }
        }

        override fun getItemCount(): Int = topicPickerList?.getRows()?.size ?: 0

        // With no model set, the type falls back to 0, which is the tag row type.
        override fun getItemViewType(position: Int): Int = topicPickerList?.getRows()?.get(position)?.getType() ?: 0

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            topicPickerList?.also {
                // type 1 is a header row
                if (getItemViewType(position) == 1) {
                    val headerViewHolder = holder as HeaderViewHolder
                    headerViewHolder.headerRowTextView.text = (it.getRows()[position] as TopicListModel.HeaderRow).text
                    // The first row takes a separate top padding dimension from the headers that
                    // follow it.
                    headerViewHolder.setHeaderTopPadding(if (position == 0) R.dimen.topic_picker_header_first_padding_top else R.dimen.topic_picker_header_padding_top)
                } else {
                    val topicRow = it.getRows()[position] as TopicListModel.TopicGroupRow
                    (holder as TopicRowViewHolder).bindTopicRow(topicRow)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View types follow getItemViewType: 1 inflates a header, and any other type inflates
            // a tag row from the layout passed to setupTopicPickerList.
            return if (viewType == 1) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.topic_picker_header_row, parent, false)
                HeaderViewHolder(v)
            } else {
                val v = LayoutInflater.from(parent.context).inflate(topicRowLayoutResId, parent, false)
                TopicRowViewHolder(v, onClickListener)
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Fixed size tells RecyclerView that adapter changes don't alter its own size, so it can
        // skip a relayout of itself.
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    fun clearTopicPickerList() = topicPickerList?.hideAll()

    fun setupTopicPickerList(maxTagsPerRow: Int, topicRowLayoutResId: Int, maxYogaRowWidth: Int, headerTextResId: Int?) {
        this.topicRowLayoutResId = topicRowLayoutResId
        // A null headerTextResId passes a null header text to the model.
        val headerText = if (headerTextResId != null) context.getString(headerTextResId) else null
        topicPickerList = TopicListModel(topicAdapter, maxYogaRowWidth, topicRowLayoutResId, R.layout.topic_tag_view, headerText)
        setAdapter(topicAdapter)
    }

    /**
     * Topics with a null, empty or blank title are dropped before the model splits them into rows.
     */
    fun addTopics(topics: List<TopicInfo>) = topicPickerList?.setTopics(topics.filter { !it.title.isNullOrBlank() })

    fun setTopicPickerGroup(topicPickerGroup: TopicGroup) = topicPickerList?.addTopicGroup(topicPickerGroup)

    fun notifyAdapterDataChanged() = adapter?.notifyDataSetChanged()


    fun refreshTopicPickerList() = topicPickerList?.clearSearch()

    /**
     * Null entries in the search results are removed before display.
     */
    fun setSearchResults(searchResults: List<TopicInfo?>) = topicPickerList?.showSearchResults(searchResults.filterNotNull())

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The stored listener sees every event first; its return value is ignored, so it can't
        // consume events and normal dispatch always follows.
        onTouchListener?.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun setOnTouchListener(onTouchListener: OnTouchListener) {
        // Only stored for dispatchTouchEvent and not passed to View, so View's own onTouch
        // handling never uses it.
        this.onTouchListener = onTouchListener
    }

    interface OnSelectedTopicsChangedListener {
        fun onSelectedTopicsChanged(allSelectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo, isSelected: Boolean)
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerRowTextView: TextView by bindView(R.id.topic_picker_header_text)

        fun setHeaderTopPadding(topPadding: Int) {
            // topPadding is a dimension resource id, converted to pixels here; the other three
            // sides keep their current padding.
            headerRowTextView.setPadding(headerRowTextView.paddingLeft, resources.getDimensionPixelSize(topPadding),
                    headerRowTextView.paddingRight, headerRowTextView.paddingBottom)
        }
    }

    inner class TopicRowViewHolder(itemView: View, onClickListener: OnClickListener) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each tag row layout needs these four ids, so a row shows at most four topics.
         */
        private val topicTagViews: List<TopicTagView> by bindViews(R.id.topic_tag_1, R.id.topic_tag_2, R.id.topic_tag_3, R.id.topic_tag_4)

        init {
            topicTagViews.forEach {
                it.setOnClickListener(onClickListener)
                it.setTouchScalingEnabled(true)
            }
        }

        fun bindTopicRow(topicRow: TopicListModel.TopicGroupRow) {
            val topics = topicRow.topics
            topicTagViews.forEachIndexed { index, it ->
                if (index < topics.size) {
                    val topicInfo = topics[index]
                    shownTopicsSet.add(topicInfo.remoteid)
                    it.tag = topicInfo
                    it.setTopicText(topicInfo.title)
                    it.isSelected = topicInfo.isSelected
                    it.visibility = View.VISIBLE
                } else {
                    it.visibility = View.GONE
                }
            }
        }
    }
}

package flipboard.gui.board

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.ViewUtils
import app.common.getThemeValue
import flipboard.model.TopicInfo

/**
 * A vertical list of boards to pick from: topics, section headers and a custom entry. Tapping a
 * topic or the custom entry reports it through [setOnBoardClick]; headers are not clickable.
 */
class BoardsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    /** A header row above a group of boards. */
    class HeaderInfo(headerTitle: String, val isSearchHeader: Boolean = false) : TopicInfo() {
        init {
            title = headerTitle
        }
    }

    /** The entry that stands for a board of the user's own, shown in the theme color [colorAttr]. */
    class CustomBoardInfo(customTitle: String, val colorAttr: Int = 0) : TopicInfo() {
        init {
            title = customTitle
        }
    }

    /** A topic found by a search; [indented] when it follows a search header. */
    class SearchResultTopicInfo(val indented: Boolean) : TopicInfo()

    private var boards: List<TopicInfo> = emptyList()
    private var onBoardClick: ((TopicInfo) -> Unit)? = null
    private val defaultTextColor = TextView(context).currentTextColor

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = BoardsAdapter()
    }

    fun setOnBoardClick(listener: (TopicInfo) -> Unit) {
        onBoardClick = listener
    }

    fun setBoards(boards: List<TopicInfo>) {
        this.boards = boards
        adapter?.notifyDataSetChanged()
    }

    private inner class BoardsAdapter : Adapter<ViewHolder>() {
        override fun getItemCount(): Int = boards.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val padding = ViewUtils.dpToPx(12)
            val textView = TextView(parent.context).apply {
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                setPadding(padding, padding, padding, padding)
            }
            return object : ViewHolder(textView) {}
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val board = boards[position]
            val textView = holder.itemView as TextView
            val padding = ViewUtils.dpToPx(12)
            textView.text = board.title
            textView.setTypeface(null, if (board is HeaderInfo) Typeface.BOLD else Typeface.NORMAL)
            textView.setPaddingRelative(if (board is SearchResultTopicInfo && board.indented) padding * 2 else padding, padding, padding, padding)
            textView.setTextColor(if (board is CustomBoardInfo && board.colorAttr != 0) context.getThemeValue(board.colorAttr) else defaultTextColor)
            if (board is HeaderInfo) {
                textView.setOnClickListener(null)
                textView.isClickable = false
            } else {
                textView.setOnClickListener { onBoardClick?.invoke(board) }
            }
        }
    }
}

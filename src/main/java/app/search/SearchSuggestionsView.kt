/*
 * Lists search suggestions in a RecyclerView: recent searches, stored in preferences as a JSON
 * string list, come first and trending searches follow, each group led by a header row. Trending
 * rows are built once in init and kept in defaultItems. Recent rows are re-read on creation and
 * whenever SearchTracker enters its loading state. Tapping a suggestion passes its text and a
 * recent or trending type to onSearch. The clear link on the recent header empties the stored
 * history and removes those rows.
 */
package app.search

import actions.bindTo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.getStringPref
import app.resources.R.id as IdRes
import resources.R.layout as LayoutRes
import app.resources.R.string as StringRes
import flipboard.activities.FlipboardActivity
import flipboard.json.JsonUtils
import flipboard.model.SuggestedSearchItem
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import com.google.gson.reflect.TypeToken

class SearchSuggestionsView(
    private val activity: FlipboardActivity,
    private val onSearch: ((query: String, type: String) -> Unit)?
) {

    val recyclerView: RecyclerView
    private val adapter = SuggestionAdapter()
    /**
     * Trending header and rows; fixed after init and appended after the recent rows on every
     * reload.
     */
    private val defaultItems = ArrayList<SuggestedSearchItem>()

    init {
        recyclerView = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            adapter = this@SearchSuggestionsView.adapter
        }
        // Blank trending entries are dropped; if none remain, neither the header nor any trending
        // row is added.
        FlipboardManager.instance.trendingSearches.filter { it.isNotEmpty() }.let { data ->
            if (data.isNotEmpty()) {
                defaultItems += SuggestedSearchItem(activity.resources.getString(StringRes.trendingSearchesTitle), true, SuggestedSearchItem.TYPE_TRENDING)
                defaultItems += data.map { SuggestedSearchItem(it, false, SuggestedSearchItem.TYPE_TRENDING) }
            }
        }
        reloadSuggestions()
        // The subscription is tied to recyclerView through bindTo; every LoadingState emission
        // rebuilds the list from preferences.
        SearchTracker.stateSubjectValue.asObservable().bindTo(recyclerView).filter { it is SearchTracker.SearchState.LoadingState }.doOnNext { reloadSuggestions() }.subscribe()
    }

    private fun reloadSuggestions() {
        val items = mutableListOf<SuggestedSearchItem>()
        // A null or blank preference leaves out the recent section, and so does an empty decoded
        // list, so a lone header is never shown.
        getStringPref(GlobalPrefs.globalSharedPrefs, "recent_search_suggestions").takeIf { !it.isNullOrBlank() }?.let {
            val recentWords = JsonUtils.fromJsonList(it, object : TypeToken<List<String>>() {})
            if (recentWords.isNotEmpty()) {
                items += SuggestedSearchItem(activity.resources.getString(StringRes.recentSearchesTitle), true, SuggestedSearchItem.TYPE_RECENT)
                items += recentWords.map { SuggestedSearchItem(it, false, SuggestedSearchItem.TYPE_RECENT) }
            }
        }
        items += defaultItems
        adapter.resultList = items
        adapter.notifyDataSetChanged()
    }

    fun clearSearchHistory() {
        FlipboardManager.instance.prefs.edit().putString("recent_search_suggestions", "").apply()
        // Recent rows always come first, so the last recent index plus one is the number of rows
        // to remove. A header and three words give idx 3 and a count of 4; with no recent rows idx
        // is -1 and nothing is removed.
        val idx = adapter.resultList.indexOfLast { it.type == SuggestedSearchItem.TYPE_RECENT }
        // Switched to the trending-only list before notifying so the item count matches the
        // removal.
        adapter.resultList = defaultItems
        adapter.notifyItemRangeRemoved(0, idx.inc())
        SearchTracker.trackInteract(null, null, "clear_search_history")
    }

    private inner class SuggestionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var resultList: List<SuggestedSearchItem> = emptyList()

        override fun getItemCount(): Int = resultList.size

        override fun getItemViewType(position: Int): Int {
            // 0 marks header rows and 1 marks suggestion rows; onCreateViewHolder treats any type
            // other than 1 as a header.
            return if (resultList[position].isHeaderTitle) 0 else 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is HeaderViewHolder -> {
                    holder.bind(resultList[position].itemText)
                }
                is SuggestionViewHolder -> {
                    holder.bind(resultList[position])
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 1) SuggestionViewHolder(parent) else HeaderViewHolder(parent)
        }

        private inner class SuggestionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.suggestedItem, parent, false)) {
            private val textView = itemView.findViewById<TextView>(IdRes.suggestedItemTextView)
            /**
             * Null until the first bind, so a click on an unbound holder does nothing.
             */
            private var type: String? = null
            fun bind(item: SuggestedSearchItem) {
                textView.text = item.itemText
                type = if (item.type == SuggestedSearchItem.TYPE_RECENT) {
                    "recent_search"
                } else {
                    "trending_search"
                }
            }

            init {
                itemView.setOnClickListener {
                    type?.let {
                        // The query is read back from the displayed text, which bind set to
                        // itemText.
                        onSearch?.invoke(textView.text.toString(), it)
                    }
                }
            }
        }

        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.suggestedHeader, parent, false)) {
            private val titleView = itemView.findViewById<TextView>(IdRes.suggestedHeaderTitleText)
            private val clearView = itemView.findViewById<TextView>(IdRes.suggestedHeaderClearText)

            fun bind(text: String) {
                titleView.text = text
                // The recent header is recognised by its text, so only that header shows the clear
                // link.
                clearView.visibility = if (text == activity.resources.getString(StringRes.recentSearchesTitle)) View.VISIBLE else View.GONE
            }

            init {
                clearView.setOnClickListener {
                    clearSearchHistory()
                }
            }
        }
    }
}

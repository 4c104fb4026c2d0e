/*
 * Shows typeahead suggestions for the current query in a RecyclerView, driven by SearchTracker
 * state. On each results state it rebuilds the rows on the main thread, with the query itself as
 * the first row. Tapping any row sends that row's text to onSearch with the type typeahead_search.
 */
package app.search

import actions.bindTo
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.ColorUtils
import app.common.getThemeValue
import app.common.observeOnMainThread
import app.resources.R.attr as ColorRes
import app.resources.R.id as IdRes
import resources.R.layout as LayoutRes
import flipboard.activities.FlipboardActivity
import flipboard.gui.bindView
import flipboard.model.SearchResultItem

class TypeaheadView(
    activity: FlipboardActivity,
    private val onSearch: ((query: String, type: String) -> Unit)?
) {
    private val adapter = TypeaheadAdapter()
    val typeaheadView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        adapter = this@TypeaheadView.adapter
    }
    init {
        // Bound to typeaheadView's lifetime; states other than ResultsState are ignored, so the
        // last rows stay shown.
        SearchTracker.stateSubjectValue.asObservable().bindTo(typeaheadView).observeOnMainThread().doOnNext {
            if (it is SearchTracker.SearchState.ResultsState) {
                showResults(it.searchResultItems, it.query)
            }
        }.subscribe()
    }

    private fun showResults(results: List<SearchResultItem>, query: String) {
        // For query "Cats" with result titles "Cats", "cats" and "Cats news", the rows are "Cats"
        // and "Cats news".
        adapter.items = mutableListOf<TitleRow>().apply {
            add(TitleRow(query))
            // A result is skipped when its title equals the query as typed or lowercased, so
            // that duplicate of the first row is dropped.
            addAll(results.filter { it.title != query && it.title != query.toLowerCase() }.map { TitleRow(it.title) })
        }
        // The whole list is replaced, so a full refresh is used rather than item-level
        // notifications.
        adapter.notifyDataSetChanged()
    }

    private inner class TypeaheadAdapter : RecyclerView.Adapter<TypeaheadAdapter.TypeaheadViewHolder>() {
        var items: List<TitleRow> = emptyList()

        override fun onBindViewHolder(holder: TypeaheadViewHolder, position: Int) {
            holder.bind(items[position].title)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeaheadViewHolder {
            return TypeaheadViewHolder(parent)
        }

        override fun getItemCount(): Int = items.size

        inner class TypeaheadViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.typeaheadItem, parent, false)) {
            private val itemTextView by bindView<TextView>(IdRes.typeaheadItemText)
            private val imageView by bindView<ImageView>(IdRes.typeaheadItemImage)

            init {
                // The tint is applied once per holder, when it is created, from the theme
                // attribute of the item's context.
                imageView.setColorFilter(ColorUtils.getColorFilter(getThemeValue(itemView.context, ColorRes.typeaheadIconTint)))
                itemView.setOnClickListener {
                    // Sends the row's shown text, so tapping the first row resubmits the query as
                    // typed.
                    onSearch?.invoke(itemTextView.text.toString(), "typeahead_search")
                }
            }

            fun bind(title: String) {
                itemTextView.text = title
            }
        }
    }
}

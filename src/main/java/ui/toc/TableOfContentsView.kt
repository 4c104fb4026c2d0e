package ui.toc

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import actions.bindTo
import app.common.observeOnMainThread
import flipboard.activities.FlipboardActivity
import flipboard.gui.ScreenTrackable
import flipboard.gui.section.SectionNavigator
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ToggleRequest
import flipboard.service.User2

/**
 * The table of contents: the user's sections, filtered by group and sorted as the model says; a
 * tap opens the section. On tablets it shows [pageSize] sections at a time.
 */
class TableOfContentsView @JvmOverloads constructor(
    private val activity: FlipboardActivity,
    private val model: TableOfContentsModel,
    private val showAllSections: Boolean,
    private val isTablet: Boolean = false,
    private val pageSize: Int = Int.MAX_VALUE
) : ScreenTrackable {

    /** Which of the user's sections are listed. */
    enum class SectionGroup { ALL, MAGAZINES, TOPICS }

    /** The order of the list. */
    enum class SortMode { USER_DEFINED, ALPHABETICAL }

    /** What the table of contents keeps across screens: the group shown and the order. */
    interface TableOfContentsModel {
        var sortOrder: SectionGroup
        var viewMode: SortMode
    }

    private val adapter = SectionAdapter()
    private val recyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        adapter = this@TableOfContentsView.adapter
    }

    init {
        refreshAllSections()
        // Sections never fetched are fetched, as the phone home does for its pages; the first, the cover stories,
        // brings the user's state revision, and the user's sections then come from the server.
        fetchSections()
        // The user's sections that arrive or change later are fetched as they arrive (before the user's own
        // fetch of them, which leaves them to be refreshed) and listed again.
        User2.eventBus.events().filter { it is ToggleRequest }.doOnNext { fetchSections() }.observeOnMainThread().bindTo(activity).subscribe { refreshAllSections() }
    }

    /** Fetches a page of items of each of the user's sections that needs a refresh, so that a tile opens it loaded. */
    private fun fetchSections() {
        FeedSectionUpdater.refreshSections(FlipboardManager.requireInstance().getUserSections().filter { it.shouldRefresh() }, true, false)
    }

    override fun getView(): View = recyclerView

    /** Lists the sections again, e.g. after the user followed or left one. */
    fun refreshAllSections() {
        var sections = FlipboardManager.requireInstance().getUserSections()
        sections = when (model.sortOrder) {
            SectionGroup.ALL -> sections
            SectionGroup.MAGAZINES -> sections.filter { it.isMagazine }
            SectionGroup.TOPICS -> sections.filter { it.isTopic }
        }
        if (model.viewMode == SortMode.ALPHABETICAL) {
            sections = sections.sortedBy { (it.title ?: "").lowercase() }
        }
        adapter.sections = if (showAllSections || !isTablet) sections else sections.take(pageSize)
        adapter.notifyDataSetChanged()
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    private inner class SectionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var sections: List<Section> = emptyList()

        override fun getItemCount() = sections.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val padding = (16 * parent.resources.displayMetrics.density).toInt()
            val view = TextView(parent.context).apply {
                setPadding(padding, padding, padding, padding)
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val section = sections[position]
            (holder.itemView as TextView).text = section.title
            holder.itemView.setOnClickListener { SectionNavigator.forSection(section).open(activity, "toc") }
        }
    }
}

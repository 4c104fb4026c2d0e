/*
 * Shows TocSection entries as a vertical grid of magazine tiles and reports taps through a
 * callback. The column count is fixed at construction from the screen or tablet width. setSections
 * replaces the whole list and rebinds it, and each tile takes a color from SectionMenu.menuIds by
 * its position.
 */
package app.feed.section

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.R.dimen as DimenRes
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.MagazineGridItemView
import flipboard.model.TocSection
import flipboard.service.FlipboardManager

class TocSectionView(context: Context, private val onClickSection: (TocSection) -> Unit) {
    private val recyclerView = RecyclerView(context)
    private val adapter = TocAdapter()
    private val items = mutableListOf<TocSectionHolder>()

    init {
        // Tablet mode caps the grid at a fixed maximum width. Otherwise the full screen width in
        // pixels is used.
        val width = if (FlipboardManager.instance.isTabletMode) context.resources.getDimensionPixelSize(DimenRes.toc_grid_max_width) else context.resources.displayMetrics.widthPixels
        // Integer division drops the remainder: a 1080 px width with 320 px items gives 3 columns.
        val columnCount = width / context.resources.getDimensionPixelSize(DimenRes.toc_grid_item_width)
        recyclerView.layoutManager = GridLayoutManager(context, columnCount, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(GridSpacingItemDecoration(context, columnCount))
        recyclerView.adapter = adapter
    }

    fun getRecyclerView() = recyclerView

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    /**
     * The old holders are dropped and the adapter is told to rebind everything, so there are no
     * per-item change animations.
     */
    fun setSections(tocSections: List<TocSection>) {
        items.clear()
        items.addAll(tocSections.map { TocSectionHolder(it) })
        adapter.notifyDataSetChanged()
    }

    private inner class TocAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TocItemViewHolder) {
                holder.bind(items[position], position)
            }
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TocItemViewHolder(parent)
    }

    private inner class TocItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(MagazineGridItemView(parent.context)) {
        val cell = itemView as MagazineGridItemView
        /**
         * Set on every bind. The click listener reads it at tap time, so a recycled cell reports
         * the section it now shows.
         */
        lateinit var item: TocSectionHolder

        init {
            cell.setOnClickListener {
                onClickSection.invoke(item.tocSection)
            }
        }
        fun bind(item: TocSectionHolder, position: Int) {
            this.item = item
            // Position 5 gives 5 % 4 = 1, which is the second color.
            val menuId = SectionMenu.menuIds[position % SectionMenu.menuIds.size]
            cell.bindTocSection(item.tocSection, menuId)
        }
    }
}

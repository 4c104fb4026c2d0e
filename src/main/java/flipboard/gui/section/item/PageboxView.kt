package flipboard.gui.section.item

import actions.SectionFactory
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.util.ImageLoader

/**
 * A page box: a sidebar group shown on a section page, as its title above its items laid out
 * [columns] to a row (one column is a list). An item that stands for a section opens it when
 * tapped.
 */
abstract class PageboxView(context: Context, attrs: AttributeSet?, private val columns: Int) :
    LinearLayout(context, attrs), PageboxItemView {

    private val titleView = TextView(context)
    private var pagebox: SidebarGroup? = null

    init {
        orientation = VERTICAL
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun setPagebox(group: SidebarGroup) {
        pagebox = group
        titleView.text = group.title
        titleView.visibility = if (group.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        removeViews(1, childCount - 1)
        val items = group.items.orEmpty()
        items.chunked(columns).forEach { rowItems ->
            val row = LinearLayout(context)
            row.orientation = HORIZONTAL
            rowItems.forEach { row.addView(createCell(it), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
            // A short last row keeps its cells the width of the full rows.
            repeat(columns - rowItems.size) { row.addView(View(context), LayoutParams(0, 0, 1f)) }
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    private fun createCell(item: FeedItem): View {
        val cell = LinearLayout(context)
        cell.orientation = VERTICAL
        val image = item.availableImage
        if (image != null) {
            val imageView = FLMediaView(context)
            ImageLoader.newBuilder(context).load(image).into(imageView)
            cell.addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        val title = TextView(context)
        title.text = item.title
        cell.addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        SectionFactory.sectionFromItem(item)?.let { section ->
            cell.setOnClickListener { SectionNavigator.create(section).navigateTo(it.context, "pagebox") }
        }
        return cell
    }

    override fun getView(): View = this

    /** A page box shows no single item. */
    override fun getItem(): FeedItem? = null
}

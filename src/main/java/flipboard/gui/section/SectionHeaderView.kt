package flipboard.gui.section

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.quaravan.QuaraVanView
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.ValidSectionLink
import flipboard.service.Section
import flipboard.space.QuaraVanSubsectionsBar
import app.follow.SectionHeaderView as SectionInfoHeaderView

/**
 * The header of a section page: the page's toolbar, under which it shows, as the page asks, the
 * bar of the section's links, the section's own header (profile, topic or franchise), or the title
 * of the parent section with a way up.
 */
class SectionHeaderView(context: Context) : LinearLayout(context) {
    /** The page's toolbar, at the top of the header; setting null takes it away. */
    var toolbar: FLToolbar? = null
        set(value) {
            field?.let { if (it.parent === this) removeView(it) }
            field = value
            if (value != null) addView(value, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }

    init {
        orientation = VERTICAL
    }

    /** Shows the bar of [sectionLinks], with [section] selected; a tap on a link hands it to [onSectionClosed]. */
    fun setupSectionLinks(section: Section, parentSection: Section?, navFrom: String, sectionLinks: List<ValidSectionLink>?,
                          stateHolder: QuaraVanView.StateHolder?, onSectionClosed: ((ValidSectionLink) -> Unit)?) {
        if (sectionLinks.isNullOrEmpty()) return
        val bar = QuaraVanSubsectionsBar(context)
        bar.bindSubsections(sectionLinks, section.remoteId, stateHolder) { onSectionClosed?.invoke(it) }
        addContent(bar)
    }

    fun setupProfileHeader(section: Section) = addInfoHeader(section)

    fun setupTopicHeader(section: Section) = addInfoHeader(section)

    /** A franchise page shows the franchise's title over the section's header. */
    fun setupFranchiseHeader(section: Section, franchiseMeta: FranchiseGroupState?) {
        franchiseMeta?.title?.let { title ->
            addContent(TextView(context).also { it.text = title })
        }
        addInfoHeader(section)
    }

    /**
     * Shows [title] (the parent section's) in [color] beside an up arrow: the arrow goes up, a tap
     * on the title calls [onTitleClick].
     */
    fun setupParentTitle(title: CharSequence?, color: Int, onUpClickListener: OnClickListener, onTitleClick: (View) -> Unit) {
        val row = LinearLayout(context)
        row.orientation = HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        val up = ImageView(context)
        up.setImageResource(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        up.setColorFilter(color)
        up.setOnClickListener(onUpClickListener)
        row.addView(up, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        val titleView = TextView(context)
        titleView.text = title
        titleView.setTextColor(color)
        titleView.setOnClickListener(onTitleClick)
        row.addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addContent(row)
    }

    private fun addInfoHeader(section: Section) {
        addContent(SectionInfoHeaderView(context).also { it.bindSection(section) })
    }

    private fun addContent(view: View) {
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
}

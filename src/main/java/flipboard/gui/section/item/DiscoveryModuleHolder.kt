/*
 * Inflates a layout that contains a DiscoveryModuleView and makes it an ItemView, passing item
 * binding, item lookup and visibility changes straight to that inner view.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.section.SectionTracker
import flipboard.model.FeedItem
import flipboard.service.Section
import ads.AdImpressionTarget
import app.resources.R.id as IdRes

class DiscoveryModuleHolder(layoutId: Int, context: Context, parent: ViewGroup?, sectionTracker: SectionTracker?) : ItemView, AdImpressionTarget {
    /**
     * Inflated with attachToRoot false, so the parent only supplies layout parameters and the
     * caller decides where the view is added.
     */
    private val itemView: View = LayoutInflater.from(context).inflate(layoutId, parent, false)
    /**
     * The layout must contain discovery_module_view; the non-null type makes a missing view fail
     * at construction.
     */
    private val moduleView: DiscoveryModuleView = itemView.findViewById(IdRes.discovery_module_view)

    init {
        // The tracker may be null and is handed on unchanged.
        moduleView.sectionViewUsageTracker = sectionTracker
    }

    override fun setActionClickListener(actionId: Int, listener: View.OnClickListener) {}

    override fun setContentTopPadding(topPadding: Int) = false

    override fun supportsFullBleed() = false

    override fun getItem(): FeedItem? = moduleView.getItem()

    override fun getView(): View = itemView

    override fun bindItem(referringSection: Section?, section: Section, item: FeedItem) {
        moduleView.bindItem(referringSection, section, item)
    }

    override fun onVisibilityChanged(visible: Boolean) = moduleView.onVisibilityChanged(visible)
}

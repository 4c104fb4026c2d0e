/*
 * A section header that shows a title, a subtitle, a background image and a metric bar. init
 * inflates the layout into the view before any bound child is read, then sets the tablet-only
 * title margin and the metric text colours. bindSection fills the text and image at once. It then
 * filters the section's sidebar groups on the computation scheduler and shows the metrics of the
 * first remaining group that has any. Tapping the "contributors" metric opens the all-members
 * sheet, but only for non-anonymous users.
 */
package app.follow

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import actions.getActivity
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import app.common.getColorCompat
import app.common.observeOnComputation
import app.common.observeOnMainThread
import app.common.setTextOrHide
import app.resources.R.color as ColorRes2
import app.resources.R.dimen as DimenRes
import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK
import ads.SectionSheetHelper
import io.reactivex.rxjava3.core.Observable

class SectionHeaderView(context: Context) : FrameLayout(context) {

    /**
     * These views are found through bindView by id in the sectionHeader layout, which init
     * inflates into this view before any of them is accessed.
     */
    private val titleTextView: TextView by bindView(IdRes.titleTextView)
    private val subtitleTextView: TextView by bindView(IdRes.subtitleTextView)
    private val backgroundImageView: FLMediaView by bindView(IdRes.backgroundImageView)
    private val metricBar: MetricBar by bindView(IdRes.metricBar)

    init {
        LayoutInflater.from(context).inflate(ResourceIdsK.sectionHeader, this)

        (titleTextView.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            if (FlipboardManager.instance.isTabletMode) {
                resources.getDimensionPixelOffset(DimenRes.sectionHeaderTopMargin)
            } else {
                0
            }

        metricBar.apply {
            // Selected and unselected metrics share one colour, so selection does not change the
            // text colour.
            setSelectedTextColor(context.getColorCompat(ColorRes2.metricBarText))
            setUnselectedTextColor(context.getColorCompat(ColorRes2.metricBarText))
        }
    }

    /**
     * Takes the first group with non-empty metrics and passes a predicate that returns false for
     * every metric name. If no group qualifies, the bar keeps whatever it showed before.
     */
    private fun updateMetrics(header: SectionHeaderView, sidebarGroups: List<SidebarGroup>) {
        @Suppress("LocalVariableName", "VARIABLE_NAME_INCORRECT_FORMAT")
        val NoMetricFilter = object : (String) -> Boolean {
            override fun invoke(p1: String): Boolean = false
        }
        sidebarGroups.firstOrNull { !it.metrics.isNullOrEmpty() }?.let {
            header.metricBar.setMetrics(
                    it.metrics,
                    NoMetricFilter
            )
        }
    }

    /**
     * Keeps a group only if its usageType is "magazines", it has a render hint of type "sidebar"
     * and its items are non-null. Order is kept. Example: of [magazines+sidebar+items,
     * magazines+no sidebar hint, magazines+sidebar+null items], only the first survives.
     */
    private fun filterMagazineGroups(sidebarGroups: List<SidebarGroup>): List<SidebarGroup> {
        val groups = mutableListOf<SidebarGroup>()
        for (group in sidebarGroups) {
            if (group.usageType == "magazines" &&
                group.renderHints.any { it.type == "sidebar" } &&
                group.items != null
            ) {
                groups += group
            }
        }
        return groups
    }

    fun bindSection(section: Section) {
        // setTextOrHide is used for the title and subtitle.
        titleTextView.setTextOrHide(section.displayTitle)
        subtitleTextView.setTextOrHide(section.meta.authorDescription)

        // The background image loads only when the section has an image URL. Otherwise the view is
        // left unchanged.
        section.imageUrl?.let {
            ImageLoader.newBuilder(context)
                .load(it)
                .into(backgroundImageView)
        }

        // just evaluates getSidebarGroups on the calling thread. Only the filtering runs on the
        // computation scheduler, and the metric update is back on the main thread.
        Observable.just(section.getSidebarGroups())
            .observeOnComputation()
            .map(this::filterMagazineGroups)
            .observeOnMainThread()
            .doOnNext {
                updateMetrics(this, it)
            }
            .subscribe()

        // Each bindSection call replaces the listener, so clicks act on the most recently bound
        // section.
        metricBar.setOnMetricClickListener {
            // Both conditions must hold: the user is not anonymous, and the tapped metric's id
            // equals "contributors".
            if (FlipboardManager.instance.user.isAnonymous == false && it == "contributors") {
                SectionSheetHelper.showViewAllMembers(getActivity(), section, "layout")
            }
        }
    }
}

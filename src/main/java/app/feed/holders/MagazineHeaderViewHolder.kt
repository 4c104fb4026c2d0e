/*
 * Shows a magazine header package item in the feed header layout: an optional cover image, the
 * title, the subtitle, the contributor names and up to four metrics. bindItem stores the cover
 * item and fills the views. Each time the view is attached, a subscription to section events uses
 * that stored cover item to pick out contributor-loaded events for the same section and rewrite
 * the author line on the main thread. Metrics come from cached commentary while it is still fresh;
 * otherwise a batch commentary fetch is made and its result is bound on the main thread. Tapping
 * the author line opens the cover through the action handler.
 */
package app.feed.holders

import actions.SectionActionHandler
import actions.FeedTextUtils
import actions.bindTo
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.keys.KeyedImage as Contributor
import app.common.getThemeValue
import app.common.observeOnMainThread
import app.common.setTextOrHide
import app.resources.R
import observers.ObserverAdapter
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.section.AttributionTextBuilder
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.model.SectionCoverItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class MagazineHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_magazine, parent, false)), ActivePageRecyclerViewWrapper.ActivePage {

    private val imageContainer: View = itemView.findViewById(R.id.feed_header_magazine_image_container)
    private val headerImage: FLMediaView = itemView.findViewById(R.id.feed_header_magazine_image)
    private val titleView: TextView = itemView.findViewById(R.id.feed_header_magazine_title)
    private val authorView: TextView = itemView.findViewById(R.id.feed_header_magazine_author)
    private val subtitleView: TextView = itemView.findViewById(R.id.feed_header_magazine_subtitle)
    private val metricBar: MetricBar = itemView.findViewById(R.id.feed_header_magazine_metric_bar)

    /**
     * Replaced on every bindItem; the event filter and the mapper both read it, so contributor
     * updates follow whichever cover is bound at that moment.
     */
    private lateinit var coverItem: SectionCoverItem<FeedItem>

    init {
        val c: Context = itemView.context
        metricBar.setUnselectedTextColor(getThemeValue(c, R.attr.unselectedMetricTextColor))
        authorView.setOnClickListener { onAuthorClick(it) }
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // A new subscription is made on every attach, and the detach callback does nothing
                // itself; distinctUntilChanged drops an event equal to the one just before it.
                Section.sectionEventsBus.events().filter(::isCoverContributorEvent).distinctUntilChanged().map(::contributorsFor).observeOnMainThread().doOnNext(::setContributors).bindTo(itemView).subscribe(ObserverAdapter())
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })
    }

    private fun isCoverContributorEvent(sectionEvent: Section.SectionEvent): Boolean {
        // Accepts only contributor-loaded events whose section remote id equals the bound cover's
        // section id; every other event type is rejected.
        return sectionEvent is Section.SectionEvent.ContributorsLoaded && sectionEvent.section.remoteId == coverItem.sectionId
    }

    private fun contributorsFor(sectionEvent: Section.SectionEvent): List<Contributor> {
        // Builds the names from the section carried by the event, not from the section passed to
        // bindItem.
        return AttributionTextBuilder.getContributorsList(sectionEvent.section, coverItem.legacyItem)
    }

    private fun setContributors(items: List<Contributor>) {
        setTextOrHide(authorView, FeedTextUtils.joinNames(items, itemView.context))
    }

    private fun onAuthorClick(view: View) {
        actionHandler.openCover()
    }

    /**
     * A failed header image load shows the fallback drawable instead.
     */
    private fun onImageError(throwable: Throwable) {
        headerImage.setImageResource(R.drawable.header_image_fallback)
    }

    private fun bindMetrics(metrics: List<Metric>) {
        // Shows at most the first four metrics: six metrics give indices 0 to 3, two metrics show
        // both, and an empty list shows none.
        metricBar.setMetrics(metrics.subList(0, Math.min(4, metrics.size))) { false }
    }

    override fun bindItem(packageItem: FeedPackageItem, section: Section) {
        // This cast throws if the item is not a MagazineHeaderItem; after it, packageItem is
        // smart-cast for the rest of the method.
        packageItem as MagazineHeaderItem
        coverItem = packageItem.getCoverItem()

        val c: Context = itemView.context

        // With no image, the whole image container is hidden, not just the media view.
        if (packageItem.image == null) {
            imageContainer.visibility = View.GONE
        } else {
            imageContainer.visibility = View.VISIBLE
            ImageLoader.with(c).load(packageItem.image).loadInto(headerImage).bindTo(itemView)
                    .observeOnMainThread().doOnError(::onImageError).subscribe(ObserverAdapter())
        }

        titleView.text = packageItem.title
        setTextOrHide(subtitleView, packageItem.description)
        // The first author line uses the section passed to bindItem; a later matching contributors
        // event replaces it through setContributors.
        setTextOrHide(authorView, FeedTextUtils.joinNames(AttributionTextBuilder.getContributorsList(
                section, coverItem.legacyItem), itemView.context))

        // Actually bind the metric bar
        coverItem.legacyItem.run {
            // Cached metrics are used only when they exist and shouldFetchActivity returns false
            // for the current time. If itemActivityId is null, nothing is fetched and the metric
            // bar is left as it was.
            if (commentary.profileMetrics != null && !shouldFetchActivity(System.currentTimeMillis())) {
                // If it's cached and still valid, just bind the metrics
                bindMetrics(commentary.profileMetrics)
            } else {
                // If it's not cached, request it
                itemActivityId?.let { itemActivityId ->
                    FlipboardManager.instance.fetchCommentaryBatch(listOf(itemActivityId)) {
                        // A null profileMetrics in the result binds nothing; a non-null result is
                        // bound through runOnMainFunction so the view is changed only on the main
                        // thread.
                        it.profileMetrics?.let { metrics ->
                            FlipboardManager.instance.runOnMainFunction { bindMetrics(metrics) }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Shows a header over a stack of up to ten follow suggestions, as many as the height allows.
 * showTopics binds unfollowed topics to the children created in onFinishInflate and puts every
 * topic in a reserve. onMeasure hides children that don't fit and drops shown topics from the
 * reserve. When a child is followed, replaceTopic rebinds it to the next reserve topic behind a
 * fade.
 */
package flipboard.gui.community

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import app.common.nullIfEmptyCollection
import flipboard.gui.MarginViewGroup
import flipboard.gui.ViewBindings
import flipboard.gui.section.SectionTracker
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.SectionLinkItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.follow.followTopic
import app.follow.FollowSuggestionView
import resources.R

internal class FollowDiscoveryListView(context: Context, attrs: AttributeSet) : MarginViewGroup(context, attrs) {

    var sectionViewUsageTracker: SectionTracker? = null
    /**
     * When set, the measured height is exactly this value, whatever height the parent offers; for
     * example, 800 gives a measured height of 800 even under a 600 spec.
     */
    var maxHeight: Int? = null

    private var section: Section? = null
    // Topics not yet on screen, used to replace a topic once it has been followed
    private val remainingTopicsToShow = LinkedHashMap<String, SectionLinkItem<FeedItem>>()

    private val headerContainer: View by ViewBindings.bindView(this, R.id.header_container)
    private val childViewGroups = mutableListOf<FollowSuggestionView>()
    private val childViewMargin by ViewBindings.lazyDimen(this, R.dimen.follow_discovery_list_item_first_margin_top)
    private val space by ViewBindings.lazyDimen(this, R.dimen.follow_discovery_list_item_margin_top)

    private fun replaceTopic(child: FollowSuggestionView) {
        // Takes the earliest-inserted reserve topic, meaning the first one from showTopics' list
        // that was never measured as visible.
        val newTopic = remainingTopicsToShow.keys.firstOrNull()?.let(remainingTopicsToShow::remove)
        // With an empty reserve, the followed topic simply stays in place.
        newTopic ?: return

        // The fade-out waits 500 ms and lasts 300 ms, and the rebind happens only when it ends, so
        // the swap is not seen.
        child.animate()
                .alpha(0f)
                .setStartDelay(500)
                .setDuration(300)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        followTopic.d {
                            "Replacing topic: [${child.item?.title}] -> [${newTopic.title}]\n" +
                                    "Remaining reserve topics (${remainingTopicsToShow.size}): ${remainingTopicsToShow.map { "[${it.value.title}]" }}"
                        }

                        child.bind(newTopic, section)
                        child.animate()
                                .alpha(1f)
                                .setDuration(300)
                                .setInterpolator(AccelerateDecelerateInterpolator())
                                .setListener(null)
                                .setStartDelay(500)
                                .start()
                    }
                })
                .start()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        repeat(10) { index ->
            val child = FollowSuggestionView(context)
            childViewGroups += child
            addView(child)
            (child.layoutParams as MarginLayoutParams).apply {
                topMargin = if (index == 0) childViewMargin else space
                child.layoutParams = this
            }

            child.visibility = View.GONE
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var nextTop = paddingTop
        val startX = paddingLeft
        val maxRight = right - left - paddingRight
        // Each layoutTop call returns the vertical space it used, which moves nextTop down for the
        // next child.
        nextTop += layoutTop(headerContainer, nextTop, startX, maxRight, Gravity.CENTER)
        childViewGroups.forEach {
            nextTop += layoutTop(it, nextTop, startX, maxRight, Gravity.CENTER)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val verticalPadding = paddingTop + paddingBottom

        val fullHeight = maxHeight

        val measuredWidth: Int = MeasureSpec.getSize(widthMeasureSpec)
        val measuredHeight: Int = if (fullHeight != null) {
            MeasureSpec.getSize(MeasureSpec.makeMeasureSpec(fullHeight, MeasureSpec.AT_MOST))
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }

        var heightLeft = measuredHeight - verticalPadding

        measureChildView(headerContainer, widthMeasureSpec, heightMeasureSpec)
        heightLeft -= headerContainer.measuredHeightWithMargins

        // Children that don't fit are hidden; shown topics leave the reserve
        childViewGroups.forEach {
            measureChildWithMargins(it, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val requiredHeight = it.measuredHeightWithMargins
            // A child set GONE here stays GONE in later passes, and its topic stays in the
            // reserve. For example, with 500 px left and children needing 180 px each, two fit
            // (500→320→140) and the third is hidden.
            if (it.visibility != View.VISIBLE || heightLeft < requiredHeight) {
                it.visibility = View.GONE
            } else {
                heightLeft -= requiredHeight
                val item = it.item
                // Shown topics leave the reserve so replaceTopic won't pick one already on screen,
                // and the log fires only the first time.
                if (item != null && remainingTopicsToShow.remove(item.remoteId) != null) {
                    followTopic.d { "Showing [${item.title}] in initial list" }
                }
            }
        }

        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    fun showTopics(section: Section, item: FranchiseItem<FeedItem>) {
        this.section = section

        val items = item.items

        val originalList = items.filterIsInstance<SectionLinkItem<FeedItem>>()
        val possibleUnFollowParts = originalList.filter {
            // A topic is kept when the user has no section for it or isn't following it.
            FlipboardManager.instance.user.findSectionByRemoteId(it.sectionLink.remoteId)?.isFollowing != true
        }
        // If every topic is already followed, all of them are shown anyway.
        val newTopics: List<SectionLinkItem<FeedItem>> = possibleUnFollowParts.nullIfEmptyCollection()
                ?: originalList
        // This is only reached when the item holds no section links at all, and the view is then
        // left unchanged.
        if (newTopics.isEmpty()) {
            followTopic.d {
                "No topics to show\n" +
                        "Original list (${originalList.size}): ${originalList.map { "[${it.title}]" }}"
            }
            return
        }

        followTopic.d {
            "${newTopics.size} topics to show: ${newTopics.map { "[${it.title}]" }}\n" +
                    "Original list (${originalList.size}): ${originalList.map { "[${it.title}]" }}"
        }

        // Every topic enters the reserve, even the ones bound below, and onMeasure removes those
        // that end up visible. A repeated remoteId keeps a single entry.
        newTopics.forEach { remainingTopicsToShow[it.remoteId] = it }
        // zip stops at the shorter list, so at most ten topics are bound and the rest wait in the
        // reserve.
        childViewGroups.zip(newTopics).forEach { (child, topic) ->
            child.visibility = View.VISIBLE
            child.bind(topic, section)
            child.onFollow = { view -> replaceTopic(view) }
        }
    }
}

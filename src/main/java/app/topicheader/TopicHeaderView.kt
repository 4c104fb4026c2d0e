/*
 * Shows the header for a topic feed: its hashtag title, follower count, follow or personalize
 * button, an overflow section switcher and a subsections bar. The constructor inflates the layout
 * and subscribes to following-change events, bound to this view. bind() must run to set
 * currentSection, and until then those events match nothing. bind shows the subsection when one is
 * given, otherwise the header section. currentSection is used to ignore late follower-count
 * results and follow events for other sections.
 */
package app.topicheader

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import actions.FeedTextUtils
import actions.bindTo
import actions.getActivity
import ads.TopicNavigator
import ads.TopicPickerSheet
import app.common.observeOnMainThread
import app.common.setTextOrHide
import app.resources.R
import app.quaravan.QuaraVanView
import flipboard.gui.FollowButton
import flipboard.gui.section.AttributionTextBuilder
import flipboard.gui.section.FastSectionSwitcher
import flipboard.model.Metric
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.User2
import flipboard.space.QuaraVanSubsectionsBar
import flipboard.toolbox.usage.UsageEvent
import observers.ObserverAdapter
import rx.Result

class TopicHeaderView(context: Context) : ConstraintLayout(context) {

    init {
        LayoutInflater.from(context).inflate(R.layout.topic_header, this)
        findViewById<View>(R.id.back_button).setOnClickListener(::onBackClicked)
        User2.eventBus.observe<FollowingChanged>()
            .bindTo(this)
            .observeOnMainThread()
            .doOnNext(::onFollowingChanged)
            .subscribe(ObserverAdapter())
    }

    private var currentSection: Section? = null

    private val tagView: TextView = findViewById(R.id.topic_header_tag)
    private val followerCountView: TextView = findViewById(R.id.topic_header_follower_count)
    private val followButton: FollowButton = findViewById(R.id.topic_header_follow_button)
    private val personalizeButton: View = findViewById(R.id.topic_header_personalize_button)
    private val overflowButton: View = findViewById(R.id.topic_header_overflow_button)
    private val subsectionsBar: QuaraVanSubsectionsBar = findViewById(R.id.topic_header_subsections_bar)

    private fun onBackClicked(view: View?) {
        getActivity().onBackPressed()
    }

    private fun onFollowingChanged(event: FollowingChanged) {
        // Sections are compared by remoteId, so an event carrying a different instance of the same
        // feed still refreshes the buttons.
        if (currentSection?.remoteId == event.section.remoteId) {
            updateFollowButton(event.section)
        }
    }

    private fun followerCountText(it: Result<Metric>): String {
        // A missing metric yields "", so there is no follower text.
        return it.value?.let { metric -> AttributionTextBuilder.formatMetric(context, metric) } ?: ""
    }

    private fun showFollowerCount(count: String) {
        followerCountView.setTextOrHide(count)
    }

    private fun onPersonalizeClicked(section: Section, view: View) {
        TopicPickerSheet.show(getActivity(), section, UsageEvent.MethodEventData.personalize, "layout_nav_bar") {
            TopicNavigator.openFollowedTopic(getActivity(), section, "layout_nav_bar", it)
        }
    }

    private fun onOverflowClicked(headerSection: Section, section: Section?, sections: List<ValidSectionLink>?, onTopicSelected: ((ValidSectionLink) -> Unit)?, view: View) {
        FastSectionSwitcher(getActivity(), headerSection, section, sections, onTopicSelected).show()
    }

    private fun updateFollowButton(section: Section) {
        val user = FlipboardManager.instance.user
        // Follow and personalize are exact complements while this is true: a followed section
        // whose user has an account shows personalize, and any other case shows follow. When this
        // is false, both are hidden.
        val showFollowButton = section.canAddToFlipboard(user) && !user.isLocalOnly
        personalizeButton.visibility = if (showFollowButton && section.isFollowing && !user.needsFlipboardAccount())
            View.VISIBLE else View.GONE

        followButton.visibility =
            if (showFollowButton && (!section.isFollowing || user.needsFlipboardAccount())) View.VISIBLE else View.GONE
        if (followButton.visibility == View.VISIBLE) {
            // Prefers the user's own section object with this remoteId, so the button reflects the
            // stored follow state.
            val actualSection = user.findSectionByRemoteId(section.remoteId) ?: section
            followButton.setSection(actualSection)
            followButton.setFeedId(actualSection.remoteId)
        }
    }

    fun bind(headerSection: Section, section: Section?, navFrom: String, sections: List<ValidSectionLink>?, stateHolder: QuaraVanView.StateHolder?, onTopicSelected: ((ValidSectionLink) -> Unit)?) {
        // The subsection, when present, drives the title, metric and buttons. The header section
        // still feeds the overflow switcher and the subsections bar.
        val sectionForHeader = section ?: headerSection
        this.currentSection = sectionForHeader

        tagView.text = sectionForHeader.displayTitle?.let { FeedTextUtils.prependSmallHashtag(it) }

        // The identity check drops a count that arrives after a later bind has switched this view
        // to another section.
        sectionForHeader.getMetric("follower")
            .map(::followerCountText)
            .observeOnMainThread()
            .subscribe { if (currentSection === sectionForHeader) showFollowerCount(it) }


        // Sets the source label before updateFollowButton may configure the button.
        followButton.setFrom(navFrom)

        personalizeButton.setOnClickListener { onPersonalizeClicked(sectionForHeader, it) }
        updateFollowButton(sectionForHeader)

        // The listener captures both sections and the list, so it must be reset on each bind.
        overflowButton.setOnClickListener {
            onOverflowClicked(headerSection, section, sections, onTopicSelected, it)
        }

        subsectionsBar.setHeaderViewVisible(headerSection.hasMatchingItem())


        // The bar needs both the list and a callback. If either is missing, it is hidden rather
        // than bound with no way to report a selection.
        if (sections == null || onTopicSelected == null) {
            subsectionsBar.setSubsectionBarVisible(false)
        } else {
            subsectionsBar.setSubsectionBarVisible(true)
            subsectionsBar.bindSubsections(sections, headerSection.remoteId, stateHolder) {
                onTopicSelected(it)
            }
        }
    }
}

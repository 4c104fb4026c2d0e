/*
 * Builds a feed page for a section, refreshes that section, and shows either the section itself or
 * the first subsection from its "tabs" sidebar group. The inner page is a scrolling SectionView or
 * a flip SectionPresenter wrapped in pull-to-refresh. restoreState starts the flow. It either
 * triggers refreshSections with a subject that feeds handleUpdatedFeed, or falls back to
 * showDefaultSection. showSection swaps the inner page held in pageDelegate, and most
 * UndoableFeedPage calls are forwarded to that page. The subsections bar and pageState are shared
 * across every inner page that gets created.
 */
package app.quaravan

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import actions.CrashLogger
import actions.SectionSettings
import actions.bindTo as bindTo2
import actions.bindToActivity
import ads.UndoableFeedPage
import app.R
import com.google.android.material.snackbar.Snackbar
import app.common.getColorCompat
import app.common.observeOnMainThread
import app.feed.holders.SectionView
import flipboard.activities.FlipboardActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.gui.section.SectionPresenter
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.FeedSectionUpdater.refreshSection
import flipboard.service.FeedSectionUpdater.refreshSections
import flipboard.space.QuaraVanSubsectionsBar
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.showSnackbar
import io.reactivex.rxjava3.subjects.PublishSubject
import app.onboarding.NglExperiment
import observers.ObserverAdapter
import app.usage.AdTracker

/**
 * Feed page for a topic space, which shows one of the topic space's subsections.
 */
class QuaraVanView(
		private val activity: FlipboardActivity,
		private val model: SectionSettings,
		override val section: flipboard.service.Section,
		private val navFrom: String,
		private val parentSection: flipboard.service.Section? = null,
		private val feedItem: FeedItem? = null,
		private val usageFilter: UsageEvent.Filter? = null,
		private val showSubsections: Boolean,
		private val useTabs: Boolean,
		private val allowRefresh: Boolean = false,
		private val refreshTriggerOffset: Int,
		private val selectPageOnOpen: Boolean,
		private val pageChangeListener: ((Boolean) -> Unit)? = null
) : UndoableFeedPage {
	/**
	 * Inflated without a parent, so the layout root's own layout params are not applied; the lint
	 * suppression covers that null parent.
	 */
	@SuppressLint("InflateParams")
	private val contentView = LayoutInflater.from(activity).inflate(R.layout.quaravan_layout, null)
			as ViewGroup
	private val sectionContainer: ViewGroup = contentView.findViewById(R.id.topic_space_section_container)
	/**
	 * The underline under the subsections is shown only when tabs are not used.
	 */
	private val subsectionsBar: QuaraVanSubsectionsBar = contentView.findViewById<QuaraVanSubsectionsBar>(R.id.topic_space_subsection_bar)
			.apply { setShowUnderline(!useTabs) }
	private val loadingSpinner: ProgressBar = contentView.findViewById(R.id.topic_space_loading)
	/**
	 * This one holder is passed to every SectionView, SectionPresenter and bindSubsections call,
	 * so they all read and write the same pager state.
	 */
	private val pageState = StateHolder()

	// Slides the subsections bar out of view while the list scrolls
	private val scrollListener = object : RecyclerView.OnScrollListener() {
		override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
			// Clamps the bar between fully shown (0) and fully hidden (-height). With a bar 120 px
			// high, dy 50 gives -50; a further dy 100 gives -120 instead of -150; then dy -30
			// gives -90.
			val translation = (headerTranslation - dy).coerceIn(-subsectionsBar.height.toFloat(), 0f)
			headerTranslation = translation
			subsectionsBar.translationY = translation
		}
	}
	/**
	 * The inner page currently shown. It is null until the first showSection, and the forwarding
	 * methods do nothing while it is null.
	 */
	private var pageDelegate: UndoableFeedPage? = null
	private var currentSection: flipboard.service.Section? = null
	override var isActive: Boolean = false
		private set
	private var headerTranslation: Float = 0.0f

	/**
	 * Builds a new inner page only when the section differs from the one shown; a true isFirstShow
	 * builds a list page, and false builds a pager page.
	 */
	private fun showSection(
			section: flipboard.service.Section,
			fromTabTap: Boolean,
			forceRefresh: Boolean,
			isFirstShow: Boolean,
			restoredState: Bundle?,
			topicSubsections: List<ValidSectionLink>?
	) {
		if (currentSection != section) {
			currentSection = section
			sectionContainer.removeAllViews()
			// The old page is made inactive and destroyed before its view is replaced, so it stops
			// loading before the new page starts.
			pageDelegate?.setLoadingState(false, false)
			pageDelegate?.onDestroy()

			val page: UndoableFeedPage
			val view: View = if (isFirstShow) {
				// Bring the subsections bar back into place before switching pages
				if (subsectionsBar.isSubsectionBarVisible || subsectionsBar.isHeaderViewVisible) {
					(pageDelegate as? SectionView)?.removeScrollListener(scrollListener)
					headerTranslation = 0f
					subsectionsBar.animate().translationY(0f).setDuration(200L).start()
				}
				// The bar height is read now, which is why handleUpdatedFeed waits for the bar's
				// layout in the tabs branch. forceRefresh switches the navigation source to
				// "subtab".
				SectionView(
						activity, model, section, if (forceRefresh) "subtab" else navFrom,
						showSubsections, useTabs,
						subsectionsBar.height,
						{ subsection ->
							model.sectionTitles.remove(section)
							// Opening a subsection calls back into showSection in list mode; it is
							// a different section, so it replaces this page.
							val subsectionSection = FlipboardManager.instance.user.getOrCreateSectionForValidLink(subsection)
							showSection(subsectionSection, true, true, true, null, topicSubsections)
						},
						if (fromTabTap) this.section else null,
						topicSubsections,
						pageState,
						parentSection, feedItem,
						usageFilter = usageFilter
				).apply {
					// The list page always starts from null state; only the pager path receives
					// restoredState.
					restoreState(null)
					if (subsectionsBar.isSubsectionBarVisible || subsectionsBar.isHeaderViewVisible) {
						addScrollListener(scrollListener)
					}
					page = this
				}.getAnchorView()
			} else {
				// Detach the flip listeners from the previous pager
				(pageDelegate as? SectionPresenter)?.pager?.run {
					// The old pager's flip callbacks are removed before the new pager registers
					// its own, so events from a discarded pager stop reaching this view.
					removeFlipProgressListener(this@QuaraVanView::onFlipProgressChanged)
					removePageSelectedListener(this@QuaraVanView::onPageSelected)
				}
				SectionPresenter(
						if (forceRefresh) "subtab" else navFrom,
						if (fromTabTap) this.section else null, parentSection, feedItem, usageFilter,
						true, section, topicSubsections, pageState,
						{ subsection ->
							showSection(
									FlipboardManager.instance.user.getOrCreateSectionForValidLink(subsection), true, true, false,
									null, topicSubsections
							)
						},
						showBackButton = !useTabs && !FlipboardManager.instance.user.isBackButtonHidden(),
						isSmallScreenTablet = FlipboardManager.instance.isTabletMode && !section.isReadOnly,
						isFirstPage = showSubsections,
						allowAutoRefresh = useTabs || fromTabTap,
						isLastPage = useTabs,
						allowRefresh = allowRefresh,
						useContentLayout = false,
						getTopActivity = { activity }
				).apply {
					pager.addFlipProgressListener(this@QuaraVanView::onFlipProgressChanged)
					pager.addPageSelectedListener(this@QuaraVanView::onPageSelected)
					pager.setBlockParentTouchesAfterFirstPage(true)
					restoreState(restoredState)
					// Otherwise the pager becomes the activity's flip view only once
					// onPageSelected sees a page past 0.
					if (selectPageOnOpen) {
						activity.setFlipView(pager)
					}
					page = this
				}.let { sectionPresenter ->
					SwipeRefreshLayout(activity).apply {
						// The spinner travels from refreshTriggerOffset to that offset plus the
						// pull_to_refresh dimension, e.g. 100 px to 164 px for a 64 px dimension.
						setProgressViewOffset(
								false, refreshTriggerOffset, refreshTriggerOffset +
								activity.resources.getDimensionPixelOffset(R.dimen.pull_to_refresh)
						)

						setColorSchemeResources(R.color.brand)
						setOnRefreshListener { onPullToRefresh(section, this) }
						addView(sectionPresenter.contentView)
						// The spinner follows the section's updates for the layout's lifetime;
						// updates carrying the end flag are skipped.
						section.updates.hide().bindTo2(this)
								.filter { isNotLoadMore(it) }
								.observeOnMainThread()
								.doOnNext { updateRefreshState(this, it) }
								.subscribe(ObserverAdapter())
					}
				}
			}
			// Feed errors show a snackbar for either page kind, bound to the new view's lifetime.
			section.updates.hide().bindTo2(view)
					.filter { it is Section.ItemUpdate.ErrorLoaded }
					.map { it as Section.ItemUpdate.ErrorLoaded }
					.doOnNext { showFeedError(view, this, it) }
					.subscribe(ObserverAdapter())

			sectionContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
			// The new page starts in this view's current active state without fetching, and only
			// then becomes pageDelegate.
			page.setLoadingState(isActive, false)
			pageDelegate = page
		} else if (!isPaged) {
			// Same section again: refresh it unless it is paged
			refresh()
		}
	}

	private fun onPullToRefresh(section: flipboard.service.Section, refreshView: SwipeRefreshLayout) {
		AdTracker.createEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.reload, section).run {
			set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.pull_down)
			submit()
		}
		// If refreshSection returns false, the spinner is stopped here. Otherwise it stays until
		// updateRefreshState sees an EndMarker or ErrorLoaded.
		val refreshed = refreshSection(section, false, section.shouldRefresh())
		if (!refreshed) {
			refreshView.setRefreshing(false)
		}
	}

	private fun isNotLoadMore(update: Section.ItemUpdate) = !update.isEndFlag

	private fun updateRefreshState(pullToRefreshView: SwipeRefreshLayout, update: Section.ItemUpdate) {
		// CacheMarker turns the spinner on, EndMarker and ErrorLoaded turn it off, and any other
		// update leaves it as is.
		when (update) {
			is Section.ItemUpdate.CacheMarker -> pullToRefreshView.setRefreshing(true)
			is Section.ItemUpdate.EndMarker, is Section.ItemUpdate.ErrorLoaded -> pullToRefreshView.setRefreshing(false)
			else -> Unit
		}
	}

	private fun showFeedError(contentView: View, quaraVanView: QuaraVanView, it: Section.ItemUpdate.ErrorLoaded) {
		// The snackbar is always shown; the exception is logged only when the update carries one.
		showSnackbar(contentView, quaraVanView.activity, R.string.generic_error, Snackbar.LENGTH_SHORT)
		it.error?.let {
			CrashLogger.logException(it, "Error occurred during feed processing")
		}
	}

	/**
	 * Tells the listener whether the first page is partly left. Flipping onto page 0 reports true
	 * until progress reaches 1. Flipping away from it reports true once progress leaves 0. For
	 * example, 0.9995 snaps to 1 and reports false. Flips between other pages report nothing.
	 */
	private fun onFlipProgressChanged(progress: Float, fromPage: Int, toPage: Int) {
		var progress = progress
		// Snap progress values close to the edges
		if (progress < 0.001) progress = 0.0f
		if (progress > 0.999) progress = 1.0f

		if (toPage == 0) {
			pageChangeListener?.invoke(!(progress == 1.0f))
		} else if (fromPage == 0) {
			pageChangeListener?.invoke(!(progress == 0.0f))
		}
	}

	private fun onPageSelected(it: Int, fromUser: Boolean) {
		// A programmatic move to page 0 reports false. Any page past 0 makes the pager the
		// activity's flip view, and page 0 clears it.
		if (!fromUser && it == 0) pageChangeListener?.invoke(false)
		if (it > 0) {
			activity.setFlipView((pageDelegate as? SectionPresenter)?.pager)
		} else {
			activity.setFlipView(null)
		}
	}

	private fun hideLoading(quaraVanView: QuaraVanView) {
		// Runs from doFinally, so the spinner goes away when the feed stream completes, fails or
		// is disposed.
		quaraVanView.loadingSpinner.visibility = View.GONE
		quaraVanView.contentView.removeView(quaraVanView.loadingSpinner)
	}

	private fun showDefaultSection(bundle: Bundle?) {
		// Shows the section itself with no subsections. shouldRefresh picks list versus pager and,
		// with hasMatchingItem, whether the header shows.
		subsectionsBar.setSubsectionBarVisible(false)
		subsectionsBar.setHeaderViewVisible(section.hasMatchingItem() && section.shouldRefresh())
		showSection(section, false, false, section.shouldRefresh(), bundle, null)
	}

	private fun handleUpdatedFeed(
			quaraVanView: QuaraVanView,
			bundle: Bundle?,
			updateFeedSections: List<flipboard.service.Section>
	) {
		// Subsections come from the sidebar group with a "tabs" render hint
		val firstSection = updateFeedSections.elementAtOrNull(0)
		// Only the first refreshed section is read. Its first group with a "tabs" render hint is
		// used, and links that fail conversion are dropped.
		val topicSections = firstSection?.sidebarGroups
				?.firstOrNull { group -> group.renderHints.any { it.type == "tabs" } }
				?.items?.mapNotNull { it.toValidSectionLink() }
		if (topicSections.isNullOrEmpty()) {
			quaraVanView.showDefaultSection(bundle)
		} else {
			// The first link is the subsection shown by default.
			val defaultSection = topicSections[0]
			// With the config flag off and isRefreshing false, the subsection is shown as a pager
			// with the bar hidden. Otherwise tabs mode binds the bar and shows a list, and the
			// remaining case shows a list with the bar hidden.
			if (!ConfigManager.config.forceNglForTopicSpaces && !quaraVanView.isRefreshing()) {
				quaraVanView.subsectionsBar.setSubsectionBarVisible(false)
				quaraVanView.subsectionsBar.setHeaderViewVisible(false)
				quaraVanView.showSection(
						FlipboardManager.instance.user.getOrCreateSectionForValidLink(defaultSection),
						true, false, false, null, topicSections
				)
			} else if (quaraVanView.useTabs) {
				// The default link's remoteId marks the selected tab; tapping a tab shows that
				// subsection as a list without topic subsections.
				quaraVanView.subsectionsBar.bindSubsections(
						topicSections, defaultSection.remoteId, quaraVanView.pageState, {
					quaraVanView.showSection(FlipboardManager.instance.user.getOrCreateSectionForValidLink(it), true, true, true, null, null)
				})
				with(quaraVanView.subsectionsBar) {
					// If the bar is already laid out, its height is valid now; otherwise showing
					// waits for the next layout pass.
					if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
						quaraVanView.showSection(FlipboardManager.instance.user.getOrCreateSectionForValidLink(defaultSection), true, false, true, null, null)
					} else {
						addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
							override fun onLayoutChange(
									v: View,
									left: Int,
									top: Int,
									right: Int,
									bottom: Int,
									oldLeft: Int,
									oldTop: Int,
									oldRight: Int,
									oldBottom: Int
							) {
								// The listener is removed first so later layout passes do not
								// rebuild the page.
								v.removeOnLayoutChangeListener(this)
								quaraVanView.showSection(
										FlipboardManager.instance.user.getOrCreateSectionForValidLink(defaultSection),
										true, false, true, null, null
								)
							}
						})
					}
				}
			} else if (!quaraVanView.useTabs) {
				quaraVanView.subsectionsBar.setSubsectionBarVisible(false)
				quaraVanView.showSection(FlipboardManager.instance.user.getOrCreateSectionForValidLink(defaultSection), true, false, true, null,
						topicSections)
			}
		}
	}

	init {
		if (useTabs) {
			subsectionsBar.updateLayoutParams<ViewGroup.MarginLayoutParams> {
				// In tabs mode the bar is pushed below the status bar.
				topMargin = activity.resources.getDimensionPixelSize(R.dimen.status_bar_default_height)
			}
		}
		loadingSpinner.indeterminateDrawable.setColorFilter(getColorCompat(activity, R.color.brand),
				PorterDuff.Mode.SRC_IN)
		// At start the header shows only in tabs mode when the section has a matching item.
		subsectionsBar.setHeaderViewVisible(useTabs && section.hasMatchingItem())
	}

	/**
	 * Read once at construction; isRefreshing returns this value, which handleUpdatedFeed uses to
	 * pick its branch.
	 */
	private val startsInNgl: Boolean = NglExperiment.instance.shouldStartInNgl()

	override fun isRefreshing(): Boolean = startsInNgl

	val displayedSection: flipboard.service.Section?
		get() = currentSection

	/**
	 * Returns null while no inner page exists.
	 */
	override fun saveState(): Bundle? = pageDelegate?.saveState()

	override fun restoreScrollPosition(scrollState: Int) {
		pageDelegate?.restoreScrollPosition(scrollState)
	}

	override val isPaged: Boolean
		get() = pageDelegate?.isPaged ?: true

	override val feedItems: List<FeedItem>
		get() = pageDelegate?.feedItems.orEmpty()

	override fun refresh() {
		pageDelegate?.refresh()
	}

	override fun restoreState(bundle: Bundle?) {
		// toSerialized lets onNext come from several threads one at a time; results are handled on
		// the main thread while the activity lives.
		val updateFeedSubject = PublishSubject.create<List<flipboard.service.Section>>().toSerialized()
		updateFeedSubject
				.bindToActivity(activity)
				.observeOnMainThread()
				.doOnNext { handleUpdatedFeed(this, bundle, it) }
				.doFinally { hideLoading(this) }
				.subscribe(ObserverAdapter())

		// A refresh is requested only without saved state. If no refresh starts, the default
		// section is shown at once with the bundle; otherwise handleUpdatedFeed runs when sections
		// arrive.
		val didRefresh = bundle == null &&
				refreshSections(
						listOf(section), false, section.shouldRefresh(), 0,
						observer = updateFeedSubject, activity = activity
				)

		// With saved state the spinner is hidden immediately instead of waiting for the stream to
		// finish.
		if (bundle != null) {
			loadingSpinner.visibility = View.GONE
		}
		if (!didRefresh) {
			showDefaultSection(bundle)
		}
	}

	override fun setLoadingState(isActive: Boolean, fetch: Boolean) {
		// Kept so a page built later by showSection starts in the same active state.
		this.isActive = isActive
		pageDelegate?.setLoadingState(isActive, fetch)
	}

	override fun dismiss() {
		pageDelegate?.dismiss()
	}

	override fun onDestroy() {
		pageDelegate?.onDestroy()
	}

	fun getContentView() = contentView

	// Holds the pager state shared with the subsection pages
	class StateHolder {
		/**
		 * Written and read by the inner pages; this class only carries it between them.
		 */
		var state: Parcelable? = null
	}
}

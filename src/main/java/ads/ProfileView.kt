/*
 * Builds the user's profile screen: a header with profile, follower and action buttons, a metric
 * bar of counts, and a flipper that switches between a magazine grid and a storyboard list.
 * Construction wires every click handler and shows counts cached in shared preferences, while
 * network loading starts only when onProfileShown or a successful login calls loadProfileMetrics.
 * That method stores fresh counts back into the same preferences and reloads both lists. While
 * attached to a window, the view listens to user and account event streams and refreshes the
 * header, the login prompt or the magazine grid as events arrive.
 */
package ads

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ViewFlipper

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView

import app.common.StringUtils
import app.common.getColorCompat
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import app.feed.section.MagazineGridController
import app.feed.section.SectionItem
import app.feed.section.TocSectionView
import app.resources.R.color as ColorRes2
import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK
import app.resources.R.string as StringRes
import app.viewhistory.ViewHistoryHelper

import actions.SocialActions
import actions.bindTo
import actions.getActivity

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton

import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.gui.MetricBar
import flipboard.gui.ScreenTrackable
import flipboard.gui.bindStringLazy
import flipboard.gui.bindView
import flipboard.gui.board.ContentCountType
import flipboard.gui.board.ProfileHeaderView
import flipboard.gui.section.SectionNavigator
import flipboard.history.ViewHistoryActivity
import flipboard.model.Metric
import flipboard.model.TocSection
import flipboard.preference.FLPreferenceActivity
import flipboard.service.Account2
import flipboard.service.BoardRequest
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.MagazineRequest
import flipboard.service.Section
import flipboard.service.ToggleRequest
import flipboard.service.UserCallRequest
import flipboard.service.UserScopedService
import flipboard.service.UserSettingsSection
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipboardNavigator
import flipboard.util.SignInManager

import followers.FollowersSheet

import flipboard.service.User2

import observers.ObserverAdapter

/**
 * onShareProfile is called after the share action has been started, and only when the user has a
 * "flipboard" account; it defaults to doing nothing.
 */
class ProfileView(
	context: Context,
	private val onShareProfile: () -> Unit = {}
) : CoordinatorLayout(context), ScreenTrackable {
	val profileHeaderView: ProfileHeaderView by bindView(IdRes.profile_header_view)
	private val headerViewHistoryButton: View by bindView(IdRes.profile_header_view_history_button)
	private val headerSettingsButton: View by bindView(IdRes.profile_header_settings_button)
	private val headerFindFriendsButton: View by bindView(IdRes.profile_header_find_friends_button)
	private val headerShareProfileButton: View by bindView(IdRes.profile_header_share_profile_button)
	private val metricBar: MetricBar by bindView(IdRes.profile_metric_bar)
	private val viewFlipper: ViewFlipper by bindView(IdRes.profile_view_flipper)
	// Resolved lazily from resources and used as the format pattern for the follower count shown
	// in the header.
	private val followersCountFormat: String by bindStringLazy(StringRes.followers_count_format)
	private val createMagazineFab: FloatingActionButton by bindView(IdRes.create_magazine_fab)
	// Tracks which board the flipper shows; setCurrentBoard compares against it to tell a tab
	// switch from a repeat tap.
	private var currentBoard: ContentCountType = ContentCountType.MAGAZINES
	// Holds the last known counts under local_like_count, local_flip_count, local_storyboard_count
	// and local_video_count, which loadProfileMetrics writes and this view reads back.
	private val prefs = GlobalPrefs.getGlobalUserSharedPrefs()
	private val magazinesController: MagazineGridController
	private val storyboardsController: TocSectionView
	// Non-null only while the inflated login prompt is on screen; the user change listener clears
	// it once sign-in has finished.
	private var loginPromptView: View? = null

	init {
		// The layout must be inflated before any bindView property is read, so this comes first in
		// init.
		LayoutInflater.from(context).inflate(ResourceIdsK.profile_view, this)
		profileHeaderView.onProfileClickListener = {
			val intent = Intent(context, UpdateAccountActivity::class.java)
			context.startActivity(intent)
		}
		profileHeaderView.setOnFollowersClickListener {
			val dialog = BottomSheetDialog(context)
			val account = FlipboardManager.instance.user
			// The sheet gets the user's uid and the name of the "flipboard" account, which is null
			// when no such account exists.
			val followersSheet = FollowersSheet(context, account.uid, account.findAccount("flipboard")?.name)
			dialog.setContentView(followersSheet.createView())
			dialog.show()
			UsageEvent.create(UsageEvent.EventAction.tap_followers, UsageEvent.EventCategory.profile).submit()
		}
		profileHeaderView.bindUser(context)
		headerSettingsButton.setOnClickListener { openSettings(context, it) }
		headerFindFriendsButton.setOnClickListener(this::openFindFriends)
		headerShareProfileButton.setOnClickListener(this::onShareProfileClick)

		val allMetrics = listOf(
			Metric("articles"),
			Metric("favorite"),
			Metric("magazineCount"),
			Metric("packageCount"),
			Metric("videos")
		)
		// The predicate is true only for "magazineCount" and "packageCount", and only while
		// needsFlipboardAccount() is false.
		metricBar.setMetrics(allMetrics) { type -> !FlipboardManager.instance.user.needsFlipboardAccount() && type !in listOf("articles", "favorite", "videos") }
		// Seeds the bar with cached values so counts appear before the network fetch returns.
		metricBar.setMetricCount("favorite", prefs.getInt("local_like_count", 0))
		metricBar.setMetricCount("articles", prefs.getInt("local_flip_count", 0))
		metricBar.setMetricCount("packageCount", prefs.getInt("local_storyboard_count", 0), true)
		metricBar.setMetricCount("videos", prefs.getInt("local_video_count", 0), true)

		// Magazine recycler view
		val magazinesRecyclerView = RecyclerView(context)
		// The callback receives an extra count from the controller and adds it to the size of
		// allMagazines, for example 4 magazines plus 2 gives 6.
		magazinesController = MagazineGridController(magazinesRecyclerView, true, true, {
			metricBar.setMetricCount("magazineCount", FlipboardManager.instance.user.allMagazines.size + it)
		})
		magazinesController.setListener(MagazineGridClickListener())

		val accentColor = getColorCompat(context, ColorRes2.fab_icon)
		createMagazineFab.drawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN)
		createMagazineFab.setOnClickListener { onCreateMagazineClick(context, it) }

		// Storyboards recycler view
		storyboardsController = TocSectionView(context) { tocSection ->
			SectionNavigator.forTocSection(tocSection).open(context, "profile")
		}

		// Children are added magazines first, then storyboards; setCurrentBoard relies on
		// board.index matching this order.
		viewFlipper.addView(magazinesRecyclerView)
		viewFlipper.addView(storyboardsController.getRecyclerView())

		// Forced because currentBoard already starts as MAGAZINES; without force the call would
		// return early and leave the FAB, selected metric and flipper unset. No usage event is
		// sent since the board does not change.
		setCurrentBoard(ContentCountType.MAGAZINES, true)

		// Only show either login ui or share profile button
		if (SignInManager.hasPendingAccountDetails()) {
			// A ViewStub can only be inflated once, so the returned view is kept in
			// loginPromptView for later removal.
			val result = findViewById<ViewStub>(IdRes.profile_login_prompt_stub).inflate()
			result.findViewById<View>(IdRes.profile_login_button).setOnClickListener {
				onLoginClick(it)
			}
			loginPromptView = result
			// The login prompt and the share button are never shown together.
			headerShareProfileButton.visibility = GONE
		}

		// Taps do nothing while the user still needs an account; metric types without a branch are
		// ignored.
		metricBar.setOnMetricClickListener { metricType ->
			val account = FlipboardManager.instance.user
			if (!account.needsFlipboardAccount()) {
				when (metricType) {
					"packageCount" -> {
						// setCurrentBoard returns false when that board is already showing, so a
						// second tap on the selected metric scrolls its list to the top instead.
						if (!setCurrentBoard(ContentCountType.STORYBOARDS, false)) {
							storyboardsController.scrollToTop()
						}
					}
					"magazineCount" -> {
						if (!setCurrentBoard(ContentCountType.MAGAZINES, false)) {
							magazinesController.scrollToTop()
						}
					}
					"articles" -> {
						UsageEvent.create(UsageEvent.EventAction.tap_adds, UsageEvent.EventCategory.profile).submit()
						// Opens the user's own section built from the "flipboard" account; nothing
						// happens when that account is missing.
						account.findAccount("flipboard")?.let { account ->
							val section = Section(account)
							SectionNavigator.forSection(section).open(context, "profile")
						}
					}
					"videos" -> {
						account.uid?.let { uid ->
							val remoteItemKey = "flipboard/list%2Fvideos%2F$uid"
							SectionNavigator.feed(remoteItemKey).open(getActivity(), "profile")
						}
					}
					"favorite" -> {
						UsageEvent.create(UsageEvent.EventAction.tap_likes, UsageEvent.EventCategory.profile).submit()
						account.uid?.let { uid ->
							FlipboardNavigator.openCuratorLikes(context, uid, "profile")
						}
					}
				}
			}
		}
		headerViewHistoryButton.setOnClickListener { onViewHistoryClick(context, it) }
	}

	// Network results are cached and shown for each metric type, then both lists are reloaded.
	private fun loadProfileMetrics() {
		val subject = "flipboard-_posts_:m:${FlipboardManager.instance.user.uid}-0"
		FlipboardManager.instance.fetchCommentaryBatch(listOf(subject)) { result ->
			result.profileMetrics?.let { metrics ->
				if (metrics.isNotEmpty()) {
					// post queues the updates on this view's UI thread, whichever thread delivers
					// the callback.
					post {
						// "magazineCount" is skipped because loadMagazines sets it from the list
						// sizes; "follower" updates the header text and has no cache key.
						val filteredMetrics = metrics.filterNot { it.type == "follow" || it.type == "magazineCount" }
						for (metric in filteredMetrics) {
							when (metric.type) {
								"packageCount" -> {
									prefs.edit().putInt("local_storyboard_count", metric.raw).apply()
									metricBar.setMetric(metric, true)
								}
								"articles" -> {
									prefs.edit().putInt("local_flip_count", metric.raw).apply()
									metricBar.setMetric(metric)
								}
								"videos" -> {
									prefs.edit().putInt("local_video_count", metric.raw).apply()
									metricBar.setMetric(metric, true)
								}
								"follower" -> {
									profileHeaderView.setFollowersCount(StringUtils.format(followersCountFormat, metric.value))
								}
								"favorite" -> {
									prefs.edit().putInt("local_like_count", metric.raw).apply()
									metricBar.setMetric(metric)
								}
							}
						}
					}
				}
			}
		}

		loadMagazines(null)
		loadStoryboards()
	}

	private fun setCurrentBoard(board: ContentCountType, force: Boolean): Boolean {
		// Returns false only for a repeat selection without force; a forced call still reapplies
		// the visible state.
		if (!force && currentBoard == board) {
			return false
		}
		// The usage event is sent only on an actual change, so forced refreshes of the same board
		// are not logged.
		if (currentBoard != board) {
			UsageEvent.create(board.usageType, UsageEvent.EventCategory.profile).submit()
		}
		currentBoard = board
		// The create magazine button shows only on the magazine board and only for users with an
		// account.
		createMagazineFab.visibility = if (board == ContentCountType.MAGAZINES && !FlipboardManager.instance.user.needsFlipboardAccount()) VISIBLE else GONE
		metricBar.setSelectedMetric(board.metricType)
		viewFlipper.displayedChild = board.index
		return true
	}

	// highlightItem, when non-null, is the remote id the grid scrolls to once the lists are set.
	private fun loadMagazines(highlightItem: String?) {
		val account = FlipboardManager.instance.user
		if (account.needsFlipboardAccount()) {
			return
		}
		val magazines = account.magazines
		val contributorMagazines = account.contributorMagazines
		// Stays empty if the boards request fails or emits nothing, so the grid still shows
		// regular and contributor magazines.
		var smartMagazines = emptyList<TocSection>()
		FlipboardManager.instance.flapClient.client.boards
			.subscribeOnIo()
			.observeOnMainThread()
			.doOnNext {
				// Keeps only boards with a non-empty boardId and a non-empty remoteid.
				smartMagazines = it.results
					.filter { tocSection ->
						!tocSection.boardId.isNullOrEmpty() && tocSection.remoteid.isNotEmpty()
					}
			}
			.doFinally {
				// doFinally runs after either completion or error, so the grid and count are
				// updated in both cases.
				magazinesController.setMagazineLists(magazines, contributorMagazines, smartMagazines)
				if (highlightItem != null) {
					magazinesController.scrollToRemoteId(highlightItem)
				}
				// The count is the sum of all three lists, for example 3 magazines, 1 contributor
				// magazine and 2 smart magazines give 6.
				metricBar.setMetricCount("magazineCount", magazines.size + contributorMagazines.size + smartMagazines.size)
			}
			.subscribe(ObserverAdapter())
	}

	private fun loadStoryboards() {
		if (FlipboardManager.instance.user.needsFlipboardAccount()) {
			return
		}
		FlipboardManager.instance.flapClient.client.listPackages().subscribeOnIo().observeOnMainThread().doOnNext {
			// A null response or null packages yields an empty list, and entries whose
			// toTocSection returns null are dropped.
			val sections = it?.packages?.mapNotNull { metadata -> metadata.toTocSection() } ?: emptyList()
			storyboardsController.setSections(sections)
		}.subscribe(ObserverAdapter())
	}

	private fun openSettings(context: Context, view: View) {
		FLPreferenceActivity.start(context)
	}

	private fun openFindFriends(view: View) {
		FlipboardNavigator.openUserFragment(getActivity(), FlipboardManager.instance.user.uid, "profile")
	}

	private fun onShareProfileClick(view: View) {
		val account = FlipboardManager.instance.user.findAccount("flipboard")
		if (account != null) {
			val section = Section(account)
			SocialActions.followSection(getActivity(), section, "profile", null, StringRes.share_profile)
			onShareProfile()
		}
	}

	@Suppress("UNUSED_PARAMETER")
	private fun onCreateMagazineClick(context: Context, view: View) {
		// Needs the hosting context to be a FlipboardActivity, since it is cast directly.
		MagazineActions.showCreateMagazineOptions(context as FlipboardActivity, false,
			"profile")
	}

	private fun onLoginClick(view: View) {
		// On success the magazine board is forced again so FAB visibility is rechecked for the now
		// signed-in user, then counts and lists are fetched.
		AccountLoginActivity.Companion.startForResult(getActivity(), "profile", null, false, false, false, false, false, 1234, result = {
			if (it.isSuccess) {
				setCurrentBoard(ContentCountType.MAGAZINES, true)
				loadProfileMetrics()
			}
		})
	}

	// Magazine items open the magazine, TocSection items open their section, and any other item
	// type is ignored.
	private inner class MagazineGridClickListener : MagazineGridController.OnItemActionListener {
		override fun onItemAction(magazineGridItem: SectionItem) {
			if (magazineGridItem is SectionItem.MagazineSection) {
				FlipboardNavigator.openMagazine(context, magazineGridItem.magazine, "profile")
			} else if (magazineGridItem is SectionItem.TocSectionItem) {
				SectionNavigator.forTocSection(magazineGridItem.tocSection).open(context, "profile")
			}
		}
	}

	private fun onViewHistoryClick(context: Context, view: View) {
		ViewHistoryActivity.launch(context, "profile_icon_button")
		val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
		event.set(UsageEvent.CommonEventData.nav_from, "profile_icon_button")
		event.submit()
	}

	// Scrolls the visible list to the top; boards other than magazines and storyboards are left
	// alone.
	fun refreshCurrentBoard() {
		when (currentBoard) {
			ContentCountType.MAGAZINES -> magazinesController.scrollToTop()
			ContentCountType.STORYBOARDS -> storyboardsController.scrollToTop()
			else -> Unit
		}
	}

	// Callers must invoke this for counts and lists to be fetched, since construction only shows
	// cached values.
	fun onProfileShown(screenName: String?, navFrom: String) {
		val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.profile)
		event.set(UsageEvent.CommonEventData.nav_from, navFrom)
		event.submit()
		loadProfileMetrics()
		// Anchors the view history tooltip to the header's history button.
		ViewHistoryHelper.showEduTooltip(headerViewHistoryButton)
	}

	fun onPause() {}

	// Both subscriptions are bound to this view through bindTo.
	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		// Update all views that depend on active user
		User2.changes.events()
			.observeOnMainThread()
			.doOnNext {
				profileHeaderView.bindUser(context)
				if (!SignInManager.hasPendingAccountDetails()) {
					// Once no account details are pending, the prompt is removed from its parent,
					// the magazine board is forced so the FAB can appear, and the share button
					// comes back.
					loginPromptView?.let {
						(it.parent as ViewGroup).removeView(it)
						setCurrentBoard(ContentCountType.MAGAZINES, true)
						loginPromptView = null
						headerShareProfileButton.visibility = VISIBLE
					}
				}
			}
			.bindTo(this)
			.subscribe()

		// Listen for changes like follower count, flipboard magazines, etc
		Account2.eventBus.events()
			.observeOnMainThread()
			.doOnNext { event ->
				when (event) {
					is BoardRequest -> loadMagazines(event.boardRemoteId)
					is MagazineRequest -> loadMagazines(event.magazineRemoteId)
					is UserCallRequest -> loadMagazines(null)
					is ToggleRequest -> metricBar.setMetricCount("follow", FlipboardManager.instance.userSections.size - 1)
					is UserSettingsSection -> profileHeaderView.bindUser(context)
					is UserScopedService -> {
						// Re-reads the cached like and flip counts, which loadProfileMetrics may
						// have updated.
						metricBar.setMetricCount("favorite", prefs.getInt("local_like_count", 0))
						metricBar.setMetricCount("articles", prefs.getInt("local_flip_count", 0))
					}
					else -> Unit
				}
			}
			.bindTo(this)
			.subscribe()
	}

	// Satisfies ScreenTrackable by returning this view itself.
	override fun getView(): ProfileView = this
}

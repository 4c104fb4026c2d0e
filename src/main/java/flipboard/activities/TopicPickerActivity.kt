/*
 * Shows topic tags loaded from the recommended-boards call in a vertical list, lets the user
 * toggle them, and enables Continue only once at least three are chosen. onCreate wires the list
 * adapter and buttons, then starts loadTopics. A successful load fills TopicPickerAdapter; a
 * failure hides the rows, logs the error and shows a retry button that reruns the load. The
 * selection lives in TopicPickerViewModel, which the tag click handler, the Continue button, the
 * exit event and saveSelectedTopics all read. Continue and Login go through AccountLoginActivity,
 * and a qualifying result calls openMainActivity, which saves the choices as sections and restarts
 * LaunchActivity in a fresh task.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.onboarding.NglExperiment
import resources.R.color as ColorRes
import app.resources.R.id as IdRes
import resources.R.layout as LayoutRes
import app.resources.R.string as StringRes
import app.ui.SectionStateViewModel

import actions.CrashLogger
import actions.FirstLaunchController
import actions.OnboardingPrefs

import ads.TopicTagRow

import flipboard.gui.FlipToast
import flipboard.gui.IconButton
import flipboard.gui.TopicTagView
import flipboard.gui.ViewBindings
import flipboard.gui.board.TopicPickerRows
import flipboard.gui.board.TopicPickerRows.RowState
import flipboard.gui.board.TopicPickerRows.TopicRow
import flipboard.gui.section.AttributionTextBuilder
import flipboard.io.FavoritesManager
import flipboard.model.TopicInfo
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInManager

import io.reactivex.rxjava3.core.Observable

import observers.ObserverAdapter

import app.common.observeOnMainThread
import app.common.subscribeOnIo

import state.OnboardingFlags

open class TopicPickerActivity : BaseActivity() {
    private val loginButton: View by ViewBindings.bindView(this, IdRes.topic_picker_login_button)
    private val continueButton: IconButton by ViewBindings.bindView(this, IdRes.topic_picker_continue_button)
    private val legalInfoTextView: TextView by ViewBindings.bindView(this, IdRes.topic_picker_legal_info)
    private val retryButton: View by ViewBindings.bindView(this, IdRes.topic_picker_retry_button)

    private val disabledTintColor: Int by ViewBindings.bindColor(this, ColorRes.topic_picker_button_disabled)

    private val enabledTintColor: Int by ViewBindings.bindColor(this, ColorRes.topic_picker_button_enabled)

    /**
     * Obtained through ViewModelProvider so the selection outlives configuration changes;
     * createViewModel hands back this same instance.
     */
    protected val viewModel: TopicPickerViewModel by lazy { ViewModelProvider(this)[TopicPickerViewModel::class.java] }

    /**
     * Open so subclasses can change it; it is passed to the usage events, the legal text, both
     * login calls, every added section and the launch intent.
     */
    protected open val navFrom = "firstlaunch"

    /**
     * A single listener instance is shared by every tag view created in TopicViewHolder.
     */
    private val itemClickListener = View.OnClickListener { view ->
        onTopicClicked(view)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        swipeEnabled = false
        setContentView(LayoutRes.topic_picker_activity)
        val adapter = TopicPickerAdapter()
        val recyclerView = findViewById<RecyclerView>(IdRes.topic_picker_list)
        recyclerView.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
        recyclerView.setAdapter(adapter)
        // Runs before any tap so the button starts out right: with an empty selection it asks for
        // 3 more and stays disabled, and after recreation it reflects the retained selection.
        updateContinueButton()
        continueButton.setOnClickListener { view -> onContinueClicked(view) }
        loginButton.setOnClickListener { view -> onLoginClicked(view) }
        AttributionTextBuilder.setLegalText(legalInfoTextView, navFrom)
        // The false flag marks the first attempt; it only changes the message logged on failure.
        loadTopics(adapter, false)

        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
    }

    override fun createViewModel(): TopicPickerViewModel {
        return viewModel
    }

    /**
     * Hides the retry button and shows the loading row before subscribing. An exception thrown
     * inside doOnNext turns the stream into an error, so both network failures and empty results
     * reach onLoadError.
     */
    private fun loadTopics(adapter: TopicPickerAdapter, hasRetried: Boolean) {
        retryButton.setVisibility(View.GONE)
        adapter.showLoading()
        loadRecommendedBoards()
            .observeOnMainThread()
            .doOnNext { onTopicsLoaded(adapter, it) }
            .doOnError { onLoadError(adapter, hasRetried, it) }
            .subscribe(ObserverAdapter())
    }

    /**
     * A null or empty list throws instead of showing an empty picker, and that throw is routed
     * through the error path described in loadTopics.
     */
    private fun onTopicsLoaded(adapter: TopicPickerAdapter, mainListTopics: List<TopicInfo>?) {
        if (mainListTopics?.isNotEmpty() == true) {
            adapter.setTopics(mainListTopics)
            adapter.showTopicsList()
        } else {
            throw IllegalArgumentException("No results for editorial boards in multi-topic picker")
        }
    }

    /**
     * Hides every row, shows a toast, logs the cause wrapped with a message that depends on
     * hasRetried, then exposes retry. Each error sets a fresh retry listener bound to the same
     * adapter.
     */
    private fun onLoadError(adapter: TopicPickerAdapter, hasRetried: Boolean, e: Throwable) {
        adapter.showHidden()
        FlipToast.showError(this, this.getString(StringRes.topic_picker_load_error))
        val exceptionMessage = if (hasRetried)
            "No topics to display in multi-topic picker after retry"
        else
            "No topics to display in multi-topic picker"
        CrashLogger.logException(IllegalStateException(exceptionMessage, e))
        retryButton.setVisibility(View.VISIBLE)
        retryButton.setOnClickListener { view -> onRetryClicked(adapter, view) }
    }

    private fun onRetryClicked(adapter: TopicPickerAdapter, view: View) {
        loadTopics(adapter, true)
    }

    /**
     * Three is the minimum. For example, with 1 topic selected the button shows the select-more
     * text with argument 2, is disabled and uses the disabled tint; at 3 or more it shows the
     * continue text, is enabled and uses the enabled tint.
     */
    private fun updateContinueButton() {
        if (viewModel.selectedTopics.size < 3) {
            continueButton.setText(this.getString(StringRes.topic_picker_select_more_format, 3 - viewModel.selectedTopics.size))
            continueButton.setEnabled(false)
            continueButton.setBackgroundTintColor(disabledTintColor)
        } else {
            continueButton.setText(StringRes.continue_button)
            continueButton.setEnabled(true)
            continueButton.setBackgroundTintColor(enabledTintColor)
        }
    }

    /**
     * Open so subclasses can supply another source. Null editorialResults become an empty list,
     * which onTopicsLoaded treats as a failure.
     */
    protected open fun loadRecommendedBoards(): Observable<List<TopicInfo>> {
        return FlipboardManager.instance.flapClient.client.recommendedBoards
            .subscribeOnIo()
            .observeOnMainThread()
            .map {
                it.editorialResults.orEmpty()
            }
    }

    /**
     * Holds no list of its own. Item count, view types and row contents all come from
     * TopicPickerRows, whose state picks which items exist; each show method sets that state and
     * then rebinds the whole list.
     */
    private inner class TopicPickerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The per-row count of 4 matches the number of tag views each TopicViewHolder creates;
         * bindRow would not show any topics in a row beyond that number of views.
         */
        private val boardAdapter = TopicPickerRows(this@TopicPickerActivity, 4)
        fun setTopics(mainListTopics: List<TopicInfo>) {
            boardAdapter.addTopics(mainListTopics)
        }

        fun showHidden() {
            boardAdapter.state = RowState.HIDE_ALL
            notifyDataSetChanged()
        }

        fun showLoading() {
            boardAdapter.state = RowState.LOADING
            notifyDataSetChanged()
        }

        fun showTopicsList() {
            boardAdapter.state = RowState.TOPICS_LIST
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return boardAdapter.getItems().size
        }

        override fun getItemViewType(position: Int): Int {
            // Every item is cast to TopicRow, and its type decides which holder onCreateViewHolder
            // builds.
            return (boardAdapter.getItems()[position] as TopicRow).type
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // view type 1 is the loading row
            return if (viewType == 1)
                LoadingViewHolder(parent)
            else
                TopicViewHolder(4)

        }

        /**
         * Loading holders need no binding, so only topic rows are bound here.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TopicViewHolder) {
                holder.bindRow(boardAdapter.getItems()[position] as TopicRow.TopicsRow)
            }
        }
    }

    /**
     * selectedTopics is keyed by remoteid, so each topic appears at most once. selectedRemoteIds
     * collects the id of every topic ever bound, and being a set, rebinding during scrolling does
     * not count a topic twice.
     */
    class TopicPickerViewModel : SectionStateViewModel() {
        val selectedTopics: HashMap<String, TopicInfo> = hashMapOf()
        val selectedRemoteIds: HashSet<String> = hashSetOf()
    }

    private class LoadingViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.topic_picker_loading_row, parent, false))

    private inner class TopicViewHolder(itemsPerRow: Int) : RecyclerView.ViewHolder(
        TopicTagRow(this@TopicPickerActivity, itemsPerRow)
    ) {
        private val topicTagViews: List<TopicTagView>

        init {
            // itemView is the TopicTagRow built in this holder's constructor, so its tag views are
            // wired once per holder rather than on every bind.
            topicTagViews = (itemView as TopicTagRow).topicTagViews
            for (view in topicTagViews) {
                view.setOnClickListener(itemClickListener)
                view.setTouchScalingEnabled(true)
            }
        }

        /**
         * Slot j shows topic j or is hidden. A row with 3 topics and 4 views leaves slots 0 to 2
         * visible and slot 3 gone. Because views are recycled, selection is restored from the view
         * model, not kept on the view. The TopicInfo stored in tag is what onTopicClicked reads
         * back.
         */
        fun bindRow(topicRow: TopicRow.TopicsRow) {
            val topics = topicRow.topics

            for (j in topicTagViews.indices) {
                val tagView = topicTagViews[j]

                if (j < topics.size) {
                    val topic = topics[j]

                    viewModel.selectedRemoteIds.add(topic.remoteid)
                    tagView.tag = topic
                    tagView.setTopicText(topic.title)
                    tagView.setSelected(viewModel.selectedTopics.containsKey(topic.remoteid))
                    tagView.visibility = View.VISIBLE
                } else {
                    // Clears the text so a recycled, hidden slot keeps no earlier title.
                    tagView.text = null
                    tagView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Logs the exit event before the login flow starts, whatever its result.
     */
    private fun onContinueClicked(view: View) {
        logExitEvent(false)
        loginAndContinue()
    }

    /**
     * Unlike Continue, the exit event reports existing_user here. A logged-in result passes true
     * to openMainActivity, which skips saving topics. This uses the same request code as
     * loginAndContinue.
     */
    private fun onLoginClicked(view: View) {
        logExitEvent(true)
        AccountLoginActivity.startForResult(
            this, navFrom, showCancel = true, restartLaunchActivity = true,
            finishOnSuccess = false, requestCode = 24242
        ) { result ->
            if (result.isLoggedIn()) {
                openMainActivity(true)
            }
        }
    }

    /**
     * Toggles based on the view's current selected flag, keeping the view and the map in step,
     * then refreshes the Continue button.
     */
    private fun onTopicClicked(view: View) {
        val selectedContainer = view.tag as TopicInfo
        if (view.isSelected) {
            view.isSelected = false
            viewModel.selectedTopics.remove(selectedContainer.remoteid)
        } else {
            view.isSelected = true
            viewModel.selectedTopics[selectedContainer.remoteid] = selectedContainer
        }
        updateContinueButton()
    }

    private fun logExitEvent(hasLoggedInBeforehand: Boolean) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        val methodEventData = if (hasLoggedInBeforehand) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.unknown
        usageEvent.set(UsageEvent.CommonEventData.method, methodEventData)
        // number_items is the count of distinct topics shown so far; tap_count is the current
        // selection size.
        usageEvent.set(UsageEvent.CommonEventData.number_items, viewModel.selectedRemoteIds.size)
        usageEvent.set(UsageEvent.CommonEventData.tap_count, viewModel.selectedTopics.size)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.set(UsageEvent.CommonEventData.success, 1)
        usageEvent.submit()
    }

    /**
     * When the argument is true, everything except marking first launch done is skipped.
     */
    protected fun saveSelectedTopics(loggedInUserFirstLaunch: Boolean) {
        if (!loggedInUserFirstLaunch) {
            NglExperiment.setEligibleFor725(true)
            NglExperiment.shouldStartInNgl()
            FirstLaunchController.addTopicPickerSections()

            // convert selected topics to sections
            val firstDiscoverySections = mutableListOf<Section>()
            // Only the final addSectionAtEnd call gets true as its third argument; with 4 topics
            // that is index 3. Section order follows HashMap iteration, not tap order, and only
            // the first five sections are kept for favorites.
            val lastTopicIndex = viewModel.selectedTopics.size - 1
            val sections = viewModel.selectedTopics
                .map { Section(it.value) }
            sections.forEachIndexed { index, section ->
                if (index < 5) {
                    firstDiscoverySections.add(section)
                }
                FlipboardManager.instance.user.addSectionAtEnd(
                    section,
                    true,
                    index == lastTopicIndex,
                    navFrom,
                    null,
                    null
                )
            }

            OnboardingFlags.setTopicsChosen(true)

            // A logged-in user whose onboarding state equals 3 gets the state reset to 0 instead
            // of first-launch tracking. A logged-out user is tracked and gets up to five
            // favorites, added only if the list is non-empty.
            if (FlipboardManager.instance.user.isLoggedIn()) {
                if (OnboardingPrefs.getOnboardingState() != 3) {
                    SignInManager.trackFirstLaunch(navFrom)
                } else {
                    OnboardingPrefs.setOnboardingState(0)
                }
            } else {
                SignInManager.trackFirstLaunch(navFrom)
                if (firstDiscoverySections.isNotEmpty()) {
                    FavoritesManager.addFavorites(firstDiscoverySections, navFrom).subscribe(ObserverAdapter())
                }
            }

            // Refreshes the cover stories feed, passing the newly added sections as
            // firstWaveSections.
            val firstSection = FlipboardManager.instance.user.coverStories
            FeedSectionUpdater.updateFeed(firstSection, true, false, firstWaveSections = sections)
        }

        // Runs on both paths, so first launch is marked done even when saving is skipped.
        FlipboardManager.instance.markFirstLaunchDone()
    }

    protected open fun openMainActivity(loggedInUserFirstLaunch: Boolean) {
        saveSelectedTopics(loggedInUserFirstLaunch)
        // The launch intent is started only after the topics are saved. The flags clear the
        // current task, so Back does not return to the picker.
        val intent = LaunchActivity.createStartIntent(this, navFrom)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    /**
     * On success, it passes whether the onboarding state equals 3, which decides whether
     * saveSelectedTopics skips saving.
     */
    protected open fun loginAndContinue() {
        AccountLoginActivity.startForResult(
            this, navFrom, restartLaunchActivity = true,
            finishOnSuccess = false, requestCode = 24242
        ) { result ->
            if (result.isSuccessful()) {
                openMainActivity(OnboardingPrefs.getOnboardingState() == 3)
            }
        }
    }
    override fun getScreenName(): String = "topic_picker"

    companion object {
        /**
         * Starts the picker with a plain intent and no extras.
         */
        fun start(context: Context) {
            val intent = Intent(context, TopicPickerActivity::class.java)
            context.startActivity(intent)
        }
    }
}

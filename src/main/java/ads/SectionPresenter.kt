/*
 * Base presenter that links a section feed's RecyclerView to scroll tracking, an undo-refresh
 * snackbar and a SectionTracker kept in the shared settings model. restoreState has to run first:
 * it records the first visible position, adds scroll listeners, stores a fresh tracker for the
 * section and subscribes to tracker events and section updates, which onDestroy disposes.
 * setLoadingState shows or hides the anchor view and either resumes or enters the tracker, or
 * pauses it or reports the section as viewed. refresh jumps to the top and shows an undo snackbar
 * holding the earlier position; a fetch-triggered update dismisses it.
 */
package ads

import actions.SectionSettings
import actions.bindTo as bindTo2
import actions.dismissIfShown
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.observeOnMainThread
import com.google.android.material.snackbar.Snackbar
import flipboard.gui.section.SectionKey
import flipboard.gui.section.SectionTracker
import flipboard.service.Section
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Base presenter for a section feed page.
 * Keeps track of the scroll position, handles refresh and drives the section's [SectionTracker].
 */
abstract class SectionPresenter(
        protected val feedSection: Section,
        protected val model: SectionSettings,
        navFrom: String
) : UndoableFeedPage {

    /**
     * Changed only by setLoadingState; gates onScrollIdle callbacks and backs isActive.
     */
    protected var isVisible = false
        private set
    private var snackbar: Snackbar? = null
    protected var navFrom = navFrom
        private set
    protected val subscriptions = mutableListOf<Disposable>()
    /**
     * Stays -1 until restoreState or a downward scroll sets it; refresh falls back to it when no
     * item is fully visible.
     */
    protected var savedPosition = -1
        private set

    protected abstract fun createStateHolder(): SectionTracker

    abstract fun getAnchorView(): View

    protected abstract fun getRecyclerView(): RecyclerView

    protected abstract fun getLayoutManager(): LinearLayoutManager

    abstract fun onScrollIdle()

    /**
     * True only while the list is at its top and cannot scroll further up.
     */
    override val isPaged: Boolean
        get() = !getRecyclerView().canScrollVertically(-1)

    override fun isRefreshing(): Boolean = true

    override val isActive: Boolean
        get() = isVisible

    override val section: Section get() = feedSection

    override fun restoreState(savedInstanceState: Bundle?) {
        getRecyclerView().apply {
            // If the list is already laid out with no pending layout, the position is read now;
            // otherwise the listener waits for the next layout and removes itself so it runs once.
            if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
                savedPosition = this@SectionPresenter.getLayoutManager().findFirstVisibleItemPosition()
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
                        v.removeOnLayoutChangeListener(this)
                        savedPosition = this@SectionPresenter.getLayoutManager().findFirstVisibleItemPosition()
                    }
                })
            }
        }

        getRecyclerView().addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isVisible) {
                    onScrollIdle()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls update the value, so scrolling back up keeps the position
                // from the last downward scroll.
                if (dy > 0) {
                    savedPosition = getLayoutManager().findFirstVisibleItemPosition()
                }
            }
        })

        // Stored before the subscriptions because addScrollOffset and activateFeed look the
        // tracker up in sectionStyles; calling restoreState again replaces it.
        model.sectionStyles[feedSection] = createStateHolder()

        // Events for other sections are dropped by matching sectionId against remoteId; matching
        // ones add their timestamp to the tracker's subActivitiesTime.
        subscriptions.add(SectionTracker.listeners.asObservable()
                .bindTo2(getRecyclerView())
                .filter { isSameSection(it) }
                .doOnNext { addScrollOffset(it) }
                .subscribe())

        // A FetchTriggered update dismisses the undo snackbar on the main thread.
        subscriptions.add(feedSection.updates.hide()
                .bindTo2(getAnchorView())
                .filter { isFetchTriggered(it) }
                .observeOnMainThread()
                .doOnNext { dismissSnackbar(it) }
                .subscribe())
    }

    override fun saveState(): Bundle? = null

    override fun dismiss() {
        navFrom = "background"
    }

    override fun setLoadingState(showSpinner: Boolean, loading: Boolean) {
        // Acts only on a change, so repeated calls with the same flag submit no second enter or
        // viewed event.
        if (isVisible != showSpinner) {
            isVisible = showSpinner
            getAnchorView().visibility = if (showSpinner) View.VISIBLE else View.GONE
            if (showSpinner) {
                activateFeed()
            } else {
                toggleFeedState()
            }
        }
    }

    override fun refresh() {
        // NO_POSITION means no item is fully visible, so the last saved position is used for the
        // undo snackbar.
        var position = getLayoutManager().findFirstCompletelyVisibleItemPosition()
        if (position == RecyclerView.NO_POSITION) {
            position = savedPosition
        }
        scrollToPositionInternal(0)
        snackbar?.dismissIfShown()
        snackbar = showUndoSnackbar(getAnchorView(), position)
    }

    override fun restoreScrollPosition(pos: Int) {
        scrollToPositionInternal(pos)
    }

    override fun onDestroy() {
        snackbar = null
        subscriptions.forEach { it.dispose() }
    }

    fun addScrollListener(listener: RecyclerView.OnScrollListener) {
        getRecyclerView().addOnScrollListener(listener)
    }

    fun removeScrollListener(listener: RecyclerView.OnScrollListener) {
        getRecyclerView().removeOnScrollListener(listener)
    }

    private fun isSameSection(sectionScrollable: SectionKey): Boolean =
            sectionScrollable.sectionId == feedSection.remoteId

    private fun addScrollOffset(sectionScrollable: SectionKey) {
        model.sectionStyles[feedSection]?.apply {
            subActivitiesTime += sectionScrollable.timestamp
        }
    }

    private fun isFetchTriggered(itemUpdate: Section.ItemUpdate): Boolean =
            itemUpdate is Section.ItemUpdate.FetchTriggered

    private fun dismissSnackbar(itemUpdate: Section.ItemUpdate) {
        snackbar?.dismissIfShown()
        snackbar = null
    }

    protected open fun activateFeed() {
        val tracker = model.sectionStyles[feedSection]
        // A paused tracker resumes; otherwise an enter event is sent with navFrom. With no stored
        // tracker nothing happens.
        if (tracker?.isPaused == true) {
            tracker.resume()
        } else {
            tracker?.submitSectionEnter(feedSection, navFrom)
        }
    }

    private fun toggleFeedState() {
        val tracker = model.sectionStyles[feedSection]
        // This local shadows the property and reads the model's flag. When it is true the tracker
        // pauses and the flag is cleared; when false or absent a viewed event is sent and navFrom
        // becomes the selected section id.
        val isVisible = model.sectionFlags[feedSection]
        if (isVisible == true) {
            tracker?.pause()
            model.sectionFlags[feedSection] = false
        } else {
            tracker?.submitSectionViewed(feedSection, navFrom)
            navFrom = model.selectedSectionId
        }
    }

    private fun scrollToPositionInternal(position: Int) {
        val previousPos = savedPosition
        // Jumps before smooth scrolling keep the animation short. With savedPosition 40 and target
        // 0 it jumps to 10 and then glides to 0; for target 25 it jumps to 15 and then glides to
        // 25; for target 5 it does no jump.
        if (position == 0 && previousPos > 10) {
            //over scrolled
            getRecyclerView().scrollToPosition(10)
        } else if (position > 10) {
            getRecyclerView().scrollToPosition(position - 10)
        }
        // Posting lets the jump be applied before the smooth scroll starts.
        getRecyclerView().post { getRecyclerView().smoothScrollToPosition(position) }
    }

}

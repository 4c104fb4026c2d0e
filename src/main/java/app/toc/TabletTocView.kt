/*
 * Wraps the tablet table of contents in a horizontal FlipView paged by a TabletTocPagerAdapter. It
 * forwards state saving, search, notifications and profile requests to them. The flip view is
 * passed as the adapter's root, so the adapter's event subscriptions are bound to it.
 */
package app.toc

import android.os.Parcelable
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView
import flipboard.home.TabletTocActivity

class TabletTocView(activity: FlipboardActivity, private val model: TabletTocActivity.TocViewModel) {
    private val adapter: TabletTocPagerAdapter

    val flipView: FlipView

    init {
        flipView = FlipView(activity).apply {
            setOrientation(FlipView.Orientation.HORIZONTAL)
        }
        adapter = TabletTocPagerAdapter(activity, model, flipView).apply {
            flipView.setAdapter(this)
        }

        // Start on the TOC page when the cover is configured to open on tiles
        if (FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type") == "open_on_tiles") {
            // tocPosition is 1 when a cover page exists and 0 otherwise.
            flipView.setCurrentPageIndex(TabletTocPagerAdapter.tocPosition)
        }
    }

    fun restoreState(state: Parcelable) {
        // Restores the flip view's state, such as a Parcelable produced by saveState.
        flipView.onRestoreInstanceState(state)
    }

    fun saveState(): Parcelable = flipView.onSaveInstanceState()

    fun search(searchQuery: String?) {
        // Flips to the table of contents page before opening the search dialog.
        scrollToTocPage()
        adapter.showSearch(searchQuery)
    }

    fun showNotifications() {
        adapter.showNotifications()
    }

    fun showProfile() {
        adapter.showProfile()
    }

    fun scrollToTocPage() {
        flipView.setCurrentPageIndex(TabletTocPagerAdapter.tocPosition)
    }
}

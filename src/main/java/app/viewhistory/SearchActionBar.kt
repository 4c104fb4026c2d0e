/*
 * Provides the search toolbar for the view history screen, which switches between a title mode and
 * a search mode. In title mode the title, search and clear views show; in search mode only the
 * text field shows, focused, with the soft keyboard up. Every edit updates the field's search icon
 * at once, and the edit reaches searchTextChangedCallback only after typing pauses. The back
 * button leaves search mode first and reaches onClickBack only when search is already closed.
 * Entering and leaving search each submit a usage event, and searchStartTime carries the start
 * time from one to the other.
 */
package app.viewhistory

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView
import app.R
import app.common.ViewUtils
import app.common.getDrawableOrThrow
import app.common.getThemeValue
import app.common.hideKeyboard
import app.common.observeOnMainThread
import app.rx.TextViewObservables
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.TimeUnit

class SearchActionBar(context: Context) : FrameLayout(context) {

    private val backButton: View
    val titleView: TextView
    val searchButton: View
    val clearButton: View
    private val searchEditText: TextView
    private val searchIcon: Drawable
    /**
     * Set to -1 when no search session is being timed; setSearchMode(true) stores the start time
     * and setSearchMode(false) resets it.
     */
    private var searchStartTime: Long = -1

    /**
     * Receives the debounced query as a String, or null when the emitted text is null.
     */
    var searchTextChangedCallback: ((String?) -> Unit)? = null
    /**
     * Called with the new mode before any visibility changes are applied.
     */
    var searchModeToggled: ((Boolean) -> Unit)? = null
    var onClickBack: (() -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_history_search_actionbar, this)
        backButton = findViewById(R.id.view_history_action_bar_back_button)
        searchEditText = findViewById(R.id.view_history_action_bar_search_edit_text)
        clearButton = findViewById(R.id.view_history_action_bar_clear_button)
        titleView = findViewById(R.id.view_history_action_bar_title_view)
        searchButton = findViewById(R.id.view_history_action_bar_search_button)
        searchIcon = context.getDrawableOrThrow(R.drawable.icon_search_16x16)

        setBackgroundColor(getThemeValue(context, R.attr.colorBackground))
        setElevation(context.resources.getDimension(R.dimen.mag_elevation1))

        searchButton.setOnClickListener { setSearchMode(true) }
        // A tap first tries to close search; onClickBack runs only when the text field was not
        // visible.
        backButton.setOnClickListener { if (!collapseSearch()) onClickBack?.invoke() }
        // The icon update runs before the debounce, so it reacts to every keystroke, while the
        // callback waits for 500 ms without changes: typing "abc" quickly gives one callback with
        // "abc". Because the debounce emits off the main thread, the stream switches back to the
        // main thread before the callback runs.
        TextViewObservables.textChanges(searchEditText)
            .doOnNext { updateSearchIcon(it) }
            .debounce(500, TimeUnit.MILLISECONDS)
            .observeOnMainThread()
            .doOnNext { notifyTextChanged(it) }
            .subscribe()
        // The search key on the keyboard only hides the keyboard and consumes the action;
        // returning false for any other action leaves its default handling in place.
        searchEditText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard(context, v)
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
    }

    /**
     * The search icon shows only while the text is null or empty. Indices 1 to 3 of
     * compoundDrawables are the top, right and bottom drawables, so they are passed back unchanged
     * and only the left slot is swapped.
     */
    private fun updateSearchIcon(text: CharSequence?) {
        val canShowIcon: Boolean = text.isNullOrEmpty()
        val existingDrawables = searchEditText.compoundDrawables
        if (canShowIcon) {
            searchEditText.setCompoundDrawablesWithIntrinsicBounds(searchIcon, existingDrawables[1], existingDrawables[2], existingDrawables[3])
        } else {
            searchEditText.setCompoundDrawablesWithIntrinsicBounds(null, existingDrawables[1], existingDrawables[2], existingDrawables[3])
        }
    }

    private fun notifyTextChanged(text: CharSequence?) {
        searchTextChangedCallback?.invoke(text?.toString())
    }

    private fun setSearchMode(enable: Boolean) {
        searchModeToggled?.invoke(enable)
        searchEditText.visibility = if (enable) View.VISIBLE else View.GONE
        searchButton.visibility = if (!enable) View.VISIBLE else View.GONE
        clearButton.visibility = if (!enable) View.VISIBLE else View.GONE
        titleView.visibility = if (!enable) View.VISIBLE else View.GONE
        if (enable) {
            searchStartTime = System.currentTimeMillis()
            val enteredEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            enteredEvent.set(UsageEvent.CommonEventData.type, UsageEvent.Filter.search_history)
            enteredEvent.submit()
            searchEditText.requestFocus()
            ViewUtils.showSoftKeyboard(context, searchEditText, 0)
        } else {
            val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
            exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.Filter.search_history)
            // The duration is added only when a start time was recorded: entering at 10000 ms and
            // leaving at 13500 ms gives a time_spent of 3500.
            if (searchStartTime > -1) {
                exitEvent.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - searchStartTime)
            }
            exitEvent.submit()
            searchStartTime = -1
        }
    }

    /**
     * Returns true only when search was open and has now been closed, so callers can tell whether
     * the back action was used up. The mode switches back before the text is cleared and the
     * keyboard is hidden.
     */
    fun collapseSearch(): Boolean {
        if (searchEditText.visibility == View.VISIBLE) {
            setSearchMode(false)
            searchEditText.text = ""
            hideKeyboard(context, this)
            return true
        }
        return false
    }
}

/*
 * Runs a sheet screen that creates either a board from picked sources or a (group) magazine, and
 * returns the new id to the caller as an activity result. launch packs the caller's options into
 * intent extras, and onCreate reads them back and picks the starting Mode from the magazine-type
 * extra. The mode property chooses which ViewFlipper child is shown and which back-press listener
 * is registered. The board flow goes idle, then source picker, then an optional search, and each
 * step's mode remembers the one before it. The create button dispatches on the current mode, and
 * both creation paths call the flap client on IO, report usage, set the result and call the
 * animated finish.
 */
package flipboard.createMagazine

import actions.setTitleFromRes
import ads.MagazineActions
import ads.UsageTracker
import alerts.AlertBuilder
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.SwitchCompat
import app.R
import app.common.ViewUtils
import app.common.getColorCompat
import app.common.nullIfBlank
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import app.rx.textChanges
import dialogs.DialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardActivity.BackPressListener
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.ViewBindings
import flipboard.gui.search.SearchView2
import flipboard.io.FavoritesManager
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.BoardRequest
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.MessageStateException
import flipboard.service.Section
import flipboard.service.SectionRootRequest
import flipboard.service.User2
import flipboard.util.BitmapUtil
import io.reactivex.rxjava3.core.Observable
import observers.ObserverAdapter
import sourcepicker.SourcePicker

class CreateCustomMagazineActivity : FlipboardActivity() {
    companion object {
        /**
         * Starts the screen for a result under the given request code. The prefill pair is written
         * only when given, while the other nullable values are put even when null, and onCreate
         * reads them back as null.
         */
        fun launch(
            activity: Activity, type: Type,
            addToHome: Boolean, navFrom: String, code: Int,
            rootTopicId: String? = null,
            title: String? = null,
            sectionId: String? = null,
            prefillTitle: String? = null, prefillVisibility: MagazineVisibility? = null,
        ) {
            val intent = Intent(activity, CreateCustomMagazineActivity::class.java).apply {
                putExtra("magazine_type", type.key)
                putExtra("add_to_home", addToHome)
                putExtra("extra_nav_from", navFrom)
                putExtra("rootTopicId", rootTopicId)
                putExtra("title", title)
                putExtra("extra_section_id", sectionId)
                prefillTitle?.let { putExtra("extra_prefill_title", it) }
                prefillVisibility?.let { putExtra("extra_prefill_magazine_visibility", it.key) }
            }
            activity.startActivityForResult(intent, code)
            // Passing 0, 0 turns off the window transition, since onCreate slides the sheet in
            // itself.
            activity.overridePendingTransition(0, 0)
        }
    }

    /**
     * Copied from the launch intent in onCreate. navFrom, rootTopicId and sectionId also feed
     * usage reporting.
     */
    private var addToHome: Boolean = false
    private var navFrom: String? = null
    private var rootTopicId: String? = null
    private var title: String? = null
    private var sectionId: String? = null


    /**
     * These bindings resolve against the layout set in onCreate, so none of them may be touched
     * before setContentView.
     */
    private val contentSheetView: View by ViewBindings.bind(this, R.id.create_magazine_content_sheet)
    private val spaceView: View by ViewBindings.bind(this, R.id.create_magazine_space)
    val titleView: FLEditText by ViewBindings.bind(this, R.id.create_magazine_title)
    private val descriptionView: FLEditText by ViewBindings.bind(this, R.id.create_magazine_description)
    private val createButton: IconButton by ViewBindings.bind(this, R.id.create_magazine_create_button)
    private val privacyTextView: TextView by ViewBindings.bind(this, R.id.create_magazine_privacy_text)
    private val privacyToggle: SwitchCompat by ViewBindings.bind(this, R.id.create_magazine_privacy_toggle)
    private val modeTextView: TextView by ViewBindings.bind(this, R.id.create_magazine_mode_text)
    private val viewFlipper: ViewFlipper by ViewBindings.bind(this, R.id.create_magazine_view_flipper)
    /**
     * Starts as IdleMode without running the setter. Every later assignment runs the setter and so
     * needs the bound views.
     */
    var mode: Mode = Mode.IdleMode()
        set(value) {
            // A listener is removed only when the new type is not higher. Going from SourcePicker
            // (1) to Search (2) leaves the picker listener registered next to the search one.
            // Going from Search (2) back to SourcePicker (1) drops the search listener and
            // registers the picker's listener again.
            if (field.type >= value.type) {
                field.onBackPressedListener?.let { unregisterBackPressListener(it) }
            }
            val isIdle = value is Mode.IdleMode

            if (isIdle) {
                privacyTextView.setText(R.string.board_privacy_description)

            } else {
                privacyTextView.setText(R.string.magazine_privacy_description)

            }
            field = value
            // The type doubles as the flipper child index. Index 0 is the base sheet for idle,
            // magazine and group modes, 1 is the picker view and 2 is the search view, matching
            // the order in which those views are added.
            viewFlipper.displayedChild = value.type
            value.onBackPressedListener?.let { registerBackPressListener(it) }
            privacyToggle.visibility = if (isIdle) View.INVISIBLE else View.VISIBLE
            modeTextView.setText(if (isIdle) R.string.board_mode else if (value is Mode.GroupMagazineMode) R.string.group_magazine_mode else R.string.magazine_mode)
        }
    /**
     * Held so restoreLastMode can take the search view back out of the flipper.
     */
    private var searchView: View? = null
    /**
     * Remote ids of the sources picked for a board. The picker callback updates them and
     * createBoard sends them.
     */
    private var remoteIds: List<String> = emptyList()

    /**
     * type is the flipper child index, lastMode is the mode to return to, and
     * onBackPressedListener is registered while the mode is current. Only picker and search modes
     * carry a previous mode and a listener.
     */
    sealed class Mode(
        val type: Int,
        val lastMode: Mode?,
        val onBackPressedListener: BackPressListener?
    ) {
        class IdleMode() : Mode(0, null, null)
        class SourcePickerMode(lastMode: Mode, onBackPressedListener: BackPressListener) : Mode(1, lastMode, onBackPressedListener)
        class SearchMode(lastMode: Mode, onBackPressedListener: BackPressListener) : Mode(2, lastMode, onBackPressedListener)
        class MagazineMode() : Mode(0, null, null)
        class GroupMagazineMode() : Mode(0, null, null)
    }

    /**
     * Leaves search for the previous mode. The button color is derived from remoteIds, so it shows
     * whether any source is already picked.
     */
    private fun restoreLastMode() {
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.flipper_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.flipper_out)
        searchView?.let {
            viewFlipper.removeView(it)
        }
        searchView = null
        // With no previous mode (idle, magazine, group), the mode stays as it is.
        mode.lastMode?.let {
            mode = it
        }
        updateCreateButtonColor(remoteIds.isNotEmpty())
    }


    /**
     * Sends the board request, then runs success or error handling on the main thread.
     * ObserverAdapter only ends the chain, because the handling happens in doOnError and doOnNext.
     */
    private fun createBoard(
        name: String,
        description: String,
        remoteIds: List<String>,
    ) {
        createButton.startLoading(getString(R.string.creating))
        subscribeOnIo(
            FlipboardManager.instance.flapClient.client
                .createBoard(name, if (description.isBlank()) null else description, remoteIds)
        ).flatMap { response ->
            User2.eventBus.post(BoardRequest(FlipboardManager.instance.user, response.results.first().remoteid))
            if (addToHome) {
                // Favoriting is chained so the result is set only after it completes. map turns
                // the item back into the board response.
                FavoritesManager.addFavorite(Section(response.results.first()), "board_creation")
                    .map { response }
            } else {
                Observable.just(response)
            }
        }
            .observeOnMainThread()
            .doAfterTerminate { createButton.stopLoading() }
            .doOnError { e: Throwable ->
                MagazineActions.submitMagazineUsage("bag_feed", 0, navFrom)
                // MessageStateException gets its own error text, and any other failure shows the
                // generic one.
                val message = if (e is MessageStateException) R.string.error_message_state else R.string.generic_error
                DialogBuilder().apply {
                    setTitleRes(R.string.error_title)
                    setMessageRes(message)
                    show(this@CreateCustomMagazineActivity, "error_creating_board")
                }
                e.printStackTrace()
            }
            .doOnNext { response ->
                val tocSection = response.results[0] as TocSection
                MagazineActions.submitMagazineUsage("bag_feed", 1, navFrom, tocSection)
                // The caller receives the new id under magazine_id, plus the addToHome flag.
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra("magazine_id", tocSection.remoteid)
                    putExtra("add_to_home", addToHome)
                })
                finish()
            }
            .subscribe(ObserverAdapter())
    }

    private fun createMagazine() {
        // Visibility is read once, at tap time, and reused for both usage reports.
        val magazineVisibility = if (privacyToggle.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        createButton.startLoading(getString(R.string.creating))
        subscribeOnIo(
            FlipboardManager.instance.flapClient.client.createMagazine(
                titleView.text.toString(),
                descriptionView.text?.nullIfBlank()?.toString(),
                magazineVisibility.key
            )
        )
            .map { response ->
                response.magazine ?: throw IllegalArgumentException("Server sent a null magazine")
            }
            .flatMap { magazine: Magazine ->
                FlipboardManager.instance.user.addMagazine(magazine)
                if (addToHome) {
                    // The last Section argument is true only when the created magazine is private.
                    FavoritesManager.addFavorite(
                        Section(
                            magazine.remoteid,
                            "magazine",
                            magazine.title,
                            "flipboard",
                            null,
                            magazine.magazineVisibility == MagazineVisibility.privateMagazine
                        ),
                        "magazine_creation"
                    )
                        .map { magazine }
                } else {
                    Observable.just(magazine)
                }
            }
            .observeOnMainThread()
            .doFinally { createButton.stopLoading() }
            .doOnError { throwable ->
                MagazineActions.submitVisibilityUsage(magazineVisibility, 0, navFrom, null)
                DialogBuilder().apply {
                    setTitleRes(R.string.error_title)
                    setMessageRes(R.string.generic_error)
                    show(this@CreateCustomMagazineActivity, "error_creating_magazine")
                }
                throwable.printStackTrace()
            }
            .doOnNext { magazine: Magazine ->
                if (this.mode is Mode.GroupMagazineMode) {
                    val user = FlipboardManager.instance.user
                    // Group magazines reuse the user's existing section for this id when there is
                    // one. Otherwise a section is built whose flag is the inverse of
                    // isMagazineVisible().
                    val section = user.findSectionByRemoteId(magazine.remoteid) ?: Section(
                        magazine.remoteid,
                        magazine.feedType,
                        magazine.title,
                        magazine.service,
                        magazine.imageURL,
                        !magazine.isMagazineVisible()
                    )
                    val topicId = rootTopicId
                    // A root request is posted only for a non-blank topic id from the launch
                    // intent, and it carries the launch title.
                    if (!topicId.isNullOrBlank()) {
                        User2.eventBus.post(SectionRootRequest(user, section, topicId, title))
                    }
                }
                // Reports the description length (null when there is no description) and the id
                // that BitmapUtil extracts from the remote id.
                MagazineActions.submitVisibilityUsage(
                    magazineVisibility,
                    1,
                    navFrom,
                    magazine.description?.length,
                    BitmapUtil.extractMagazineId(magazine.remoteid), magazine.title
                )
                setResult(
                    Activity.RESULT_OK, Intent().apply {
                        putExtra("magazine_id", magazine.remoteid)
                        putExtra("add_to_home", addToHome)
                        // magazine_was_group is put only in group mode.
                        if (mode is Mode.GroupMagazineMode) {
                            putExtra("magazine_was_group", true)
                        }
                    }
                )
                finish()
            }
            .subscribe(ObserverAdapter())
    }

    /**
     * Pushes the source picker as flipper child 1 and enters SourcePickerMode. The picker's
     * callbacks keep remoteIds and the button color current and open search on request.
     */
    private fun showSourcePicker() {
        val sourcePicker = SourcePicker(
            this,
            directUsers = { sections ->
                updateCreateButtonColor(sections.isNotEmpty())
                remoteIds = sections.map { it.remoteId }
            },
            tapSearchViewListener = { it ->
                showSearchView(it)
            }
        )
        viewFlipper.addView(sourcePicker.contentView)
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.flipper_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.flipper_out)
        // Going back from the picker sets a fresh IdleMode rather than lastMode, removes the
        // picker view, restores the Next label and returns true.
        val backPressListener = BackPressListener {
            viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.flipper_in)
            viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.flipper_out)
            viewFlipper.removeView(sourcePicker.contentView)
            createButton.setText(R.string.next)
            updateCreateButtonColor(true)
            mode = Mode.IdleMode()
            true
        }
        // The current mode is captured as lastMode before this assignment replaces it.
        mode = Mode.SourcePickerMode(mode, backPressListener)
        createButton.setText(R.string.create)
        // Starts inactive, and the directUsers callback turns it active once a non-empty source
        // list arrives.
        updateCreateButtonColor(false)
        ViewUtils.hideKeyboard(this)
    }


    /**
     * Discard closes through the animated finish, and cancel leaves the screen as it is.
     */
    private fun showDiscardDialog() {
        AlertBuilder(this)
            .setTitleFromRes(R.string.discard_changes_title)
            .setMessage(R.string.discard_changes_message)
            .setPositiveButton(R.string.discard) { _, _ ->
                finish()
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
            }.show()
    }

    private fun onCloseRequested() {
        // Closes without asking only when the create button is disabled and the description is
        // blank. Any other state asks first.
        if (!createButton.isEnabled && descriptionView.text.isNullOrBlank()) {
            finish()
        } else {
            showDiscardDialog()
        }
    }

    /**
     * Opened from the picker. Choosing a section adds it to that picker and returns to the picker
     * mode through restoreLastMode.
     */
    private fun showSearchView(sourcePicker: SourcePicker) {
        val searchView = SearchView2(this, null, true, sectionCallback = {
            sourcePicker.addSource(it)
            restoreLastMode()
        }).contentView
        this.searchView = searchView
        viewFlipper.addView(searchView)
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.flipper_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.flipper_out)
        updateCreateButtonColor(true)
        mode = Mode.SearchMode(mode, BackPressListener {
            restoreLastMode()
            true
        })
    }

    /**
     * Color is the only readiness signal. The button stays clickable either way, and the click
     * handler does the checks.
     */
    private fun updateCreateButtonColor(hasSource: Boolean) {
        createButton.setTextColor(getColorCompat(this, if (hasSource) R.color.create_button_active else R.color.create_button_inactive))
    }

    override fun getScreenName(): String {
        return "create_custom_magazine"
    }

    /**
     * Slides the visible view off screen before the real finish: the sheet when child 0 is shown,
     * otherwise the whole flipper. For example, with a 900 px sheet and a 120 px button, the sheet
     * moves 1020 px down over 300 ms before finishActivity runs.
     */
    override fun finish() {
        val viewToAnimate = if (viewFlipper.displayedChild == 0) contentSheetView else viewFlipper
        viewToAnimate.animate()
            .translationY(viewToAnimate.height.toFloat() + createButton.height.toFloat())
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animator: Animator) {
                    // The activity finishes only when the slide ends, again with the window
                    // transition turned off.
                    this@CreateCustomMagazineActivity.finishActivity()
                    this@CreateCustomMagazineActivity.overridePendingTransition(0, 0)
                }

            })
        createButton.animate()
            .translationY(createButton.height.toFloat())
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300)
    }

    /**
     * Reaches the base finish directly, skipping the animation in the override.
     */
    private fun finishActivity() {
        super.finish()
    }

    /**
     * A back press goes through the same close check as tapping spaceView.
     */
    override fun onBackPressed() {
        onCloseRequested()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_custom_magazine_activity)
        val intent = intent
        addToHome = intent.getBooleanExtra("add_to_home", false)
        navFrom = intent.getStringExtra("extra_nav_from")
        rootTopicId = intent.getStringExtra("rootTopicId")
        title = intent.getStringExtra("title")
        sectionId = intent.getStringExtra("extra_section_id")
        val prefillTitle = intent.getStringExtra("extra_prefill_title")
        val prefillVisibility = intent.getStringExtra("extra_prefill_magazine_visibility")
        // Null when no visibility was passed, so the group default below applies. Otherwise it is
        // true only for the private key.
        val prefillPrivacy = prefillVisibility?.let { it == MagazineVisibility.privateMagazine.key }
        // The default 0 equals Type.Board.key, so a missing extra gives the board flow.
        val magazineType = intent.getIntExtra("magazine_type", 0)
        // Assigned after setContentView because the setter touches bound views.
        mode = if (magazineType == Type.Magazine.key) Mode.MagazineMode() else if (magazineType == Type.GroupMagazine.key) Mode.GroupMagazineMode() else Mode.IdleMode()

        // A prefilled visibility wins. Without one, group magazines start private and the other
        // types public.
        privacyToggle.setChecked(prefillPrivacy ?: (this.mode is Mode.GroupMagazineMode))
        spaceView.setOnClickListener {
            onCloseRequested()
        }


        // Only a switch between blank and non-blank recolors the button, and any such switch also
        // clears a "title required" error.
        titleView.textChanges()
            .map { it.isNotBlank() }
            .distinctUntilChanged()
            .doOnNext { hasTitle -> updateCreateButtonColor(hasTitle); titleView.setError(null)
            }
            .subscribe()
        // Set after the watcher is attached, so a prefilled title also colors the button.
        if (prefillTitle != null) {
            titleView.setText(prefillTitle)
        }
        titleView.requestFocus()
        createButton.setOnClickListener {
            // A title is required in every mode. On an empty title the field gets focus and an
            // error, and nothing else happens.
            if (titleView.text.toString().isEmpty()) {
                titleView.requestFocus()
                titleView.setError(getString(R.string.title_required))
                return@setOnClickListener
            }
            // In the board flow, the first tap opens the picker, a tap during search returns to
            // the picker, and a tap in the picker creates the board. Both magazine modes create at
            // once.
            when (val mode = mode) {
                is Mode.IdleMode -> {
                    showSourcePicker()
                }

                is Mode.SearchMode -> {
                    restoreLastMode()
                }

                is Mode.SourcePickerMode -> {
                    createBoard(
                        titleView.text.toString(),
                        descriptionView.text.toString(),
                        remoteIds
                    )
                }

                is Mode.MagazineMode -> {
                    createMagazine()
                }

                is Mode.GroupMagazineMode -> {
                    createMagazine()
                }
            }
        }
        // Posted so the heights are measured first. The sheet and the button start pushed down by
        // their heights and slide to 0 over 300 ms, the reverse of finish.
        contentSheetView.post {
            contentSheetView.translationY = contentSheetView.height.toFloat() + createButton.height.toFloat()
            contentSheetView.animate()
                .translationY(0f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
            createButton.translationY = createButton.height.toFloat()
            createButton.animate()
                .translationY(0f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
        }
        UsageTracker.submitTapCreateUsage(sectionId, rootTopicId, navFrom)
    }

    /**
     * key is sent as the magazine_type extra. Only Magazine and GroupMagazine map to their own
     * modes, and every other value maps to IdleMode.
     */
    enum class Type(val key: Int) {
        Board(0),
        Magazine(1),
        GroupMagazine(2),
    }

}

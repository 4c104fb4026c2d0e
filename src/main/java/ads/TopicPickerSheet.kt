/*
 * Lets the user choose the topics that make up a board, or, for the cover stories section, the
 * topics they follow, inside a bottom sheet. The constructor inflates the layout, fills the picker
 * cloud from server requests and wires the search, cancel, done and dismiss handlers. The
 * companion's show functions build an instance and place its view in the activity's shared bottom
 * sheet layout. Selection lives in originalTopics and selectedTopics, and subsectionsDiff compares
 * the two to decide whether cancel asks before discarding and what done saves. saveTopicChanges
 * writes the changes, waits for the user's sync, shows a toast and closes the sheet, while
 * sectionLoaded keeps the dismiss handler from logging a second usage event after a board save.
 */
package ads

import actions.setTitleFromRes
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import app.R
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import app.common.ViewUtils
import app.common.StringUtils.format
import app.common.getColorCompat
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import app.common.subscribeOnMainThread
import app.rx.textChanges
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.CancelableBottomSheetDialog
import flipboard.gui.FLSearchEditText
import flipboard.gui.FlipToast
import flipboard.gui.IconButton
import flipboard.gui.bindDimen
import flipboard.gui.board.TopicPickerCloud
import flipboard.io.FavoritesManager
import flipboard.model.BoardRanking
import flipboard.model.BoardsResponse
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.CustomizeBoardResponse
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.model.flapresponse.TopicGroup
import flipboard.service.FlipboardManager
import flipboard.service.BoardRequest
import flipboard.service.FeedSectionUpdater
import flipboard.service.Section
import flipboard.service.User2 as User
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import observers.ObserverAdapter
import app.usage.AdTracker
import java.util.concurrent.TimeUnit
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * All setup happens in init, so constructing an instance already starts the network requests.
 * notifyDismissed receives boardCreated when the sheet is dismissed.
 */
internal class TopicPickerSheet(
    private val section: Section,
    val flipboardActivity: BaseActivity,
    parentBottomSheet: BottomSheetLayout,
    private val navMethod: UsageEvent.MethodEventData?,
    private val navFrom: String,
    doneTextRes: Int,
    cancelTextRes: Int,
    notifyDismissed: (boardCreated: Boolean) -> Unit
) {
    /**
     * Set to true only when a board update or create returns at least one board. It becomes the
     * success flag in trackUsage and stops the dismiss listener from logging again.
     */
    private var sectionLoaded: Boolean = false
    /**
     * True only when a save went through createBoard, because no board was loaded. It is reported
     * through notifyDismissed.
     */
    private var boardCreated: Boolean = false
    /**
     * Inflated against the parent sheet to get layout parameters but not attached to it; show()
     * later hands this view to the bottom sheet layout.
     */
    val contentView: View = LayoutInflater.from(flipboardActivity).inflate(R.layout.topic_customize, parentBottomSheet, false)
    private val topicPicker = contentView.findViewById<TopicPickerCloud>(R.id.topic_customize_picker)
    private val titleView = contentView.findViewById<TextView>(R.id.topic_customize_title)
    private val subtitleView = contentView.findViewById<TextView>(R.id.topic_customize_subtitle)
    private val searchBar = contentView.findViewById<FLSearchEditText>(R.id.topic_customize_search_bar)
    private val searchIcon = contentView.findViewById<View>(R.id.topic_customize_search_icon)
    private val navBackButton = contentView.findViewById<View>(R.id.topic_customize_nav_back_button)
    private val buttonsContainer = contentView.findViewById<View>(R.id.topic_customize_buttons_container)
    private val cancelButton = contentView.findViewById<TextView>(R.id.topic_customize_cancel)
    private val doneButton = contentView.findViewById<IconButton>(R.id.topic_customize_done)
    /**
     * Visible only in the internal package, where it opens the exclusions and ranking editor.
     */
    private val maestraButton = contentView.findViewById<ImageButton>(R.id.customize_maestra)

    /**
     * Item spacing dimension, read through a delegate and used in the row width passed to
     * setupTopicPickerList.
     */
    private val spacing: Int by contentView.bindDimen(R.dimen.item_space)

    /**
     * In the board path this is set from the matched board's root topic, or falls back to the
     * section's remote id. It filters the root out of groups and search results and is sent to
     * createBoard. It stays null in the cover stories path.
     */
    private var rootTopicRemoteId: String? = null
    /**
     * Reported as the comma-joined target_id in usage events and replaced with the server's list
     * after a board save.
     */
    private var subsections: List<TopicInfo> = emptyList()
    /**
     * A null value means no board was found for this section, so a save creates one instead of
     * updating.
     */
    private var boardId: String? = null
    /**
     * Recomputed on every read. Example: original {a, b} and selected {b, c} give added {c} and
     * removed {a}, while an unchanged selection gives two empty sets.
     */
    private val subsectionsDiff: Pair<Set<TopicInfo>, Set<TopicInfo>> get() {
        val added = selectedTopics subtract originalTopics
        val removed = originalTopics subtract selectedTopics
        return Pair(added, removed)
    }
    /**
     * Baseline filled once when the topics load. It is not updated after a save because the save
     * path always dismisses the sheet.
     */
    private var originalTopics: Set<TopicInfo> = emptySet()
    /**
     * Replaced wholesale by the picker's selection listener; preselected topics from published
     * sections are added to it.
     */
    var selectedTopics: Set<TopicInfo> = emptySet()

    // Leaving search mode on back press works like the nav back button
    private val backPressListener by lazy {
        FlipboardActivity.BackPressListener {
            navBackButton.performClick()
            true
        }
    }

    init {
        // Falls back to a placeholder string when the section has no display title.
        val topicTitle = section.displayTitle ?: flipboardActivity.getString(R.string.placeholder_title)
        val personalizeFormatString = flipboardActivity.getString(R.string.tune_board_title_format)
        // Cover stories shows the bare title, while other sections get a leading # that also
        // counts toward the highlighted span length.
        val topicTitleArg = if (section.isCoverStories) topicTitle else "#$topicTitle"
        val fullText = format(personalizeFormatString, topicTitleArg)
        val spannableTitle = SpannableString.valueOf(fullText)
        // The span start is taken from the format string's %s position, which matches the
        // argument's position in the output because the text before %s is copied unchanged.
        // Example: "Tune %s" with "#Cats" gives offset 5 and a span over 5 to 10.
        val offset = personalizeFormatString.indexOf("%s")
        // INCLUSIVE_EXCLUSIVE extends the highlight to text inserted at the span's start but not
        // at its end.
        spannableTitle.setSpan(
            ForegroundColorSpan(flipboardActivity.getColorCompat(R.color.topic_title_highlight)),
            offset,
            offset + topicTitleArg.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        titleView.text = spannableTitle
        // The board subtitle repeats the title without the # prefix.
        subtitleView.text = when {
            section.isCoverStories -> flipboardActivity.getString(R.string.choose_topics_subtitle)
            else -> flipboardActivity.getString(R.string.curate_your_board_subtitle, topicTitle)
        }

        // Row width is the screen width minus the picker's horizontal padding and three item
        // spaces. Example: 1080 - 24 - 24 - 3 × 8 = 1008 pixels for up to four tags.
        topicPicker.setupTopicPickerList(
            maxTagsPerRow = 4,
            topicRowLayoutResId = R.layout.topic_picker_header_row,
            maxYogaRowWidth = ViewUtils.screenWidth(flipboardActivity) - topicPicker.paddingLeft - topicPicker.paddingRight - spacing * 3,
            headerTextResId = if (section.isCoverStories) R.string.topic_picker_header else R.string.my_interests,
        )
        // Starts at -1 and is replaced by the loaded board's version or by the editor tool.
        // Because click handlers capture this local variable, saves send the value current at
        // click time.
        var version = -1
        // Cover stories starts from every topic section the user follows, all marked selected. The
        // same set becomes both the baseline and the selection, so nothing counts as changed yet.
        if (section.isCoverStories) {
            val user = FlipboardManager.instance.user
            val topics = user.sections.filter { it.isTopic }.map { TopicInfo(it.tocSection).apply { isSelected = true } }
            topicPicker.addTopics(topics)
            subsections = topics
            originalTopics = topics.toSet().also { selectedTopics = it }

            // Load recommended boards whose root topic is not among the user's boards
            FlipboardManager.instance.flapClient.client.getBoards().subscribeOnIo().flatMap { boardsResponse: BoardsResponse ->
                FlipboardManager.instance.flapClient.client.recommendedBoards.subscribeOnIo().map { boards: RecommendedBoards ->
                    boardsResponse.toRecommendedBoards(boards)
                }
            }.observeOnMainThread().doOnNext { response: List<TopicInfo> ->
                val title = flipboardActivity.getString(R.string.featured_boards_header)
                // The user's boards are fetched first and then the recommended boards. Only
                // recommendations whose id matches no root topic of those boards are shown, under
                // the featured header.
                topicPicker.setTopicPickerGroup(TopicGroup2(title, response))
            }.subscribe(ObserverAdapter())
        } else {
            // Load the board matching this section's root topic and its subsections
            val request = if (section.isBoard) {
                // A board section asks for its own board by id; any other section fetches the full
                // board list and searches it.
                FlipboardManager.instance.flapClient.client.getBoardsByIds(section.boardId)
            } else {
                FlipboardManager.instance.flapClient.client.getBoards()
            }
            // The last result whose root topic matches the section's meta root topic, or else its
            // remote id, is taken as this section's board.
            request.subscribeOnIo().observeOnMainThread().doOnNext { response: BoardsResponse ->
                response.results.lastOrNull { it.rootTopic?.remoteid?.let { root -> Section.sameRemoteId(root, section.meta.rootTopic ?: section.remoteId) } == true }?.let { magazine ->
                    boardId = magazine.boardId
                    // Every subsection of the board starts selected, and subsections keeps the
                    // same list for usage reporting.
                    magazine.subsections.onEach { it.isSelected = true }.also { subsections = it }
                    rootTopicRemoteId = magazine.rootTopic?.remoteid

                    // Populate topic picker
                    val mySubsections = magazine.subsections.filterNot { it.remoteid == rootTopicRemoteId }
                    // The root topic is kept out of the picker but stays in both topic sets, so it
                    // can never show up as added or removed.
                    topicPicker.addTopics(mySubsections)

                    // Start with all of the board's subsections selected
                    selectedTopics = magazine.subsections.toSet().also { originalTopics = it }
                    // The board version is later sent with updateBoardSections.
                    version = magazine.version
                } ?: run {
                    // With no matching board, boardId stays null and the section itself becomes
                    // the root for groups and for createBoard.
                    rootTopicRemoteId = section.remoteId
                }
            }.doFinally {
                // Load suggested topic groups for the root topic
                var useSingleHeader = false
                // doFinally runs once the board request ends either way, so this request reads
                // whatever rootTopicRemoteId the success branch has set by then. Each group is
                // then emitted on its own.
                FlipboardManager.instance.flapClient.client.getCustomizeBoard(rootTopicRemoteId).subscribeOnIo().flatMap { getGroupsResponse: CustomizeBoardResponse ->
                    useSingleHeader = getGroupsResponse.groups.size == 1
                    Observable.fromIterable(getGroupsResponse.groups)
                }.observeOnMainThread().doOnNext { group: TopicGroup ->
                    val defaultTitle = contentView.context.getString(R.string.topic_picker_about_title, topicTitle)
                    // With several groups, a group without a title also falls back to the default.
                    val title = if (useSingleHeader) defaultTitle else group.title ?: defaultTitle
                    // The root topic is removed from every group before it is shown.
                    topicPicker.setTopicPickerGroup(TopicGroup2(title, group.subsections.filterNot { it.remoteid == rootTopicRemoteId }.toList()))
                    // For a published section, topics the server marks as preselect are selected
                    // and added to selectedTopics, so they count as additions in the diff.
                    if (section.isPublished) {
                        val preselectedTopics = group.subsections.filter { it.preselect }.onEach { it.isSelected = true }
                        selectedTopics = selectedTopics + preselectedTopics
                        topicPicker.notifyAdapterDataChanged()
                    }
                }.doOnComplete {
                    // Runs only when the groups stream completes. Preselection is then skipped on
                    // later openings, but an error leaves the flag set.
                    section.isPublished = false
                }.subscribe(ObserverAdapter())
            }.subscribe(ObserverAdapter())
        }

        // Listen for topic selection changes (entered in search mode, toggled a selection)
        // and update view visibility/state accordingly
        topicPicker.onSelectedTopicsChangedListener = object : TopicPickerCloud.OnSelectedTopicsChangedListener {
            // Tapping a quasi-topic opens search mode and empties the list instead of changing the
            // selection.
            override fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo, wasAdded: Boolean) {
                if (topicInfo.isQuasiTopic) {
                    setSearchModeOn(true)
                    topicPicker.clearTopicPickerList()
                } else {
                    // The picker's current map becomes the whole selection; its keys are
                    // discarded.
                    selectedTopics = currentSelectedTopics.values.toSet()
                }
            }
        }
        // Gaining focus enters search mode and expands the sheet. Losing focus does nothing here;
        // the nav back button handles leaving search mode.
        searchBar.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) { // On search focus on, show keyboard and toggle to search mode
                setSearchModeOn(true)
                parentBottomSheet.expandSheet()
                topicPicker.clearTopicPickerList()
            }
        }

        // Search for topics as query changes
        searchBar.textChanges().debounce(250, TimeUnit.MILLISECONDS).observeOnMainThread().switchMap { text ->
            val trim = text.toString().trim()
            // Text changes are debounced by 250 ms. switchMap drops the pending search for an
            // older query once newer text arrives.
            if (trim.isNotEmpty()) {
                // A search error becomes an empty stream, so one failed query does not end the
                // text-change subscription.
                FlipboardManager.instance.flapClient.sectionSearchByType(trim, "topic").observeOnMainThread().doOnNext { sectionSearchResponse ->
                    sectionSearchResponse.searchResultItems.filterNot { it.remoteid == rootTopicRemoteId }.map {
                        // Each result becomes a topic with feedType "topic", and results equal to
                        // the root topic are dropped. The list is posted to contentView so it is
                        // applied on a later main-thread pass.
                        TopicInfo().also { topic ->
                            topic.feedType = "topic"
                            // The cast assumes every search result carries a String remote id; any
                            // other value throws inside doOnNext.
                            topic.remoteid = it.remoteid as String
                            topic.title = it.title
                        }
                    }.also { topicList ->
                        contentView.post { topicPicker.setSearchResults(topicList) }
                    }
                }.onErrorResumeNext { Observable.empty() }
            } else {
                // An empty query while focused means the user cleared the text but is still
                // typing, so the default groups are held back.
                if (searchBar.isFocused) {
                    topicPicker.clearTopicPickerList() // user is still typing, do not load default groups yet
                } else {
                    topicPicker.refreshTopicPickerList()
                }
                // An empty query produces no search results.
                Observable.empty()
            }
        }.subscribe(ObserverAdapter())

        // Navigate up from search
        navBackButton.setOnClickListener {
            // Clearing the text also fires an empty query after the debounce. Because focus moves
            // to contentView below, that query refreshes the default list instead of clearing it.
            searchBar.setText("")
            setSearchModeOn(false)
            topicPicker.refreshTopicPickerList()
            contentView.requestFocus()
            ViewUtils.hideSoftKeyboard(flipboardActivity)
        }

        // Button labels come from the caller
        cancelButton.setText(cancelTextRes)
        // With no changes, cancel closes the sheet directly; otherwise it asks before discarding.
        cancelButton.setOnClickListener {
            val (added, removed) = subsectionsDiff
            if (added.isEmpty() && removed.isEmpty()) {
                parentBottomSheet.dismissSheet()
            } else {
                // The sheet view is hidden while the dialog is up and shown again when the dialog
                // goes away, whichever button was used. Discard then closes the sheet.
                MaterialAlertDialogBuilder(contentView.context)
                    .setTitleFromRes(R.string.title_discard_changes)
                    .setMessage(R.string.message_discard_changes)
                    .setPositiveButton(R.string.discard) { _, _ -> parentBottomSheet.dismissSheet() }
                    .setNegativeButton(R.string.cancel_button, null)
                    .setOnDismissListener {
                        parentBottomSheet.sheetView.setVisibility(View.VISIBLE)
                    }.show()
                parentBottomSheet.sheetView.setVisibility(View.GONE)
            }
        }
        doneButton.setText(doneTextRes)
        // The diff is read at click time, so it includes every toggle, search pick and
        // preselection made so far.
        doneButton.setOnClickListener {
            when {
                // A board with no root must keep at least one topic; otherwise an error toast is
                // shown and nothing is saved.
                section.isBoardWithNoRoot && (selectedTopics.isEmpty()) -> FlipToast.error(
                    flipboardActivity,
                    flipboardActivity.getString(R.string.dialog_topic_required)
                )
                else -> {
                    val (addedTopics, removedTopics) = subsectionsDiff

                    // Confirm before removing topics that are also favorites
                    val favorited = removedTopics.filter { FavoritesManager.isFavorite(it.remoteid) }
                    // Removing topics that are also favorites needs confirmation. Only the
                    // positive button saves, and the negative one leaves the sheet open with its
                    // changes.
                    if (favorited.isNotEmpty()) {
                        // Each title is prefixed with # and indented by four spaces. Example: Cats
                        // and Dogs give "\n\n    #Cats\n    #Dogs\n" after the message.
                        val favoritedFormatted = favorited.joinToString(separator = "\n", prefix = "\n\n", postfix = "\n") { "#${it.title}".prependIndent() }
                        val messageRes = when {
                            // The plural message is used for two or more favorited topics.
                            favorited.size > 1 -> R.string.magazine_topics_unfavorite_add_message
                            else -> R.string.magazine_topic_unfavorite_add_message
                        }
                        MaterialAlertDialogBuilder(contentView.context)
                            .setTitleFromRes(R.string.magazine_edit_topics_dialog_title)
                            .setMessage("${contentView.context.getString(messageRes)}$favoritedFormatted")
                            .setPositiveButton(R.string.remove) { _, _ ->
                                saveTopicChanges(
                                    topicsToRemove = removedTopics,
                                    topicsToAdd = addedTopics,
                                    version = version,
                                    parentBottomSheet = parentBottomSheet
                                )
                            }
                            .setNegativeButton(R.string.cancel, null)
                            .setOnDismissListener {
                                parentBottomSheet.sheetView.setVisibility(View.VISIBLE)
                            }.show()
                        parentBottomSheet.sheetView.setVisibility(View.GONE)
                    } else {
                        // Otherwise save changes (no changes just closes the sheet)
                        when {
                            // With no favorites involved, any change saves at once, and no change
                            // just closes the sheet.
                            addedTopics.isNotEmpty() || removedTopics.isNotEmpty() -> saveTopicChanges(
                                topicsToRemove = removedTopics,
                                topicsToAdd = addedTopics,
                                version = version,
                                parentBottomSheet = parentBottomSheet,
                            )
                            else -> parentBottomSheet.dismissSheet()
                        }
                    }
                }
            }
        }

        // When the sheet is dismissed, report it and log usage if nothing was saved
        parentBottomSheet.addOnSheetDismissedListener(object : OnSheetDismissedListener {
            // notifyDismissed runs on every dismissal. If no board save succeeded, trackUsage logs
            // the edit with success 0.
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                notifyDismissed.invoke(boardCreated)
                ViewUtils.hideSoftKeyboard(flipboardActivity)
                flipboardActivity.removeBackPressListener(backPressListener)
                if (!sectionLoaded) {
                    trackUsage()
                }
                // The bottom sheet layout belongs to the activity and is reused, so the listener
                // removes itself to fire only once for this sheet.
                bottomSheetLayout.removeOnSheetDismissedListener(this)
            }
        })

        // Internal builds get a tool for editing board exclusions and ranking
        if (FlipboardManager.instance.isInternalPackage) {
            // The editor loads the section's board by id and takes the first result to get its
            // root topic, ranking and exclusions.
            maestraButton.visibility = View.VISIBLE
            maestraButton.setOnClickListener {
                FlipboardManager.instance.flapClient.client.getBoardsByIds(section.boardId).subscribeOnIo().observeOnMainThread().doOnNext { exclusionBoards: BoardsResponse ->
                    val exclusionBoard = exclusionBoards.results.firstOrNull()
                    val rootTopic = exclusionBoard?.rootTopic?.remoteid
                    // A board without a ranking, or a failed match, defaults to PERSONALIZED.
                    val currentRanking = exclusionBoard?.ranking ?: BoardRanking.PERSONALIZED
                    // The map goes from topic id to whether it is excluded. It is seeded with one
                    // fixed id for that section id, with the root topic when known, and otherwise
                    // starts empty.
                    val exclusionsMap = when (section.remoteId) {
                        "auth/flipboard/coverstories" -> mutableMapOf("flipboard/maestra%2Fcf" to false)
                        else -> when {
                            rootTopic != null -> mutableMapOf(rootTopic to false)
                            else -> mutableMapOf()
                        }
                    }
                    // This overwrites the version that the done button's saves also send. A
                    // missing board yields 0.
                    version = exclusionBoard?.version ?: 0
                    val boardExclusions = (exclusionBoard?.excludedSubsections ?: listOf()).map { it.remoteid }
                    // Exclusions already on the board are marked true and become extra rows if
                    // they are not already keys.
                    for (existingExclusion in boardExclusions) {
                        exclusionsMap[existingExclusion] = true
                    }
                    // mutableMapOf keeps insertion order, so this array fixes which row position
                    // maps to which key in both the adapter and the click handler.
                    val topicIds = exclusionsMap.keys.toTypedArray()

                    val dialog = CancelableBottomSheetDialog(flipboardActivity)
                    val view = LayoutInflater.from(flipboardActivity).inflate(R.layout.maestra_exclusions, null)
                    val listView = view.findViewById<ListView>(R.id.exclusions_list)
                    // The root topic's row gets its own label, and every other row uses the
                    // generic one.
                    listView.adapter = object : ArrayAdapter<String>(
                        flipboardActivity,
                        android.R.layout.simple_list_item_multiple_choice,
                        android.R.id.text1,
                        topicIds.map {
                            when (it) {
                                rootTopic -> "Exclude Root Topic $it"
                                else -> "Exclude $it"
                            }
                        }.toTypedArray(),
                    ) {
                        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                            // Each time a row is drawn, its checked state is reapplied from the
                            // map, so clicks recorded there survive view recycling.
                            listView.setItemChecked(position, exclusionsMap[topicIds[position]] ?: false)
                            return super.getView(position, convertView, parent)
                        }
                    }
                    listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
                    // A row click copies the list's new checked state into the map.
                    listView.setOnItemClickListener { _, _, i, _ ->
                        exclusionsMap[topicIds[i]] = listView.isItemChecked(i)
                    }
                    val spinner = view.findViewById<Spinner>(R.id.ranking_spinner)
                    val rankings = BoardRanking.values()
                    spinner.adapter = ArrayAdapter(
                        flipboardActivity,
                        android.R.layout.simple_list_item_1,
                        android.R.id.text1,
                        rankings.map { it.display },
                    )
                    // The spinner starts at the board's current ranking, and selectedRanking
                    // tracks later picks.
                    spinner.setSelection(rankings.indexOf(currentRanking))
                    var selectedRanking = currentRanking
                    spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            selectedRanking = rankings[position]
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {

                        }
                    }
                    view.findViewById<Button>(R.id.exclusions_done).apply {
                        setOnClickListener {
                            dialog.dismiss()
                            // The map is compared with the board's original exclusions. Keys now
                            // true that were not excluded go to toInclude, and keys now false that
                            // were excluded go to toExclude. Example: exclusions [x] and map {r:
                            // true, x: false} give toInclude [r] and toExclude [x].
                            val toInclude = mutableListOf<String>()
                            val toExclude = mutableListOf<String>()
                            for (inclusion in exclusionsMap) {
                                if (inclusion.value) {
                                    if (boardExclusions.contains(inclusion.key).not()) {
                                        toInclude.add(inclusion.key)
                                    }
                                } else {
                                    if (boardExclusions.contains(inclusion.key)) {
                                        toExclude.add(inclusion.key)
                                    }
                                }
                            }
                            // The request is sent only if a row or the ranking changed. The
                            // ranking is sent as its lowercased enum name along with the fetched
                            // version.
                            if (toInclude.isNotEmpty() || toExclude.isNotEmpty() || selectedRanking != currentRanking) {
                                FlipboardManager.instance.flapClient.client.updateBoardRanking(
                                    section.boardId,
                                    toInclude,
                                    toExclude,
                                    selectedRanking.name.lowercase(),
                                    version
                                )
                                    .subscribeOnIo().doOnComplete {
                                        // After the board update completes, the section is
                                        // refreshed.
                                        FeedSectionUpdater.updateSection(section, true, false)
                                    }.doOnError { throwable: Throwable ->
                                        FlipToast(flipboardActivity).showError(flipboardActivity.getString(R.string.sync_default_failure_toast))
                                    }
                                    .subscribe(ObserverAdapter())
                            }
                        }
                        // Button labels are set in code rather than from the layout.
                        text = "Done"
                    }
                    view.findViewById<Button>(R.id.exclusions_cancel).apply {
                        setOnClickListener {
                            dialog.dismiss()
                        }
                        text = "Cancel"
                    }
                    // The dialog is built and shown only after the board fetch succeeds. A failed
                    // fetch shows the sync failure toast instead.
                    dialog.setContentView(view)
                    dialog.show()
                }
                    .doOnError { throwable: Throwable ->
                        FlipToast(flipboardActivity).showError(flipboardActivity.getString(R.string.sync_default_failure_toast))
                    }
                    .subscribe(ObserverAdapter())
            }
        } else {
            // Outside the internal package the button stays hidden and has no click handler.
            maestraButton.visibility = View.GONE
        }
    }

    /**
     * Disables the done button and clears its icon until the chain ends. doFinally then restores
     * both and closes the sheet, whether the save succeeded or failed.
     */
    private fun saveTopicChanges(
        topicsToRemove: Set<TopicInfo>,
        topicsToAdd: Set<TopicInfo>,
        version: Int,
        parentBottomSheet: BottomSheetLayout,
    ) {
        doneButton.setIconState(null)
        doneButton.isEnabled = false

        when {
            section.isCoverStories -> {
                // Removed topics that are favorites are turned into the user's sections, and only
                // those that are topics are passed to removeFavorites.
                val favoritedToRemove = topicsToRemove.filter { topic -> FavoritesManager.isFavorite(topic.remoteid) }.map { FlipboardManager.instance.user.getOrCreateSectionById(it.remoteid) }
                val favoritedTopicsToRemove = favoritedToRemove.filter { it.isTopic }
                // fromCallable defers the unfollow and follow calls until subscription.
                // subscribeOnMainThread then runs them on the main thread.
                Observable.fromCallable {
                    for (topicToRemove in topicsToRemove) {
                        val topicSection = FlipboardManager.instance.user.getOrCreateSectionById(topicToRemove.remoteid)
                        FlipboardManager.instance.user.unfollowSectionInternal(topicSection, true, "personalize_sheet", null, null, section.remoteId)
                    }
                    topicsToAdd.forEachIndexed { index, topic ->
                        val topicSection = FlipboardManager.instance.user.getOrCreateSection(topic.remoteid, topic.feedType, topic.title, topic.service, null, false)
                        // The third argument is true only for the last topic in the set's
                        // iteration order.
                        FlipboardManager.instance.user.addSectionNoSync(topicSection, true, index == topicsToAdd.size - 1, "personalize_sheet", null, section.remoteId, false)
                    }
                }.let { fateChange ->
                    if (favoritedTopicsToRemove.isNotEmpty()) {
                        // When favorites are removed, their removal is chained ahead of the follow
                        // changes, which run once it emits.
                        FavoritesManager.removeFavorites(favoritedTopicsToRemove, "personalize_sheet").flatMap {
                            fateChange
                        }
                    } else {
                        fateChange
                    }
                }.subscribeOnMainThread()
            }
            else -> when {
                // An existing board gets an update in which empty add or remove lists are sent as
                // null. Without a board, createBoard receives the display title, the root topic,
                // and the added ids with the root id appended.
                boardId != null -> FlipboardManager.instance.flapClient.client.updateBoardSections(
                    boardId,
                    topicsToAdd.takeIf { it.isNotEmpty() }?.map { it.remoteid },
                    topicsToRemove.takeIf { it.isNotEmpty() }?.map { it.remoteid },
                    version
                )
                else -> FlipboardManager.instance.flapClient.client.createBoard(
                    section.displayTitle,
                    rootTopicRemoteId,
                    topicsToAdd.map { it.remoteid } + rootTopicRemoteId,
                )
            }.subscribeOnIo().observeOnMainThread().doOnNext { response: BoardsResponse ->
                response.results.firstOrNull()?.let {
                    // Only a response with at least one board counts as success; an empty result
                    // leaves sectionLoaded false.
                    sectionLoaded = true
                    subsections = it.subsections

                    // A null boardId here means the call created a board, which sets boardCreated,
                    // posts a BoardRequest for it and submits magazine usage.
                    if (boardId == null) {
                        boardCreated = true
                        User.eventBus.post(BoardRequest(FlipboardManager.instance.user, it.remoteid))
                        MagazineActions.submitMagazineUsage("topical_board", 1, navFrom, it)
                    }
                    // Logs here with success 1, which is why the dismiss listener skips its own
                    // log.
                    trackUsage()
                }
            }
        }.flatMap {
            // If the user has pending state, the mutation is applied, and the chain waits for the
            // first sync event other than SYNC_STARTED. A wait over 5 seconds fails into
            // doOnError. With nothing pending, it moves on at once as SYNC_NOT_REQUIRED.
            val syncFinished = FlipboardManager.instance.user.run {
                if (pendingState != null) {
                    applyMutation(null, 0L)
                    syncStateEvents.events().filter { message -> message != User.SyncState.SYNC_STARTED }.subscribeOnIo().observeOnMainThread().firstOrError().timeout(5, TimeUnit.SECONDS)
                } else {
                    Single.just(User.SyncState.SYNC_NOT_REQUIRED)
                }
            }
            // timeout() signals on the computation scheduler; the toasts, the done button and
            // the sheet below are touched on the main thread.
            syncFinished.toObservable().observeOnMainThread()
        }.doOnNext { message: User.SyncState ->
            if (message == User.SyncState.SYNC_SUCCEEDED || message == User.SyncState.SYNC_NOT_REQUIRED) {
                // On success the section is refreshed; every other sync state gets the error
                // toast.
                FlipToast.success(flipboardActivity, flipboardActivity.getString(R.string.magazine_updated))
                FeedSectionUpdater.updateSection(section, true, false)
            } else {
                FlipToast.error(flipboardActivity, flipboardActivity.getString(R.string.magazine_update_error))
            }
        }.doOnError {
            // Any failure on the way, including the sync timeout, shows the same error toast as a
            // failed sync state.
            FlipToast.error(flipboardActivity, flipboardActivity.getString(R.string.magazine_update_error))
        }.doFinally {
            doneButton.restoreIcon()
            doneButton.isEnabled = true
            parentBottomSheet.dismissSheet()
        }.subscribe(ObserverAdapter())
    }

    /**
     * The nav back button and the search icon swap visibility. The back press listener is
     * registered only while search mode is on, so a back press leaves search instead of closing
     * the screen.
     */
    private fun setSearchModeOn(searchModeOn: Boolean) {
        navBackButton.visibility = if (searchModeOn) View.VISIBLE else View.GONE
        searchIcon.visibility = if (!searchModeOn) View.VISIBLE else View.GONE
        if (searchModeOn) {
            flipboardActivity.addBackPressListener(backPressListener)
            searchBar.requestFocus()
            ViewUtils.showSoftKeyboard(searchBar.context, searchBar, 0)
        } else {
            flipboardActivity.removeBackPressListener(backPressListener)
        }
    }

    /**
     * Success is 1 only after a board save returned a board. target_id joins the subsection ids
     * with commas, for example "a,b", or is empty when none are known.
     */
    private fun trackUsage() {
        val event = AdTracker.create(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
        event.set(UsageEvent.CommonEventData.success, if (sectionLoaded) 1 else 0)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
        event.set(UsageEvent.CommonEventData.method, navMethod)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)

        event.set(UsageEvent.CommonEventData.target_id, subsections.joinToString(",") { it.remoteid })
        event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        event.submit()
    }

    companion object {
        // Callers reach the sheet through `launcher`, some with their own argument names.
        val launcher get() = this

        /**
         * Accepts a positional callback and passes it on as onSheetDismissedCallback to the full
         * show.
         */
        fun show(
            activity: BaseActivity,
            section: Section,
            containerUsageMethod: UsageEvent.MethodEventData,
            containerModuleName: String,
            callback: (boardCreated: Boolean) -> Unit,
        ) = show(activity, section, containerUsageMethod, containerModuleName, onSheetDismissedCallback = callback)

        /**
         * Uses the default button labels and a no-op dismiss callback.
         */
        fun showWithDefaults(context: BaseActivity, section: Section, usageFrom: UsageEvent.MethodEventData, suggestedFrom: String) =
            show(context, section, usageFrom, suggestedFrom)

        fun show(
            activity: BaseActivity,
            section: Section,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String,
            doneTextRes: Int = R.string.followed_section_toggle_done,
            cancelTextRes: Int = R.string.cancel_button_bottom,
            onSheetDismissedCallback: (boardCreated: Boolean) -> Unit = { _: Boolean -> },
        ) {
            // Closes any sheet the activity is showing before this one is built on the same
            // layout.
            activity.bottomSheetLayout.dismissSheet()
            val parentBottomSheet = activity.bottomSheetLayout
            val topicPickerSheet = TopicPickerSheet(section, activity, parentBottomSheet, navMethod, navFrom, doneTextRes, cancelTextRes, onSheetDismissedCallback)
            val buttonsContainer = topicPickerSheet.buttonsContainer
            with(activity.bottomSheetLayout) {
                // The sheet first peeks at two thirds of the layout height, for example 1200
                // pixels of 1800.
                setPeekSheetTranslation(height * 2f / 3f)
                // Keep the buttons just above the sheet's top edge
                showWithSheetView(topicPickerSheet.contentView, object : BaseViewTransformer() {
                    override fun transformView(top: Float, bottom: Float, percentage: Float, parent: BottomSheetLayout, sheetView: View?) {
                        // On every sheet movement, the buttons container is placed so its bottom
                        // edge sits on the sheet's top.
                        buttonsContainer.y = top - buttonsContainer.height
                    }
                })
            }
            // Reports the edit tap with the section's current subsections.
            SectionSheetHelper.submitEditTap(section, navFrom, section.tocSection.subsections)
        }
    }
}

/**
 * Returns the editorial boards whose id does not match the root topic of any board in this
 * response. Example: boards rooted at a and b, with editorial a, c, d, give [c, d]. A null
 * editorial list gives an empty result.
 */
private fun BoardsResponse.toRecommendedBoards(boards: RecommendedBoards): List<TopicInfo> {
    val flatten = boards.editorialResults ?: listOf()
    val filtered = flatten.filterNot {
        results.any { board ->
            val rootTopicRemoteId = board.rootTopic?.remoteid
            rootTopicRemoteId != null && Section.sameRemoteId(it.remoteid, rootTopicRemoteId)
        }
    }
    return filtered.toList()
}

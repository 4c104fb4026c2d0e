/*
 * Collects a problem report through a form, files it as an issue through the push manager's
 * client, then uploads a bundle of diagnostic parts under the returned issue key. A caller starts
 * it with launch, which packs the section id, serialized page items, a lone item's source URL, an
 * AML URL and a screenshot URI into intent extras that onCreate and the submit path read back.
 * Picking a reporter turns the search field into a single chip and remembers the pick in shared
 * preferences. Picking an area rebuilds the issue-type choices. On send, validateForm must pass
 * before buildIssue runs, because buildIssue asserts that the reporter and project are set.
 */
package flipboard.jira

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.net.toFile
import app.R
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding4.widget.textChanges
import actions.bindToActivity
import actions.bindTo
import actions.setTitleFromRes
import actions.setUpperTitle
import diagnostics.LogcatReader
import app.common.ViewUtils
import app.common.getDrawableOrThrow
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import extensions.toItemJson
import extensions.toPartBody
import flipboard.activities.FlipboardActivity
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.io.FavoritesManager
import flipboard.io.RequestLogger
import flipboard.jira.model.Field
import flipboard.jira.model.Issue
import flipboard.jira.model.IssueFields
import flipboard.jira.model.User
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.model.RequestLogEntry
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.globalSharedPrefs
import flipboard.service.globalUserSharedPrefs
import flipboard.util.FlipLog
import flipboard.util.ImageLoader
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import observers.ObserverAdapter
import serialization.toJsonOrNull
import java.util.concurrent.TimeUnit

class ReportIssueActivity : FlipboardActivity() {
    companion object {
        @JvmStatic
        fun launch(context: Context, section: Section?, items: List<FeedItem>?, amlUrl: String?, screenshotUri: Uri?) {
            val intent = Intent(context, ReportIssueActivity::class.java)
            intent.putExtra("extra_current_section_id", section?.remoteId)
            // A single item is encoded on its own with toItemJson, while an empty or longer list
            // goes through list serialization, so the extra's shape depends on the count.
            // submitIssue later sends this string unchanged as one of the upload parts.
            intent.putExtra("extra_items_on_page", items?.let { if (it.size == 1) it[0].toItemJson() else it.toJsonOrNull() })
            // singleOrNull gives null for an empty or multi-item list, so the source URL line in
            // the description appears only when exactly one item was passed.
            intent.putExtra("extra_source_url", items?.singleOrNull()?.sourceURL)
            intent.putExtra("extra_aml_url", amlUrl)
            intent.putExtra("extra_screenshot_uri", screenshotUri)
            context.startActivity(intent)
        }
    }

    private val reporterTextInputLayout: TextInputLayout by bindView(R.id.report_issue_reporter_input_layout)

    private val reporterAutoCompleteTextView: AutoCompleteTextView by bindView(R.id.report_issue_reporter_text)

    private val reporterChipGroup: ViewGroup by bindView(R.id.report_issue_reporter_chip_group)

    private val areaTextInputLayout: TextInputLayout by bindView(R.id.report_issue_area_input_layout)

    private val areaAutoCompleteTextView: AutoCompleteTextView by bindView(R.id.report_issue_area_text)

    private val issueTypeAutoCompleteTextView: AutoCompleteTextView by bindView(R.id.report_issue_type_text)

    private val summaryTextInputLayout: TextInputLayout by bindView(R.id.report_issue_summary_input_layout)

    private val summaryTextView: TextView by bindView(R.id.report_issue_summary_text)

    private val descriptionTextInputLayout: TextInputLayout by bindView(R.id.report_issue_description_input_layout)

    private val descriptionTextView: TextView by bindView(R.id.report_issue_description_text)

    private val screenshotImageView: ImageView by bindView(R.id.report_issue_screenshot)

    private val backButton: View by bindView(R.id.report_issue_back_button)

    private val sendButton: View by bindView(R.id.report_issue_send_button)

    private val requiredFieldMessage: String by bindString(R.string.report_issue_field_required)

    /**
     * Stays null until a chip is chosen or restored; validateForm reports an error while it is
     * null, and closing the chip sets it back to null.
     */
    private var selectedReporter: User? = null
    private var selectedProject: IssueComponent? = null
    /**
     * Defaults to BUG; setupIssueTypes resets it to BUG whenever the chosen project does not offer
     * the current type.
     */
    private var selectedIssueType = IssueType.BUG
    private var currentSection: Section? = null
    private var screenshotUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        swipeEnabled = false
        // The section is looked up among the current user's sections by remote id. A missing extra
        // or an unknown id leaves currentSection null, which drops the section part and the
        // partner and feed lines from the report.
        currentSection = intent.getStringExtra("extra_current_section_id")?.let { FlipboardManager.requireInstance().user.findSectionByRemoteId(it) }
        setContentView(R.layout.report_issue_activity)

        backButton.setOnClickListener { onBackClicked(it) }

        // A 500 ms debounce means a search runs only after typing pauses, and switchMap drops an
        // older search once a newer query arrives, so a slow stale result cannot replace newer
        // suggestions. Results are handled on the main thread because they update views.
        reporterAutoCompleteTextView.textChanges()
            .debounce(500, TimeUnit.MILLISECONDS)
            .switchMap { searchReporters(it) }
            .observeOnMainThread()
            .doOnNext { showReporterSuggestions(it) }
            .bindToActivity(this)
            .subscribe(ObserverAdapter())

        // The last reporter chosen on an earlier visit is restored as a chip; passing true skips
        // writing the same value back to preferences.
        val previousReporter: User? = JsonUtils.fromJson(globalSharedPrefs.getString("pref_key_previous_selected_reporter", null), User::class.java)
        previousReporter?.let { selectReporter(it, true) }

        areaAutoCompleteTextView.apply {
            // The dropdown lists the names in enum order, which onProjectSelected relies on when
            // it indexes values() by the clicked position.
            val names = IssueComponent.values().map { it.displayName }
            setAdapter(ArrayAdapter(this@ReportIssueActivity, R.layout.report_issue_dropdown_item, names))
            setOnItemClickListener(::onProjectSelected)
            // An input type of 0 stops keyboard editing, so the field acts only as a pick list,
            // and the focus handler hides any open keyboard.
            inputType = 0
            setOnFocusChangeListener(::onReporterFocusChanged)
        }

        issueTypeAutoCompleteTextView.apply {
            inputType = 0
            setOnFocusChangeListener(::onAreaFocusChanged)
        }

        // Runs once before any area is chosen, so the default BUG and TASK choices are shown from
        // the start.
        setupIssueTypes()

        // Editing the field clears the required-field error that validateForm may have set on it.
        summaryTextView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { summaryTextInputLayout.error = null }
        })

        descriptionTextView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { descriptionTextInputLayout.error = null }
        })

        // The URI is kept for upload in submitIssue, where toFile accepts only a file-scheme URI.
        intent.getParcelableExtra<Uri>("extra_screenshot_uri")?.let { uri ->
            this.screenshotUri = uri
            screenshotImageView.setImageURI(uri)
        }

        sendButton.setOnClickListener { onSendClicked(it) }
    }

    private fun onProjectSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        areaTextInputLayout.error = null
        // The position indexes values() directly because the adapter was built from values() in
        // the same order, for example the third entry maps to the third enum constant.
        selectedProject = IssueComponent.values()[position]
        // Rebuilds the type list for the new project and may reset the chosen type to BUG.
        setupIssueTypes()
    }

    private fun onAreaFocusChanged(view: View?, hasFocus: Boolean) {
        if (hasFocus) {
            ViewUtils.hideKeyboard(this)
        }
    }

    /**
     * Both the system back action and the on-screen back button land here, and only the confirm
     * button finishes the activity; cancel keeps the form as it is.
     */
    override fun onBackPressed() {
        MaterialAlertDialogBuilder(this)
            .setTitleFromRes(R.string.report_issue_discard_title)
            .setMessage(R.string.report_issue_discard_message)
            .setPositiveButton(R.string.report_issue_discard_confirm) { _, _ -> finish() }
            .setNegativeButton(R.string.report_issue_discard_cancel, null)
            .setCancelable(false)
            .show()
    }

    fun onVisibleItemsChanged(section: Section, items: List<FeedItem>) {}

    override fun getScreenName(): String? {
        return "report_issue"
    }

    private fun onBackClicked(view: View) {
        onBackPressed()
    }

    private fun onReporterFocusChanged(view: View?, hasFocus: Boolean) {
        if (hasFocus) {
            ViewUtils.hideKeyboard(this)
        }
    }

    private fun searchReporters(query: CharSequence): Observable<List<User>> {
        // A blank query, such as after the field is cleared, yields an empty list at once without
        // a network call, which also hides the suggestions.
        return if (query.isBlank()) {
            Observable.just(emptyList())
        } else {
            FlipboardManager.requireInstance().pushManager.client.searchUsers(query.toString())
                .onErrorReturn { emptyReporterList(it) }
        }
    }

    private fun emptyReporterList(throwable: Throwable): List<User> {
        return emptyList()
    }

    private fun showReporterSuggestions(reporters: List<User>) {
        val reporterAutoCompleteTextView = this.reporterAutoCompleteTextView

        // No results removes the adapter and the dropdown icon. Otherwise the names are shown and
        // the list is opened right away, without waiting for more typing.
        if (reporters.isEmpty()) {
            reporterAutoCompleteTextView.setAdapter(null)
            reporterTextInputLayout.endIconMode = TextInputLayout.END_ICON_NONE
        } else {
            val names = reporters.map { it.displayName }
            val adapter = ArrayAdapter(this, R.layout.report_issue_dropdown_item, names)
            reporterAutoCompleteTextView.setAdapter(adapter)
            // The listener is rebound with each result list, and the clicked name is mapped back to
            // its index in the list that produced the shown names.
            reporterAutoCompleteTextView.setOnItemClickListener { parent, view, position, id ->  onReporterSelected(reporters, parent, view, names.indexOfFirst { it === parent.getItemAtPosition(position) }, id) }
            reporterAutoCompleteTextView.showDropDown()
            reporterTextInputLayout.endIconMode = TextInputLayout.END_ICON_DROPDOWN_MENU
        }
    }

    private fun onReporterSelected(reporters: List<User>, parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        selectReporter(reporters[position], false)
    }

    /**
     * Shared by the restore path in onCreate and by fresh picks; only fresh picks are saved to
     * preferences.
     */
    private fun selectReporter(user: User, isPreviousReporter: Boolean) {
        selectedReporter = user
        if (!isPreviousReporter) {
            globalSharedPrefs.edit().putString("pref_key_previous_selected_reporter", user.toJsonOrNull()).apply()
        }
        reporterTextInputLayout.error = null

        ViewUtils.hideKeyboard(this)
        reporterAutoCompleteTextView.apply {
            // The text field stops taking focus while a chip is shown; the chip's close action
            // turns touch focus back on and clears the text.
            isFocusable = false
            setText(" ")
        }

        val chip = Chip(this).apply {
            // The avatar is read under the 48x48 key. A missing or blank URL shows the default
            // drawable; otherwise a 48 by 48 bitmap loads in the background and replaces the icon
            // on the main thread when it arrives.
            val icon = user.avatarUrls["48x48"]
            if (icon.isNullOrBlank()) {
                chipIcon = getDrawableOrThrow(R.drawable.default_avatar)
            } else {
                ImageLoader
                    .with(this@ReportIssueActivity)
                    .load(icon)
                    .scaleFitCenter()
                    .getBitmap(48, 48)
                    .observeOnMainThread()
                    .doOnNext {
                        chipIcon = BitmapDrawable(resources, it)
                    }
                    .bindTo(this)
                    .subscribe(ObserverAdapter())
            }
            text = user.displayName
            isCloseIconVisible = true

            // Closing the chip clears both the selection and the stored preference, so the next
            // launch starts with no reporter.
            setOnCloseIconClickListener {
                selectedReporter = null
                globalSharedPrefs.edit().remove("pref_key_previous_selected_reporter").apply()
                reporterChipGroup.removeView(this)
                reporterAutoCompleteTextView.run {
                    isFocusableInTouchMode = true
                    setText(null)
                }
            }
        }
        reporterChipGroup.run {
            // Clearing the group before adding keeps at most one reporter chip.
            removeAllViews()
            addView(chip)
        }
    }

    private fun onSendClicked(view: View) {
        // buildIssue runs only after validation, because its checkNotNull calls would throw on a
        // missing reporter or project.
        if (validateForm()) {
            submitIssue(buildIssue())
        }
    }

    private fun submitIssue(issue: Issue) {
        // Filled in from the submit response before the uploads run, so the success dialog can
        // name and link the new issue.
        var issueKey: String? = null
        FlipboardManager.requireInstance().pushManager.client.submit(issue)
            .subscribeOnIo()
            .flatMapCompletable { response ->
                issueKey = response.key
                // Only the newest 200 logged requests are sent, and the ad-request part is
                // filtered from those same 200 entries.
                val requests = RequestLogger.readLogEntries().takeLast(200)
                val flipboardManager = FlipboardManager.requireInstance()
                // The diagnostic parts go under the key of the issue just created. A part is null
                // when its source is absent, such as no current section, no screenshot or no items
                // extra, or when serialization returns null.
                flipboardManager.pushManager.client.createRequest(
                    response.key,
                    mapOf("type" to flipboardManager.getDeviceType(), "screen" to flipboardManager.getScreenInfo(), "id" to flipboardManager.deviceId).toJsonOrNull()?.toPartBody(),
                    currentSection?.let {
                        mapOf(
                            "inUserToc" to it.hasSidebar,
                            "loading" to it.isRefreshing,
                            "EOF" to it.isEphemeral,
                            "actionRefresh" to it.isLocked,
                            "toc_data" to it.tocSection,
                            "meta" to it.meta,
                            "sidebar" to it.sidebarGroups,
                            "items" to it.items).toJsonOrNull()?.toPartBody()
                    },
                    intent.getStringExtra("extra_items_on_page")?.toPartBody(),
                    flipboardManager.user.userState?.toJsonOrNull()?.toPartBody(),
                    globalSharedPrefs.all.toJsonOrNull()?.toPartBody(),
                    globalUserSharedPrefs.all.toJsonOrNull()?.toPartBody(),
                    FavoritesManager.allFavorites().toJsonOrNull()?.toPartBody(),
                    requests.toJsonOrNull()?.toPartBody(),
                    requests.filter { RequestLogEntry.isAdApiRequest(it.url) }.toJsonOrNull()?.toPartBody(),
                    screenshotUri?.toFile()?.asRequestBody("image/*".toMediaType()),
                    LogcatReader.read().toRequestBody("text/plain".toMediaType()),
                    FlipboardManager.requireInstance().networkMonitor.let { network ->
                        mapOf(
                            "connected" to network.isConnected(),
                            "wifi" to network.isWifi(),
                            "paused" to network.isPaused(),
                            "network_type" to network.getNetworkType(),
                            "is_metered" to network.isMetered(),
                            "reduce_data_use_setting" to network.getReduceDataUseSetting(),
                            "available" to network.isAvailable()).toJsonOrNull()?.toPartBody()
                    },
                    ConfigManager.getConfig().toJsonOrNull()?.toPartBody(),
                    FlipLog.breadcrumbs()?.toPartBody())
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // The progress dialog appears when the chain is subscribed and is removed in
                // doOnTerminate, which runs on both success and failure.
                createProgressOptions()
                    .setMessage(R.string.report_issue_sending)
                    .setIndeterminate(true)
                    .setCancelable(false)
                    .show()
            }
            .doOnComplete {
                val jiraUrl = "https://issues.example/browse/$issueKey"
                // Dismissing the success dialog in any way finishes the activity.
                MaterialAlertDialogBuilder(this)
                    .setUpperTitle("Success! Issue filed as $issueKey")
                    .setItems(arrayOf("Copy link", "View Jira"), null)
                    .setPositiveButton(R.string.report_issue_done, null)
                    .setOnDismissListener { finish() }
                    .setCancelable(false)
                    .show()
                    .listView
                    .setOnItemClickListener { _, _, position, _ ->
                        when (position) {
                            0 -> {
                                ViewUtils.copyToClipboard(this, jiraUrl)
                                toaster.show("Jira link copied to clipboard!")
                            }
                            1 -> {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(jiraUrl)))
                            }
                        }
                    }
            }
            .doOnError {
                // On failure only a dialog is shown and the activity stays open, so the filled
                // form remains for another try.
                MaterialAlertDialogBuilder(this)
                    .setTitleFromRes(R.string.report_issue_send_failed)
                    .setPositiveButton(R.string.report_issue_error_dismiss, null)
                    .setCancelable(false)
                    .show()
            }
            .doOnTerminate {
                dismissProgressDialog()
            }
            .subscribe({}, {})
    }

    private fun setupIssueTypes() {
        // Only this project offers feature requests
        val issueTypes = when (selectedProject?.projectId) {
            "13570" -> listOf(IssueType.BUG, IssueType.FEATURE, IssueType.TASK)
            else -> listOf(IssueType.BUG, IssueType.TASK)
        }
        // For example, choosing FEATURE and then switching to a project without it resets the
        // choice to BUG and shows BUG in the field.
        if (!issueTypes.contains(selectedIssueType)) {
            selectedIssueType = IssueType.BUG
        }
        issueTypeAutoCompleteTextView.apply {
            setText(selectedIssueType.displayName)
            val names = issueTypes.map { it.displayName }
            setAdapter(ArrayAdapter(this@ReportIssueActivity, R.layout.report_issue_dropdown_item, names))
            // The listener captures this call's list, so positions always match the names just
            // placed in the adapter.
            setOnItemClickListener { parent, view, position, id ->
                selectedIssueType = issueTypes[position]
            }
        }
    }

    private fun validateForm(): Boolean {
        // All four checks run without stopping early, so every missing field shows its error at
        // once.
        var isValid = true

        if (selectedReporter == null) {
            reporterTextInputLayout.error = requiredFieldMessage
            isValid = false
        }

        if (selectedProject == null) {
            areaTextInputLayout.error = requiredFieldMessage
            isValid = false
        }

        if (summaryTextView.text.isBlank()) {
            summaryTextInputLayout.error = requiredFieldMessage
            isValid = false
        }

        if (descriptionTextView.text.isBlank()) {
            descriptionTextInputLayout.error = requiredFieldMessage
            isValid = false
        }

        return isValid
    }

    private fun buildIssue(): Issue {
        val reporter = checkNotNull(selectedReporter)
        val project = checkNotNull(selectedProject)
        // The fields come from the form state checked in validateForm and from device data read
        // from FlipboardManager.
        return Issue(IssueFields(
                project = Field(project.projectId),
                components = project.componentId?.let { listOf(Field(it)) },
                labels = when (project) {
                    // Only the CLIENT project gets a label: "briefing" when the isBoxer flag is
                    // set, "core" otherwise.
                    IssueComponent.CLIENT -> listOf(if (FlipboardManager.requireInstance().isBoxer) "briefing" else "core")
                    else -> null
                },
                issuetype = Field(selectedIssueType.id),
                reporter = Field(reporter.accountId),
                summary = summaryTextView.text.toString(),
                description = arrayOfNulls<String>(10).also {
                    it[0] = descriptionTextView.text.toString() + "\n\n"
                    it[1] = "[Device Type]: Android," + with (FlipboardManager.requireInstance()) {
                        (if (isTabletMode) "tablet" else "phone") + ',' + getScreenInfo()
                    }
                    it[2] = "[OS Version]: " + FlipboardManager.requireInstance().osVersion
                    it[3] = "[App Version]: " + FlipboardManager.requireInstance().appVersion
                    it[4] = "[Device Details]: " + with (FlipboardManager.requireInstance()) { getStorageInfo() + "," + deviceId }
                    // Only the first locale in the configuration is reported.
                    it[5] = "[Locale]: " + this.resources.configuration.locales[0]
                    it[6] = intent.getStringExtra("extra_source_url")?.let { "[Source URL]: $it" }
                    it[7] = intent.getStringExtra("extra_aml_url")?.let { "[AML URL]: $it" }
                    it[8] = (currentSection?.partnerId?.let { "[Partner ID]: " + it})
                    it[9] = (currentSection?.remoteId?.let { "[Feed ID]: " + it })
                }.filterNotNull().joinToString("\n"),
        ))
    }
}

/*
 * Shows a reader document in a bottom-sheet dialog with a toolbar and a web view. newInstance
 * packs the document, its HTML, the item and section ids and the launch flags into fragment
 * arguments. onCreate reads them back and resolves the section and feed item, and onCreateDialog
 * then builds the toolbar and web view from those fields. onStart opens the sheet fully and keeps
 * it open until onStop, and each lifecycle step is also pushed to subscribers through
 * lifecycleEvents.
 */
package flipboard.gui

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import actions.SocialActions
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import app.common.isDarkTheme
import app.resources.R
import events.FragmentLifecycleSource
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.FeedItem
import flipboard.model.ReaderDocument
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import com.trello.rxlifecycle4.android.FragmentEvent
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.reactivex.rxjava3.subjects.BehaviorSubject

class ReaderBottomSheet : BottomSheetDialogFragment(), FragmentLifecycleSource {

    companion object {
        @JvmStatic
        fun newInstance(
                readerDocument: ReaderDocument,
                readerHtmlFile: String,
                itemId: String,
                sectionId: String,
                launchedFromInsideFlipboard: Boolean,
                partnerId: String?
        ): ReaderBottomSheet {
            // The bundle keys here must match the ones read back in onCreate and setupWebView; a
            // mismatch silently leaves fields at their defaults.
            return ReaderBottomSheet().apply {
                arguments = (Bundle().apply {
                    putParcelable("reader_document", readerDocument)
                    putString("reader_html", readerHtmlFile)
                    putBoolean("argument_launched_from_inside_flipboard", launchedFromInsideFlipboard)
                    putString("argument_partner_id", partnerId)
                    putString("argument_item_id", itemId)
                    putString("argument_section_id", sectionId)
                })
            }
        }
    }

    /**
     * Taken from the dialog in onCreateDialog; onStart and onStop read it, so the dialog must be
     * built before the fragment starts.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    private var readerDocument: ReaderDocument? = null
    private var launchedFromInsideFlipboard: Boolean = false
    private var partnerId: String? = null
    /**
     * Assigned in onCreate only when arguments exist, and newInstance always supplies them; the
     * toolbar menu and its click handlers read it.
     */
    private lateinit var feedItem: FeedItem
    /**
     * When null, the toolbar gets no section menu; the follow and tag actions receive it as it is.
     */
    private var section: Section? = null
    /**
     * Holds the callback added in onStart so that onStop can remove that same instance.
     */
    private var expandCallback: BottomSheetBehavior.BottomSheetCallback? = null

    /**
     * A BehaviorSubject replays the latest event to each new subscriber, so a late subscriber
     * still learns the current lifecycle stage.
     */
    private val lifecycleSubject = BehaviorSubject.create<FragmentEvent>()

    /**
     * hide() hands out a read-only Observable, so subscribers cannot push events into the subject.
     */
    override fun lifecycleEvents(): Observable<FragmentEvent> = lifecycleSubject.hide()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Creation-side events are emitted after the super call, while STOP and the later events
        // are emitted before it.
        lifecycleSubject.onNext(FragmentEvent.CREATE)

        val arguments = arguments
        if (arguments != null) {
            // If a key is absent, the field keeps its current value, which serves as the default.
            launchedFromInsideFlipboard = arguments.getBoolean("argument_launched_from_inside_flipboard", launchedFromInsideFlipboard)
            partnerId = arguments.getString("argument_partner_id", partnerId)
            readerDocument = arguments.getParcelable("reader_document")

            section = FlipboardManager.instance.user.getOrCreateSectionById(arguments.getString("argument_section_id") ?: "")
            // If the section is null or does not contain the item, a new FeedItem() is used, so
            // feedItem is always assigned once arguments exist.
            feedItem = section?.findItem(arguments.getString("argument_item_id")) ?: FeedItem()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // The layout is inflated without a parent and handed to the dialog, which provides the
        // sheet container around it.
        val contentView = View.inflate(requireContext(), R.layout.drawer_reader, null)
        dialog.setContentView(contentView)

        // This must run here because onStart reads the lateinit behavior field.
        configureBehavior(dialog)
        setupToolbar(contentView)
        setupWebView(contentView)

        dialog.setOnKeyListener(::handleBackKey)

        return dialog
    }

    private fun configureBehavior(dialog: BottomSheetDialog) {
        with(dialog) {
            bottomSheetBehavior = behavior
        }
    }

    private fun setupToolbar(view: View) {
        val toolbar = view.findViewById<FLToolbar>(R.id.toolbar)

        with(toolbar) {
            setNavigationConfig(true, !launchedFromInsideFlipboard, partnerId)
            section?.let {
                populateSectionMenu(it, feedItem, true, false, feedItem, "detail", false)
            }
            // The home item is forced to show, enabled and with a tag icon; clicking it only
            // dismisses the dialog.
            with(menu.findItem(R.id.home)) {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                isEnabled = true
                setIcon(R.drawable.ic_tag)
            }
            tintMenuIcons()
            setOnMenuItemClickListener(::onToolbarMenuItemClick)
        }
    }

    private fun onToolbarMenuItemClick(menuItem: MenuItem): Boolean {
        // Returns true for the three handled ids so the click is consumed; any other id returns
        // false and leaves the click unhandled.
        return when (menuItem.itemId) {
            R.id.home -> {
                dialog?.dismiss()
                true
            }
            R.id.action_follow_author -> {
                // The dialog is dismissed before the action runs, and activity is cast to
                // FlipboardActivity, so the host activity must be one.
                dialog?.dismiss()
                // The author link takes priority over the topic link; if neither exists, the topic
                // name passed for analytics is null.
                val topicSectionLink = feedItem.authorSectionLink ?: feedItem.topicSectionLink
                SocialActions.followFromItem(
                        activity = activity as FlipboardActivity,
                        navFrom = null,
                        section = section,
                        service = feedItem,
                        usageTrigger = "detail",
                        topicDisplayNameForAnalytics = topicSectionLink?.title
                )
                true
            }
            R.id.action_tag_topic -> {
                dialog?.dismiss()
                SocialActions.tagItem(
                        activity = activity as FlipboardActivity,
                        service = feedItem,
                        section = section,
                        usageTrigger = "detail",
                )
                true
            }
            else -> {
                false
            }
        }
    }

    private fun setupWebView(view: View) {

        val webView = view.findViewById<WebView>(R.id.reader_view_preview)

        // Force-dark is applied only where the WebView supports it, and it is turned on or off to
        // match the app's current theme.
        if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
            @Suppress("DEPRECATION")
            WebSettingsCompat.setForceDark(
                    webView.settings,
                    if (webView.context.isDarkTheme()) WebSettingsCompat.FORCE_DARK_ON else WebSettingsCompat.FORCE_DARK_OFF
            )
        }

        with(webView) {
            webChromeClient = FlipboardWebChromeClient()
            with(settings) {
                // JavaScript must be enabled because ReaderWebViewClient calls loadDocument in the
                // page once loading finishes.
                setJavaScriptEnabled(true)
            }
            val clientWrapper = ReaderWebViewClient(view.context)
            webViewClient = clientWrapper

            // The client's lateinit readerDocument is read in onPageFinished, so it must be set
            // before the HTML load below starts.
            readerDocument?.let { clientWrapper.readerDocument = it }

            arguments?.let { args ->
                args.getString("reader_html")?.let {
                    // The page comes from the HTML string in the arguments; if that key is
                    // missing, nothing is loaded.
                    loadDataWithBaseURL("", it, "text/html", "UTF-8", "")
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)
        // Opens the sheet fully each time the fragment starts.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        // Each start registers the callback, and the matching stop removes it again.
        expandCallback = object : BottomSheetBehavior.BottomSheetCallback() {
            // Only dragging and half-expanded are reverted; any other state, such as collapsed or
            // hidden, is left as it is.
            override fun onStateChanged(view: View, newState: Int) {
                // Keep the sheet fully expanded
                if (newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
                }
            }

            // Slide offsets are ignored; only state changes matter here.
            override fun onSlide(view: View, slideOffset: Float) {}
        }.also { bottomSheetBehavior.addBottomSheetCallback(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)
    }

    override fun onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP)
        // Removes the instance registered in onStart, and the field holds that reference until the
        // next start replaces it.
        expandCallback?.let { bottomSheetBehavior.removeBottomSheetCallback(it) }
        super.onStop()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDetach() {
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }

    // Releasing the back key finishes the hosting activity
    private fun handleBackKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent) = when {
        // Only the release is consumed: ACTION_DOWN returns false, and returning true on ACTION_UP
        // keeps the dialog from also handling that event.
        keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP -> {
            activity?.finish()
            true
        }
        else -> false
    }
}

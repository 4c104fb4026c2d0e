/*
 * Turns an incoming share intent into a share flow shown in a bottom sheet. onCreate reads the
 * intent extras and resolves any EXTRA_STREAM into a local file path, a web URL, or the text of a
 * plain-text file. It then takes the first URL found in the shared text. When there is a URL or a
 * relative file path, buildAndShare wraps it in a FeedItem and showShareSheet puts a
 * ShareMagazineView in the activity's bottom sheet; this goes through AccountLoginActivity first
 * when SignInManager reports pending account details. The companion helpers open, expand and
 * dismiss that sheet, and a dismissed sheet finishes the activity without a transition animation.
 */
package flipboard.activities

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.gui.ShareMagazineView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.BitmapUtil
import flipboard.util.FlipLog
import flipboard.util.SignInManager
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.IOException
import app.ui.NavigationTabTwo
import okio.buffer
import okio.sink
import okio.source
import app.resources.R.string as StringRes
import usage.createShareUsageEvent
import app.common.UrlDecoder
import app.common.ViewUtils

class ShareActivity : FlipboardActivity() {

    override fun getScreenName(): String = "share"

    /**
     * With no sourceURL, only a message is shown and this method does not finish the activity.
     * Otherwise the view's collapse callback dismisses the sheet, and its listener expands it.
     */
    private fun showShareSheet(section: Section?, item: FeedItem, navFrom: String) {
        if (item.sourceURL == null) {
            sharePanel.showMessage(getString(StringRes.unable_to_share))
        } else {
            val shareView = ShareMagazineView(
                this,
                section,
                item,
                null,
                navFrom,
                { collapseSheet(this) },
                false
            )
            shareView.setListener { expandSheet(this) }
            // Hides the keyboard in every state except EXPANDED. The listener removes itself once
            // the sheet is HIDDEN, so repeated shares do not pile up listeners.
            bottomSheet.addOnSheetStateChangeListener(object : BottomSheetLayout.OnSheetStateChangeListener {
                override fun onSheetStateChanged(state: BottomSheetLayout.State) {
                    if (state !== BottomSheetLayout.State.EXPANDED) {
                        ViewUtils.hideSoftKeyboard(this@ShareActivity)
                    }
                    if (state === BottomSheetLayout.State.HIDDEN) {
                        bottomSheet.removeOnSheetStateChangeListener(this)
                    }
                }
            })
            // Posting defers opening the sheet to the view's message queue, so it runs after the
            // current work such as onCreate returns.
            bottomSheet.post {
                openSheet(
                    this,
                    shareView
                )
            }
        }
    }

    /**
     * A URL takes priority over a path. Callers reach this only when url or path is set, so a null
     * url means path is non-null. For example, url null and path "/cache/temp_file" give an item
     * of type "image" whose sourceURL is that path.
     */
    private fun buildAndShare(section: Section?, path: String?, url: String?, referUrl: String?, navFrom: String) {
        val item: FeedItem = if (url != null) {
            FeedItem().apply {
                sourceURL = url
                this.referUrl = referUrl
            }
        } else {
            FeedItem().apply {
                this.sourceURL = path
                this.type = "image"
            }
        }

        showShareSheet(section, item, navFrom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the base onCreate already finished the activity, nothing else runs.
        if (isFinishing) {
            return
        }

        val extras = intent.extras
        // With no extras, nothing is shown and this code does not call finish.
        if (extras != null) {

            setBottomSheetEnabled(true)
            // An empty content view leaves only the transparent bottom sheet visible over whatever
            // lies beneath.
            setContentView(View(this))
            bottomSheet.setBackgroundColor(Color.TRANSPARENT)
            bottomSheet.setDefaultViewTransformer(null)

            val section: Section? = if (extras.containsKey("extra_section_id")) {
                flipboardManager.user.getSectionById(extras.getString("extra_section_id"))
            } else {
                null
            }
            // navFrom defaults to "other_app", so a share from another app with no extra still
            // submits the usage event below.
            val navFrom = extras.getString("flipboard.extra.navigating.from", "other_app")
            val fromCustomTab =
                extras.getBoolean("flipboard.extra.from.custom.tab", false)
            val referUrl: String? = extras.getString("flipboard.extra.refer.url")

            var extraString: String? = extras.getString(Intent.EXTRA_TEXT)
            val streamUri = extras.get(Intent.EXTRA_STREAM) as? Uri
            var imagePath: String? = null

            LOG.i("User wants to share this text: $extraString")
            LOG.i("and these are the extras: $extras")
            if (fromCustomTab || navFrom == "other_app") {
                createShareUsageEvent(section?.feedType, navFrom).submit()
            }
            if (streamUri != null) {
                LOG.i("User wants to share this URI: $streamUri")
                imagePath = BitmapUtil.getPath(streamUri, this)
                if (imagePath == null) {
                    // Copy the shared stream into a temporary file and share that file
                    try {
                        // If the resolver returns no descriptor, the null check throws, and the
                        // catch below logs it, leaving imagePath null. The stream owns the
                        // descriptor and closes it when the stream is closed.
                        val inputStream = ParcelFileDescriptor.AutoCloseInputStream(
                            contentResolver.openFileDescriptor(
                                streamUri,
                                "r"
                            )!!
                        )
                        // The copy always uses the same name in cacheDir, so each share overwrites
                        // the last one. imagePath is set only after writeAll returns, so a failed
                        // copy leaves it null.
                        inputStream.source().buffer().use { source ->
                            File(cacheDir, "temp_file").run {
                                sink().buffer().use { sink ->
                                    sink.writeAll(source)
                                    imagePath = this.absolutePath
                                }
                            }
                        }
                    } catch (e: Exception) {
                        FlipLog.defaultLog.debugException(e)
                    }
                } else if (imagePath!!.startsWith("http://") || imagePath!!.startsWith("https://")) {
                    extraString = imagePath
                    imagePath = null
                } else {
                    val file = File(imagePath)
                    // If the shared file is plain text, read its text and share that instead
                    val type: String? = UrlDecoder.getMimeType(file)
                    if (type != null && type.equals("text/plain", ignoreCase = true)) {
                        LOG.i("User wants to share a text file, trying to read it: $imagePath")
                        // At most 10000 characters come from a single read call. When that call
                        // fills every slot, the last character becomes an ellipsis to mark the
                        // cut.
                        val buffer = CharArray(10000)
                        var reader: BufferedReader? = null
                        try {
                            try {
                                reader = BufferedReader(FileReader(file))
                                val read = reader.read(buffer, 0, buffer.size)
                                if (read == 10000) {
                                    buffer[read - 1] = '…'
                                }
                            } finally {
                                reader?.close()
                            }
                        } catch (e: IOException) {
                            FlipLog.defaultLog.debugException(e)
                        }
                        extraString = String(buffer)
                        // Clearing imagePath means the file's text is shared as text, not as a
                        // file.
                        imagePath = null
                    } else {
                        LOG.i("User wants to share this image: $imagePath")
                    }
                }
            }
            // Only the first link in the text is used. Text without any link yields a null url.
            val url = extraString?.let {
                val hyperlinks = ViewUtils.getUrlsFromText(it, 0)
                hyperlinks.firstOrNull()
            }
            // A file path must have no scheme to count. For example, "/data/x.jpg" passes, while
            // plain text with no link and no file falls through to the error branch.
            if (url != null || (imagePath != null && Uri.parse(imagePath).isRelative)) {
                // If login fails, the activity finishes without sharing. On success it shares the
                // same values captured here.
                if (SignInManager.hasPendingAccountDetails()) {
                    AccountLoginActivity.startForResult(
                        this@ShareActivity,
                        sourceReferringPath = "flip_compose",
                        tabIdToLaunch = NavigationTabTwo(null)
                    ) { loginResult ->
                        if (loginResult.isSuccessful()) {
                            buildAndShare(
                                section,
                                imagePath,
                                url,
                                referUrl,
                                navFrom
                            )
                        } else {
                            this@ShareActivity.finish()
                        }
                    }
                } else {
                    buildAndShare(section, imagePath, url, referUrl, navFrom)
                }
            } else {
                // The message is requested just before finish(), so this path always closes the
                // activity.
                sharePanel.showMessage(getString(StringRes.unable_to_share))
                finish()
            }
        }
    }

    companion object {

        /**
         * Dismissing fires the listener that openSheet registers, which finishes the activity.
         */
        private fun collapseSheet(activity: ShareActivity) {
            activity.bottomSheet.dismissSheet()
        }

        private fun openSheet(activity: ShareActivity, shareView: ShareMagazineView) {
            // A peek translation of 0 is set before the sheet view is shown.
            activity.bottomSheet.setPeekSheetTranslation(0f)
            activity.bottomSheet.addOnSheetDismissedListener(object : OnSheetDismissedListener {
                override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                    activity.finish()
                    activity.overridePendingTransition(0, 0)
                    // The listener removes itself after finishing the activity, so it fires only
                    // once.
                    bottomSheetLayout.removeOnSheetDismissedListener(this)
                }
            })

            // Show the share view as the sheet content
            activity.bottomSheet.showWithSheetView(shareView.view)
        }

        private fun expandSheet(activity: ShareActivity) {
            activity.bottomSheet.expandSheet()
        }
    }
}

/*
 * Saves a feed item's largest image to the device gallery and tells the user how it went.
 * saveImage asks for storage permission; a grant leads to performSave, and a refusal shows a
 * snackbar that links to the app settings. performSave checks the item, logs a usage event, shows
 * a progress dialog and downloads the image. It writes the bytes into MediaStore and then, on the
 * main thread, posts a notification and a success message, or shows a retry dialog on error. The
 * progress dialog is found again by its "saving_image" tag, so the dialog and the handlers that
 * close it share that tag.
 */
package actions

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View

import androidx.core.app.NotificationCompat
import androidx.fragment.app.DialogFragment

import com.google.android.material.snackbar.Snackbar

import dialogs.DialogBuilder
import dialogs.DialogCallback
import dialogs.PrivacyManagerFragment
import dialogs.ProgressDialogBuilder

import display.ItemDisplayStyle

import flipboard.activities.BaseActivity
import flipboard.gui.section.SectionUtil
import flipboard.model.FeedItem
import flipboard.notifications.ChannelNotification
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import flipboard.util.ImageLoader

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import okio.sink

import io.reactivex.rxjava3.core.Observable

import app.resources.R.color as ColorRes2
import app.resources.R.drawable as DrawableRes
import app.resources.R.string as StringRes

import observers.ObserverAdapter

import app.common.getColorCompat
import app.common.PendingIntentFlags.withMutabilityFlag

import okhttp3.ResponseBody

import java.io.IOException

/**
 * Stateless apart from the log; every method takes the activity and the item it works on as
 * arguments.
 */
object ImageSaver {
    /**
     * Its isEnabled flag gates the success log line in saveToGallery, and its name is added to the
     * log tag unless it is FlipLog.main.
     */
    val log = FlipLog.create("imageSave")

    /**
     * Builds the notification's large icon: it takes the centred square of the bitmap and scales
     * it down to 512 pixels a side when it is larger.
     */
    private fun cropToSquare(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        var startY = 0
        var startX = 0
        val dimension: Int // Crop to square
        // For a 1200x800 image, dimension is 800 and startX is (1200-800)/2 = 200, so columns
        // 200..999 are kept; a portrait image is trimmed top and bottom instead.
        if (width > height) {
            dimension = height
            startX = (width - height) / 2
        } else {
            dimension = width
            startY = (height - width) / 2
        }

        val scaleMatrix: Matrix?
        val notificationMaxSize = 512 // scale down anything larger
        // For the 800 square, the ratio is 512/800 = 0.64, giving a 512x512 result; squares of 512
        // or less keep their size because no matrix is passed.
        scaleMatrix = if (dimension > notificationMaxSize) {
            val scaleRatio = notificationMaxSize.toFloat() / dimension
            Matrix().apply { setScale(scaleRatio, scaleRatio) }
        } else {
            null
        }

        // The final true turns on filtering, which smooths the image when the matrix scales it
        // down.
        return Bitmap.createBitmap(bitmap, startX, startY, dimension, dimension, scaleMatrix, true)
    }
        /**
         * Writes the downloaded body into a new MediaStore image entry and returns its Uri. A
         * refused insert is an IOException. An IOException is logged and rethrown as a
         * RuntimeException so the failure reaches the error branch of the caller's chain. The
         * response body is closed on every path.
         */
        private fun saveToGallery(item: FeedItem, activity: BaseActivity, responseBody: ResponseBody): Uri? {
            try {
                // The current time in milliseconds is appended, so repeated saves of the same item
                // get distinct titles and display names.
                val imageName = SectionUtil.extractAttributionText(item, activity.getString(StringRes.default_image_title)) + "-" + System.currentTimeMillis()
                val sdkVersion = Build.VERSION.SDK_INT
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.TITLE, imageName)
                    put(MediaStore.Images.Media.DISPLAY_NAME, imageName)
                    put(MediaStore.Images.Media.MIME_TYPE, responseBody.contentType().toString())
                    // From Android Q on, the entry is inserted with IS_PENDING set to 1, so other
                    // apps don't see a half-written file; it is cleared once the bytes are in.
                    if (sdkVersion >= Build.VERSION_CODES.Q) {
                        put(MediaStore.Images.Media.IS_PENDING, 1)
                    }
                }

                val resolver = FlipboardManager.instance.appContext.contentResolver
                // Q and later target the primary external volume by name; older versions use the
                // legacy external content Uri.
                val contentUri = resolver.insert(
                        if (sdkVersion >= Build.VERSION_CODES.Q)
                            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        else
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
                ) ?: throw IOException("Failed to insert image into media store")
                val outputStream = resolver.openOutputStream(contentUri)
                        ?: throw IOException("Failed to open output stream to save image")
                // use closes the output stream even if the copy throws, and readAll drains the
                // whole response source into it.
                outputStream.use {
                    responseBody.source().readAll(it.sink())
                }
                // values is cleared first so the update changes only IS_PENDING and doesn't
                // rewrite the title, name or MIME type.
                if (sdkVersion >= Build.VERSION_CODES.Q) {
                    values.clear()
                    values.put(MediaStore.Images.Media.IS_PENDING, 0)
                    resolver.update(contentUri, values, null, null)
                }
                if (log.isEnabled) {
                    Log.i(if (log == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "Image saved to $contentUri")
                }
                return contentUri
            } catch (e: IOException) {
                if (FlipLog.main.isEnabled) {
                    Log.w(FlipLog.tag, "image save failed", e)
                }
                throw RuntimeException(e)
            } finally {
                // A failure while closing is only logged, so it can't hide the Uri being returned
                // or the exception already being thrown.
                try {
                    responseBody.close()
                } catch (e: Exception) {
                    if (FlipLog.main.isEnabled) {
                        Log.w(FlipLog.tag, "couldn't close response body", e)
                    }
                }
            }
        }

        /**
         * A null Uri posts nothing. Otherwise a notification with id 5 goes to the
         * "general_flipboard" channel, the same channel ImageSaveNotification builds for.
         */
        private fun showSavedNotification(activity: BaseActivity, contentUri: Uri?) {
            contentUri?.let {
                    val notification = ImageSaveNotification(5, it)
                    notification.send(activity, "general_flipboard")
                }
            }

        /**
         * The progress dialog is dismissed only while the activity is resumed, but the share panel
         * message is shown in either case.
         */
        private fun onSaveSucceeded(activity: BaseActivity, contentUri: Uri?) {
            if (activity.isResumed) {
                val dialog = activity.supportFragmentManager.findFragmentByTag("saving_image") as DialogFragment?
                dialog?.dismiss()
            }
            activity.sharePanel.show(activity.getString(StringRes.image_saved))
        }

        /**
         * Nothing at all is shown if the activity is not resumed when the error arrives. Retry
         * calls performSave again, so the item is checked again, another usage event is sent and a
         * new progress dialog opens.
         */
        private fun showSaveFailed(activity: BaseActivity, item: FeedItem, section: Section?, error: Throwable) {
            if (activity.isResumed) {
                val dialog = activity.supportFragmentManager.findFragmentByTag("saving_image") as PrivacyManagerFragment?
                dialog?.dismiss()
                val builder = DialogBuilder()
                builder.setTitleId(StringRes.image_save_failed_title)
                // Not cancelable, so the dialog closes only through Retry or Cancel; Cancel has no
                // listener and just closes it.
                builder.isCancelable = false
                builder.setPositiveButtonId(StringRes.retry)
                builder.setNegativeButtonId(StringRes.cancel)
                builder.setListener(object : DialogCallback() {
                    override fun onPositiveClick(fragment: DialogFragment) {
                        performSave(activity, item, section)
                    }
                })
                builder.show(activity.supportFragmentManager, "save_failed")
            }
        }

        /**
         * Public entry point. Saving starts only after the permission request emits true.
         */
        @JvmStatic
        fun saveImage(act: BaseActivity, feedItem: FeedItem, section: Section?) {
            // doOnNext gets each permission result; ObserverAdapter only subscribes, so the
            // request actually runs.
            act.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                    .doOnNext { granted -> onPermissionResult(act, feedItem, section, granted) }
                    .subscribe(ObserverAdapter())
        }

        private fun onPermissionResult(activity: BaseActivity, item: FeedItem, section: Section?, isGranted: Boolean) {
            if (isGranted) {
                performSave(activity, item, section)
            } else {
                // A denial offers a Settings action. The duration of 8000 ms set below replaces
                // the indefinite length passed to make.
                val snackBar = Snackbar.make(activity.rootView, StringRes.storage_permission_needed, Snackbar.LENGTH_INDEFINITE).apply {
                    setAction(StringRes.settings) { openAppSettings(activity, it) }
                    duration = 8000
                }
                snackBar.show()
            }
        }

        /**
         * Opens the system app-details screen for this package, where the user can grant the
         * storage permission by hand.
         */
        private fun openAppSettings(activity: BaseActivity, view: View) {
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package", activity.packageName, null)
            }
            activity.startActivity(intent)
        }

        /**
         * Skipped when the activity isn't resumed; the later lookups by tag then find no dialog
         * and dismiss nothing.
         */
        private fun showSavingProgress(activity: BaseActivity) {
            if (activity.isResumed) {
                val builder = ProgressDialogBuilder()
                builder.setMessageId(StringRes.saving_image)
                builder.setIndeterminate(true)
                builder.isCancelable = false
                // Not cancelable, so the user can't close it while the download and write are
                // still running.
                builder.show(activity.supportFragmentManager, "saving_image")
            }
        }

        /**
         * Also the Retry target of showSaveFailed. An item that fails isImageSaveable is logged as
         * an IllegalStateException and nothing else happens.
         */
        @SuppressLint("MissingPermission")
        fun performSave(act: BaseActivity, feedItem: FeedItem, section: Section?) {
            if (!feedItem.isImageSaveable()) {
                logException(IllegalStateException("Trying to save invalid image"))
                return
            }

            // The section id is set only when a section is given; item id, type, source URL and
            // display style are always sent.
            UsageEvent.create(UsageEvent.EventAction.save_image, UsageEvent.EventCategory.general).apply {
                if (section != null) {
                    set(UsageEvent.CommonEventData.section_id, section.remoteId)
                }
                set(UsageEvent.CommonEventData.item_id, feedItem.idString)
                set(UsageEvent.CommonEventData.item_type, feedItem.type)
                set(UsageEvent.CommonEventData.url, feedItem.sourceURL)
                set(UsageEvent.CommonEventData.display_style, ItemDisplayStyle.getDisplayStyle(feedItem))
                submit()
            }

            // largestUrl must be non-null here; a null throws before the progress dialog is shown.
            val largestUrl = feedItem.largestUrl!!
            showSavingProgress(act)
            // The downloaded body goes to saveToGallery inside map, and the possibly null Uri is
            // wrapped in rx.Result and read back through value, since RxJava 3 streams can't emit
            // null. The callbacks after observeOn run on the main thread, and a RuntimeException
            // thrown by saveToGallery reaches doOnError.
            ImageLoader.newBuilder(act)
                    .load(largestUrl)
                    .download()
                    .map { rx.Result(saveToGallery(feedItem, act, it)) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { showSavedNotification(act, it.value) }
                    .doOnNext { onSaveSucceeded(act, it.value) }
                    .doOnError { showSaveFailed(act, feedItem, section, it) }
                    .subscribe(ObserverAdapter())
        }

        /**
         * Notification for a saved image. Tapping it opens the image in a viewer, and its action
         * shares the image.
         */
        class ImageSaveNotification(
                id: Int,
                private val imageUri: Uri
        ) : ChannelNotification(id) {
            /**
             * The view intent grants read access to the MediaStore Uri. Both PendingIntents use
             * request code 0, and their flags come from withMutabilityFlag.
             */
            override fun buildNotification(context: Context, channel: String): Observable<Notification> {
                val viewIntent: Intent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(imageUri, "image/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val viewIntentPendingIntent = PendingIntent.getActivity(context, 0, viewIntent, withMutabilityFlag(0, false))

                val shareIntent = Intent(Intent.ACTION_SEND)
                        .setType("image/*")
                        .putExtra(Intent.EXTRA_STREAM, imageUri)
                val shareIntentPendingIntent = PendingIntent.getActivity(context, 0, shareIntent, withMutabilityFlag(0, false))

                // Decodes the saved image from its Uri: ImageDecoder on Android P and later, the
                // older MediaStore getBitmap call before that.
                val bitmap: Bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val source = ImageDecoder.createSource(FlipboardManager.instance.appContext.contentResolver, imageUri)
                    ImageDecoder.decodeBitmap(source)
                } else {
                    MediaStore.Images.Media.getBitmap(FlipboardManager.instance.appContext.contentResolver, imageUri)
                }

                // The full bitmap is the big picture. cropToSquare of the same bitmap is the large
                // icon, at most 512 pixels a side.
                val builder = NotificationCompat.Builder(context, "general_flipboard")
                        .setContentIntent(viewIntentPendingIntent)
                        .setAutoCancel(true)
                        .setContentTitle(context.getString(StringRes.image_saved))
                        .addAction(DrawableRes.ic_share, context.getString(StringRes.share), shareIntentPendingIntent)
                        .setSmallIcon(DrawableRes.ic_notification)
                        .setColor(context.getColorCompat(ColorRes2.notification_color))
                        .setStyle(NotificationCompat.BigPictureStyle()
                                .bigPicture(bitmap)
                                .bigLargeIcon(cropToSquare(bitmap)))

                // Emits the built notification once.
                return Observable.just(builder.build())
            }
        }
}

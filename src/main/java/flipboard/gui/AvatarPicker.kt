/*
 * Lets the user set a profile picture with the camera or from the device's images, or clear it,
 * and keeps an ImageView showing the result. Tapping the image or the optional label opens a
 * dialog of MenuOption rows. A chosen image is loaded as a bitmap on the computation scheduler.
 * When it came from the camera, it is turned upright using its EXIF tag. It is then compressed to
 * JPEG and uploaded. The URL the upload returns is shown and stored in avatarUrl, the progress
 * dialog is dismissed and onChooseComplete runs.
 */
package flipboard.gui

import actions.setTitleFromRes
import android.app.Activity
import android.content.Intent
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import app.common.ViewUtils
import app.common.observeOnComputation
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import java.io.ByteArrayOutputStream
import observers.ObserverAdapter
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import resources.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Shows a dialog with options for taking or choosing an avatar as well as a preview of the selected or current avatar.
 */
class AvatarPicker(
        private val flipboardActivity: FlipboardActivity,
        private val imageView: ImageView,
        private val textView: TextView? = null,
        private val onChooseComplete: () -> Unit = {}
) {

    // URL of the avatar on screen, readable by callers. It is set only through showAvatar, so it
    // starts as the flipboard account's avatar and later holds the upload result, or an empty
    // string after Remove.
    var avatarUrl: String? = null
        private set

    init {
        flipboardActivity.apply {
            // Uses the account keyed "flipboard". When there is none, null is shown, which gives
            // the gray placeholder.
            val account = FlipboardManager.instance.user.getAccount("flipboard")
            showAvatar(account?.getAvatarUrl())
            imageView.setOnClickListener { showChooserDialog() }
            textView?.setOnClickListener { showChooserDialog() }
        }
    }

    private fun showAvatar(avatarUrl: String?) {
        this.avatarUrl = avatarUrl
        imageView.apply {
            // Null, empty and whitespace-only URLs all fall through to the placeholder resource
            // instead of reaching the loader.
            if (avatarUrl != null && avatarUrl.isNotBlank()) {
                ImageLoader.newBuilder(flipboardActivity)
                        .circle()
                        .placeholder(R.drawable.misc_profile_gray)
                        .load(avatarUrl)
                        .into(imageView)
            } else {
                setImageResource(R.drawable.misc_profile_gray)
            }
        }
    }

    private fun showChooserDialog() {
        val options = mutableListOf<MenuOption>()

        // Take picture
        options.add(MenuOption(R.string.take_photo, R.drawable.light_camera) {
            // The file name is the current time in milliseconds, so each capture gets its own
            // file. When the file can't be created, this option does nothing.
            val imageFile = ViewUtils.createFile(flipboardActivity, "avatar_images", "${System.currentTimeMillis()}.jpg")
            if (imageFile != null) {
                // The camera app writes into this content URI from the app's FileProvider rather
                // than into a raw file path.
                val imageUri: Uri = FileProvider.getUriForFile(flipboardActivity, flipboardActivity.getString(R.string.file_provider_authority), imageFile)
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                }

                // Grant permissions
                flipboardActivity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                        .map { it.activityInfo.packageName }
                        .forEach {
                            // Each activity that can handle the capture intent gets read and write
                            // access, since any of them may be the one the user picks.
                            flipboardActivity.grantUriPermission(it, imageUri, FLAG_GRANT_WRITE_URI_PERMISSION or FLAG_GRANT_READ_URI_PERMISSION)
                        }

                // The callback revokes the grants first, whether or not the capture succeeded. The
                // file path is passed on so its EXIF orientation can be read.
                flipboardActivity.startActivityWithCallback(intent, 123) { _, resultCode, _ ->
                    flipboardActivity.revokeUriPermission(imageUri, FLAG_GRANT_WRITE_URI_PERMISSION or FLAG_GRANT_READ_URI_PERMISSION)
                    if (resultCode == Activity.RESULT_OK) {
                        uploadImage(imageUri, imageFile.absolutePath)
                    }
                }
            }
        })

        // Choose from gallery
        options.add(MenuOption(R.string.choose_existing, R.drawable.misc_open_image) {
            val intent = Intent().apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                type = "image/*"
                action = Intent.ACTION_GET_CONTENT
            }

            // Gallery results come back as a content URI in data.data. No file path is passed, so
            // no EXIF rotation is applied to these images.
            flipboardActivity.startActivityWithCallback(intent, 124) { _, resultCode, data ->
                if (resultCode == Activity.RESULT_OK) {
                    uploadImage(data?.data, null)
                }
            }
        })

        // Remove
        if (avatarUrl != null) {
            // Offered only while avatarUrl is non-null. It clears the preview locally with an
            // empty URL, and no request is sent here.
            options.add(MenuOption(R.string.remove_photo, R.drawable.action_x) {
                showAvatar("")
                onChooseComplete()
            })
        }

        val adapter = OptionsAdapter(options)
        // Picking a row runs that option's action. onChooseComplete runs on cancel, and otherwise
        // only after Remove or a successful upload.
        MaterialAlertDialogBuilder(flipboardActivity)
                .setTitleFromRes(R.string.profile_picture)
                .setAdapter(adapter) { _, which -> adapter.getItem(which).optionAction() }
                .setOnCancelListener { onChooseComplete() }
                .show()
    }

    private fun uploadImage(ldUri: Uri?, file: String?) {
        // A null or blank URI, as from a gallery result with no data, is ignored.
        if (ldUri != null && ldUri.toString().isNotBlank()) {
            // The bitmap is requested at 256 by 256 and handled on the computation scheduler, so
            // compressAndUpload runs off the main thread.
            ImageLoader.newBuilder(flipboardActivity)
                    .load(ldUri.toString())
                    .getBitmap(256, 256)
                    .observeOnComputation()
                    .doOnNext { bitmap -> compressAndUpload(file, bitmap) }
                    .doOnError { onImageLoadError(it) }
                    .subscribe(ObserverAdapter())
        }
    }

    private fun compressAndUpload(file: String?, bitmap: Bitmap) {
        // Posted to the main thread because this method runs on the computation scheduler.
        FlipboardManager.instance.postFunction { flipboardActivity.createProgressOptions().show() }
        var rotatedImage = bitmap
        file?.let { f ->
            val orientation = ExifInterface(f).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            // Only the three rotation tags are handled. Any other value, including undefined,
            // leaves the bitmap as loaded.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotatedImage = rotateBitmap(bitmap, 90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotatedImage = rotateBitmap(bitmap, 180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotatedImage = rotateBitmap(bitmap, 270f)
            }
        }
        val outputStream = ByteArrayOutputStream()
        // Compresses to JPEG at quality 85 in memory. These bytes become the request body with
        // type image/jpeg.
        rotatedImage.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
        val array = outputStream.toByteArray()

        // The upload runs on the IO scheduler and its result is delivered on the main thread,
        // where the view and dialog can be touched.
        FlipboardManager.instance.flapClient.client
                .uploadAvatar(array.toRequestBody("image/jpeg".toMediaTypeOrNull()))
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { onUploadSuccess(it) }
                .doOnError { onUploadError(it) }
                .subscribe(ObserverAdapter())
    }

    private fun onUploadSuccess(flapObjectResult: FlapObjectResult<*>) {
        // The server result is cast to a nullable String. A null result shows the placeholder.
        showAvatar(flapObjectResult.result as String?)
        flipboardActivity.dismissProgressDialog()
        onChooseComplete()
    }

    private fun onUploadError(throwable: Throwable) {
        flipboardActivity.dismissProgressDialog()
    }

    private fun onImageLoadError(throwable: Throwable) {
        // Load errors arrive on the computation scheduler, so dismissing the dialog and showing
        // the message are moved to the main thread.
        FlipboardManager.instance.runOnMainFunction {
            flipboardActivity.apply {
                dismissProgressDialog()
                sharePanel.showError(getString(R.string.bad_image_error))
            }
        }
    }

    private fun rotateBitmap(bitmap: Bitmap, i: Float): Bitmap {
        val matrix = Matrix().apply {
            postRotate(i)
        }
        // Filtering is on. For a quarter turn, width and height swap: a 200 by 100 bitmap becomes
        // 100 by 200.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    // Adapter for the dialog list. Item ids are the positions, and the dialog's click handler uses
    // getItem to find the action to run.
    private class OptionsAdapter(private val options: List<MenuOption>) : BaseAdapter() {

        override fun getItem(position: Int): MenuOption = options[position]

        override fun getCount(): Int = options.size

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled row when one is given; otherwise it inflates option_item without
            // attaching it, since the list attaches it.
            val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.option_item, parent, false)

            val option = options[position]
            view.apply {
                findViewById<ImageView>(R.id.option_image).setImageResource(option.labelResId)
                findViewById<TextView>(R.id.option_text).setText(option.optionId)
            }

            return view
        }
    }
}

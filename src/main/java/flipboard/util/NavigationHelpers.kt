/*
 * Top-level shortcuts callable without a helper object: short messages shown with Snackbar, and
 * Context extensions that forward to FlipboardNavigator with the receiver as the context.
 */
package flipboard.util

import android.content.Context
import android.view.View
import com.google.android.material.snackbar.Snackbar
import flipboard.service.Section

/** Shows text in a short message at the bottom of the screen that holds view. */
fun showMessage(view: View, text: CharSequence, duration: Int) {
    Snackbar.make(view, text, duration).show()
}

fun showMessageRes(view: View, context: Context, textRes: Int, duration: Int) {
    Snackbar.make(view, context.getString(textRes), duration).show()
}

/**
 * Identical to showMessageRes; the duration is passed to Snackbar unchanged.
 */
fun showSnackbar(view: View, context: Context, textRes: Int, duration: Int) = showMessageRes(view, context, textRes, duration)

fun Context.openSectionDetail(section: Section, navFrom: String) = FlipboardNavigator.openSectionDetail(this, section, navFrom)

fun Context.openSectionById(sectionId: String, navFrom: String) = FlipboardNavigator.openSectionById(this, sectionId, navFrom)

fun Context.openCuratorLikes(userId: String?, navFrom: String) = FlipboardNavigator.openCuratorLikes(this, userId, navFrom)

/**
 * Forwards to BitmapUtil.beginTrace, which only writes a verbose log line.
 */
fun beginTrace(name: String) = BitmapUtil.beginTrace(name)

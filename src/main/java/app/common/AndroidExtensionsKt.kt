/*
 * Collects small stand-alone helpers: resource and theme lookups on a Context, SharedPreferences
 * reads that give null for a missing key, Intent extras that are removed once read, views that
 * hide themselves when given nothing, RxJava scheduler shortcuts, float interpolation, and
 * null-or-empty tests. No function keeps state or depends on another being called first, except
 * that the member form of isNotEmptyCollection forwards to the top-level one. The JvmName
 * annotation fixes the class name Java callers use to reach these functions.
 */
@file:JvmName("AndroidExtensionsKt")

package app.common

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import java.util.Locale
import okhttp3.RequestBody
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

fun Context.getColorCompat(@ColorRes res: Int): Int {
  return ContextCompat.getColor(this, res)
}

/**
 * @return The drawable associated with the resource, or throws if not found.
 */
fun Context.getDrawableOrThrow(@DrawableRes id: Int): Drawable {
  return ContextCompat.getDrawable(this, id)!!
}

/**
 * @return the first Locale in the configuration.
 */
@Suppress("DEPRECATION")
fun Configuration.getPrimaryLocale(): Locale =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) locales[0] else locale

/**
 * Passing null as the default lets a caller tell a missing key apart from a stored empty string.
 */
fun SharedPreferences.getStringPref(key: String): String? {
  return this.getString(key, null)
}

fun SharedPreferences.getStringSetPref(key: String): Set<String>? {
  return this.getStringSet(key, null)
}

/**
 * If the system service is not an InputMethodManager, the safe cast gives null and nothing
 * happens.
 */
fun Context.hideKeyboard(view: View) {
  (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}

/**
 * Returns true if both names are given and neither contains the first 20 characters
 * of the other, ignoring case.
 */
fun isDistinctName(name1: String?, name2: String?) = name1 != null
    && name2 != null
    && !name2.contains(name1.take(20), true)
    && !name1.contains(name2.take(20), true)

/**
 * The extra is removed after reading, so a second call on the same Intent returns defaultValue.
 */
fun Intent.popIntExtra(name: String, defaultValue: Int): Int {
  val intValue = this.getIntExtra(name, defaultValue)
  this.removeExtra(name)
  return intValue
}

/**
 * As with popIntExtra, a second call returns null because the extra is already gone.
 */
fun Intent.popStringExtra(key: String): String? {
  val stringValue = this.getStringExtra(key)
  this.removeExtra(key)
  return stringValue
}

/**
 * @return the string resource, or null if [resourceId] is 0.
 */
fun Context.getStringResOrNull(@StringRes resourceId: Int): String? {
  return if (resourceId == 0) {
    null
  } else {
    this.getString(resourceId)
  }
}

/**
 * Returns the raw data field, so the meaning depends on the attribute's type. The Boolean from
 * resolveAttribute is ignored, so a failed lookup still returns whatever data holds.
 */
fun Context.getThemeValue(attr: Int): Int {
  val typedValue = TypedValue()
  this.theme.resolveAttribute(attr, typedValue, true)
  return typedValue.data
}

@Suppress("SameParameterValue")
fun Context.getThemeBoolean(attrResId: Int, defaultValue: Boolean = false): Boolean {
  val typedValue = TypedValue()
  val theme = this.theme
  theme.resolveAttribute(attrResId, typedValue, true)
  // The attribute is first resolved to a resource id, then read back from that resource as a
  // one-element array, which is why index 0 is used below.
  val a = obtainStyledAttributes(typedValue.resourceId, intArrayOf(attrResId))
  val result = a.getBoolean(0, defaultValue)
  // The TypedArray is recycled only after the value has been copied into result.
  a.recycle()
  return result
}

/**
 * Only the night bits of uiMode are compared, so both UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
 * give false.
 */
fun Context.isDarkTheme(): Boolean {
  return resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
      Configuration.UI_MODE_NIGHT_YES
}

/**
 * Blank text such as "  " is still set on the view, but the view is GONE.
 */
fun TextView.setTextOrHide(text: CharSequence?) {
  setText(text)
  this.setVisibility(if (text.isNullOrBlank()) {
    View.GONE
  } else {
    View.VISIBLE
  })
}

/**
 * A null drawable both hides the view and clears its image.
 */
fun ImageView.setImageOrHide(drawable: Drawable?) {
  this.setVisibility(if (drawable == null) {
    View.GONE
  } else {
    View.VISIBLE
  })
  this.setImageDrawable(drawable)
}

fun String.toJsonBody(): RequestBody {
  return this.toRequestBody("text/json".toMediaTypeOrNull())
}

/**
 * Returns null when value is null and nothing is added. Otherwise it returns the result of add:
 * false when the value is already in the set.
 */
fun <T> MutableSet<in T>.addToSet(value: T?): Boolean? {
  return if (value == null) {
    null
  } else {
    this.add(value)
  }
}

/**
 * The observeOn helpers move downstream emissions to the named scheduler. The subscribeOn helpers
 * choose where the upstream subscription runs.
 */
fun <T : Any> Observable<T>.observeOnMainThread(): Observable<T> {
  return this.observeOn(AndroidSchedulers.mainThread())
}

fun <T : Any> Observable<T>.subscribeOnMainThread(): Observable<T> {
  return this.subscribeOn(AndroidSchedulers.mainThread())
}

fun <T : Any> Observable<T>.observeOnIo(): Observable<T> {
  return this.observeOn(Schedulers.io())
}

fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> {
  return this.subscribeOn(Schedulers.io())
}

fun <T : Any> Observable<T>.observeOnComputation(): Observable<T> {
  return this.observeOn(Schedulers.computation())
}

fun <T : Any> Observable<T>.subscribeOnComputation(): Observable<T> {
  return this.subscribeOn(Schedulers.computation())
}

/**
 * Both "" and "   " give null. Any other value is returned as the same instance.
 */
fun <T : CharSequence> T.nullIfBlank(): T? {
  return if (this.isBlank()) null else this
}

/**
 * Gives where value lies between start and stop, e.g. (5, 0, 10) gives 0.5. When start equals
 * stop, the float division yields Infinity or NaN.
 */
fun inverseLerp(value: Float, start: Float, stop: Float): Float {
  return (value - start) / (stop - start)
}

/**
 * Inverse of inverseLerp: (0.5, 0, 10) gives 5. A value outside 0..1 extrapolates past start or
 * stop.
 */
fun lerp(value: Float, start: Float, stop: Float): Float {
  return start + (value * (stop - start))
}

/**
 * @param sequence An optional string to test for containment.
 */
fun containsText(sequence: CharSequence?, other: CharSequence, ignoreCase: Boolean = false): Boolean {
  // A null sequence gives false whatever other is.
  return sequence != null && sequence.contains(other, ignoreCase)
}

/**
 * Both a null collection and an empty one give false.
 */
fun <T> isNotEmptyCollection(collection: Collection<T>?): Boolean {
  return collection != null && !collection.isEmpty()
}

/** The same test, called on the collection. */
@JvmName("isNotEmptyCollectionOf")
fun <T> Collection<T>?.isNotEmptyCollection(): Boolean = isNotEmptyCollection(this)

/**
 * A non-empty collection is returned as the same instance, keeping its type T.
 */
fun <T : Collection<*>> T.nullIfEmptyCollection(): T? {
  return if (this.isEmpty()) null else this
}

/**
 * A package that is not installed gives false instead of throwing NameNotFoundException.
 */
fun PackageManager.isPackageEnabled(packageName: String): Boolean {
  return try {
    this.getApplicationInfo(packageName, 0).enabled
  } catch (_: PackageManager.NameNotFoundException) {
    false
  }
}

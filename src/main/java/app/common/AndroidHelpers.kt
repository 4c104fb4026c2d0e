/*
 * Top-level functions that each forward their arguments to the same-named extension called on the
 * first argument, so a caller can pass the receiver as an ordinary parameter. None adds logic of
 * its own, so behaviour on null, missing or failing input is whatever the extension does.
 */
package app.common

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.widget.TextView
import io.reactivex.rxjava3.core.Observable

/*
 * The extensions of AndroidExtensionsKt in the form many screens call them: the receiver passed
 * as the first argument.
 */

fun getColorCompat(context: Context, res: Int): Int = context.getColorCompat(res)

/**
 * The return type is inferred from the extension, so changing that extension's return type changes
 * this function's signature too.
 */
fun getDrawableOrThrow(context: Context, id: Int) = context.getDrawableOrThrow(id)

fun getStringPref(prefs: SharedPreferences, key: String): String? = prefs.getStringPref(key)

fun getStringSetPref(prefs: SharedPreferences, key: String): Set<String>? = prefs.getStringSetPref(key)

fun hideKeyboard(context: Context, view: View) = context.hideKeyboard(view)

fun getStringResOrNull(context: Context, resourceId: Int): String? = context.getStringResOrNull(resourceId)

fun getThemeValue(context: Context, attr: Int): Int = context.getThemeValue(attr)

/**
 * defaultValue is false when omitted and is passed through unchanged.
 */
fun getThemeBoolean(context: Context, attrResId: Int, defaultValue: Boolean = false): Boolean =
    context.getThemeBoolean(attrResId, defaultValue)

fun isDarkTheme(context: Context): Boolean = context.isDarkTheme()

fun setTextOrHide(view: TextView, text: CharSequence?) = view.setTextOrHide(text)

/**
 * T is bounded by Any because RxJava 3 Observables carry only non-null items.
 */
fun <T : Any> observeOnMainThread(observable: Observable<T>): Observable<T> = observable.observeOnMainThread()

fun <T : Any> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOnIo()

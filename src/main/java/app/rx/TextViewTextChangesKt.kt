/*
 * TextView extension that returns an observable of the view's text.
 */
package app.rx

import com.jakewharton.rxbinding4.InitialValueObservable
import android.widget.TextView

fun TextView.textChanges(): InitialValueObservable<CharSequence> = TextChangesObservable(this)

/*
 * TextView extension that returns an observable of after-text-change events.
 */
package app.rx

import com.jakewharton.rxbinding4.InitialValueObservable
import android.widget.TextView

fun TextView.afterTextChangeEvents(): InitialValueObservable<TextViewAfterTextChangeEvent> =
    AfterTextChangeEventObservable(this)

/*
 * Emits a TextView's text on each change. When subscribed, the InitialValueObservable base calls
 * subscribeListener and then emits initialValue, the current text. The Listener is a TextWatcher
 * that forwards onTextChanged only until it is disposed. Disposal runs onDispose on the main
 * thread, which removes the watcher from the view.
 */
package app.rx

import com.jakewharton.rxbinding4.InitialValueObservable
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import io.reactivex.rxjava3.android.MainThreadDisposable
import io.reactivex.rxjava3.core.Observer

internal class TextChangesObservable(
    private val view: TextView
) : InitialValueObservable<CharSequence>() {

    override fun subscribeListener(observer: Observer<in CharSequence>) {
        val listener = Listener(view, observer)
        // onSubscribe runs before the watcher is attached, so disposal is possible before any
        // change is seen.
        observer.onSubscribe(listener)
        view.addTextChangedListener(listener)
    }

    /**
     * initialValue returns the view's current text.
     */
    override val initialValue: CharSequence get() = view.text

    private class Listener(
        private val view: TextView,
        private val observer: Observer<in CharSequence>
    ) : MainThreadDisposable(), TextWatcher {

        override fun onDispose() {
            view.removeTextChangedListener(this)
        }

        /**
         * Left empty: only onTextChanged emits values.
         */
        override fun beforeTextChanged(
            text: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            text: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
            // Only forward while the subscription is still live
            if (!isDisposed) {
                observer.onNext(text)
            }
        }

        override fun afterTextChanged(editable: Editable) {
        }

    }

}

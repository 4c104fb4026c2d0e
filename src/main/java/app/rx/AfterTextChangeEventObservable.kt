/*
 * Emits an event for a TextView after each text change. When subscribed, the
 * InitialValueObservable base calls subscribeListener and then emits initialValue. The Listener is
 * a TextWatcher that emits from afterTextChanged. As a MainThreadDisposable, it removes itself
 * from the view in onDispose.
 */
package app.rx

import com.jakewharton.rxbinding4.InitialValueObservable
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import io.reactivex.rxjava3.android.MainThreadDisposable
import io.reactivex.rxjava3.core.Observer

internal class AfterTextChangeEventObservable(
    private val view: TextView
) : InitialValueObservable<TextViewAfterTextChangeEvent>() {

    override fun subscribeListener(observer: Observer<in TextViewAfterTextChangeEvent>) {
        val listener = Listener(view, observer)
        // onSubscribe runs before the watcher is attached, so the observer can dispose before any
        // event arrives.
        observer.onSubscribe(listener)
        view.addTextChangedListener(listener)
    }

    /**
     * initialValue builds an event from the current editable, which may be null.
     */
    override val initialValue get() = TextViewAfterTextChangeEvent(view, view.editableText)

    private class Listener(
        private val view: TextView,
        private val observer: Observer<in TextViewAfterTextChangeEvent>
    ) : MainThreadDisposable(), TextWatcher {

        override fun onDispose() {
            view.removeTextChangedListener(this)
        }

        // Left empty: only afterTextChanged produces events.
        override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, after: Int) {
        }

        override fun onTextChanged(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
        }

        // Each event holds the live Editable, not a snapshot of its text.
        override fun afterTextChanged(editable: Editable) {
            observer.onNext(TextViewAfterTextChangeEvent(view, editable))
        }

    }

}

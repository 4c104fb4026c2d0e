package app.rx

import ag.a_2
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import gk.b_2
import jk.r_2

internal class AfterTextChangeEventObservable(
    private val view: TextView
) : a_2<TextViewAfterTextChangeEvent>() {

    /**
     * The listener is handed to the observer before it is attached to the view.
     */
    override fun R0(observer: r_2<in TextViewAfterTextChangeEvent>) {
        val listener = Listener(view, observer)
        observer.e(listener)
        view.addTextChangedListener(listener)
    }

    /**
     * Q0 builds an event from the current editable, which may be null.
     */
    override fun Q0() = TextViewAfterTextChangeEvent(view, view.editableText)

    private class Listener(
        private val view: TextView,
        private val observer: r_2<in TextViewAfterTextChangeEvent>
    ) : b_2(), TextWatcher {

        // Detaches from the view so no further changes are forwarded.
        override fun b() {
            view.removeTextChangedListener(this)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, after: Int) {
        }

        override fun onTextChanged(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
        }

        override fun afterTextChanged(editable: Editable) {
            observer.g(TextViewAfterTextChangeEvent(view, editable))
        }

    }

}

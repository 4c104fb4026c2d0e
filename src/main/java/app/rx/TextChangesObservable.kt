package app.rx

import ag.a_2
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import gk.b_2
import jk.r_2

internal class TextChangesObservable(
    private val view: TextView
) : a_2<CharSequence>() {

    /**
     * The listener is handed to the observer before it is attached to the view.
     */
    override fun R0(observer: r_2<in CharSequence>) {
        val listener = Listener(view, observer)
        observer.e(listener)
        view.addTextChangedListener(listener)
    }

    /**
     * Q0 returns the view's current text.
     */
    override fun Q0(): CharSequence = view.text

    private class Listener(
        private val view: TextView,
        private val observer: r_2<in CharSequence>
    ) : b_2(), TextWatcher {

        override fun b() {
            // Detaches from the view so no further changes are forwarded.
            view.removeTextChangedListener(this)
        }

        override fun beforeTextChanged(
            text: CharSequence,
            i: Int,
            i2: Int,
            i3: Int
        ) {
        }

        override fun onTextChanged(
            text: CharSequence,
            i: Int,
            i2: Int,
            i3: Int
        ) {
            // Only forward while the subscription is still live
            if (!a()) {
                // Fires from onTextChanged, before afterTextChanged; the text is passed on as
                // received, not copied.
                observer.g(text)
            }
        }

        override fun afterTextChanged(editable: Editable) {
        }

    }

}

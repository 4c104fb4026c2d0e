package app.rx

import ag.a_2
import android.widget.TextView

/**
 * Each event carries the view and its editable after a change.
 */
fun TextView.afterTextChangeEvents(): a_2<TextViewAfterTextChangeEvent> =
    AfterTextChangeEventObservable(this)

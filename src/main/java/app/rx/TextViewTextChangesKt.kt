package app.rx

import ag.a_2
import android.widget.TextView

/**
 * Emits the view's text on every change.
 */
fun TextView.textChanges(): a_2<CharSequence> = TextChangesObservable(this)

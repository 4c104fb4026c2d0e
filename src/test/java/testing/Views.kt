package testing

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** The first text view under [view] that shows [text]. */
fun find(view: View, text: String): View? = when {
    view is TextView && view.text?.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
    else -> null
}

/** The texts shown under [view], in layout order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Taps what shows [text] under [view], as a finger would: the nearest view around it that takes clicks. */
fun tap(view: View, text: String) {
    generateSequence(find(view, text)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
}

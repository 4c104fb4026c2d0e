package testing

import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Whether a finger can reach [view]: it is shown, has a width and a height, and part of it lies inside its window. */
fun reachable(view: View): Boolean = view.isShown && view.width > 0 && view.height > 0 && view.getGlobalVisibleRect(Rect())

/** The first text view under [view] that shows [text] where a finger can reach it. */
fun find(view: View, text: String): View? = when {
    !reachable(view) -> null
    view is TextView && view.text?.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
    else -> null
}

/** [view] and every view under it. */
fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** The preference titled [title] in [group] or a group within it. */
fun preference(group: PreferenceGroup, title: String): Preference? = (0 until group.preferenceCount).map { group.getPreference(it) }
    .firstNotNullOfOrNull { if (it.title?.toString() == title) it else (it as? PreferenceGroup)?.let { g -> preference(g, title) } }

/** The texts shown under [view] where a finger can reach them, in layout order. */
fun texts(view: View): List<String> = when {
    !reachable(view) -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Lets the screen draw its next frame, which lays out what changed, as it has before a finger can tap what it shows. */
fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17))

/** [view], once the next frame shows it where a finger reaches it. */
private fun reached(view: View): View {
    frame()
    if (!reachable(view)) throw AssertionError("$view is not shown where a finger reaches it")
    return view
}

/** Taps [view] as a finger would, which it can only where it reaches it. */
fun click(view: View) {
    reached(view).performClick()
}

/** Types [text] into [field] as a user would, which they can only where the field shows. */
fun type(field: TextView, text: String) {
    reached(field)
    field.text = text
}

/** Taps [view] as a finger would: the nearest view around it that takes clicks, or the row of a list (a menu's) it is in. */
private fun tapAround(view: View) {
    val around = generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() || it.parent is AdapterView<*> }
    val list = around.parent as? AdapterView<*>
    if (around.hasOnClickListeners() || list == null) around.performClick() else list.performItemClick(around, list.getPositionForView(around), 0)
}

/** Taps what shows [text] under [view], as a finger would: the nearest view around it that takes clicks. */
fun tap(view: View, text: String) {
    frame()
    tapAround(find(view, text) ?: throw AssertionError("no \"$text\" shown in ${texts(view)}"))
}

/** Taps the view described by [description] (an icon such as a tab of the home's bar) under [view], where a finger can reach it. */
fun tapDescribed(view: View, description: String) {
    val found = ArrayList<View>().also { view.findViewsWithText(it, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
    tapAround(found.firstOrNull(::reachable) ?: throw AssertionError("no \"$description\" shown"))
}

/** Sends [view] a finger's [action] at [x], [y], [after] ms into a gesture that began at [start]. */
private fun send(view: View, start: Long, after: Long, action: Int, x: Float, y: Float) {
    val event = MotionEvent.obtain(start, start + after, action, x, y, 0)
    view.dispatchTouchEvent(event)
    event.recycle()
}

/** Touches [view] as a finger would, down and up at its middle (what a field that opens a list on a tap takes). */
fun touch(view: View) {
    val time = SystemClock.uptimeMillis()
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { send(view, time, 0, it, view.width / 2f, view.height / 2f) }
}

/** Swipes a finger across [view] at its middle, right to left (or, [up], bottom to top), as one turns to a pager's next page. */
fun swipe(view: View, up: Boolean = false) {
    val time = SystemClock.uptimeMillis()
    val steps = listOf(0.9f, 0.7f, 0.5f, 0.3f, 0.1f)
    steps.forEachIndexed { i, step ->
        val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; steps.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
        send(view, time, 20L * i, action, if (up) view.width / 2f else step * view.width, if (up) step * view.height else view.height / 2f)
    }
    settlePage(view)
}

/** Lets the page [pager] turns to settle in animation frames, each of which computes the scroll as the screen draws it. */
fun settlePage(pager: View) = repeat(60) {
    frame()
    pager.computeScroll()
}

/** Drags a finger from the middle of [view] [dy] pixels down, through its window as a screen sends the events, a frame apart. */
fun drag(view: View, dy: Float) {
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val x = at[0] + view.width / 2f
    val y = at[1] + view.height / 2f
    val time = SystemClock.uptimeMillis()
    (0..4).forEach { i ->
        val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 4 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
        send(view.rootView, time, 20L * i, action, x, y + dy * minOf(i, 3) / 3)
        frame()
    }
}

/** The windows that show, oldest first: the activities' and, above them, popups such as drop-down lists. */
fun windows(): List<View> = WindowManagerGlobal.getInstance().let { global -> global.viewRootNames.map { global.getRootView(it) } }

/*
 * Wraps a PopupMenu so each item carries its own click lambda: the add methods store each new
 * item's handler in a map keyed by the MenuItem, and the popup's single listener looks the clicked
 * item up there.
 */
package flipboard.gui

import android.content.Context
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuItemCompat

/**
 * A menu that binds actions to each option. Allows "inline" handling of click events rather than
 * separating them using ids.
 */
@Suppress("DEPRECATION")
class ActionMenu(context: Context, anchor: View) {
    private val popupMenu = PopupMenu(context, anchor)
    private val clickHandlers = mutableMapOf<MenuItem, () -> Unit>()

    init {
        popupMenu.setOnMenuItemClickListener(this::dispatchItemClick)
    }

    /**
     * Returns true only when a handler is found, which tells PopupMenu that the click was handled.
     */
    private fun dispatchItemClick(item: MenuItem): Boolean {
        val handler = clickHandlers[item]
        handler?.invoke()
        return handler != null
    }

    fun addItemById(id: Int, enabled: Boolean = true, clickHandler: () -> Unit) {
        // Menu.add(int) treats the Int as a string resource for the title, so the item shows that
        // resource's text.
        val menuItem = popupMenu.menu.add(id).setEnabled(enabled)
        MenuItemCompat.setContentDescription(menuItem, menuItem.title)
        clickHandlers[menuItem] = clickHandler
    }

    fun addItemByTitle(title: String, clickHandler: () -> Unit) {
        val menuItem = popupMenu.menu.add(title)
        MenuItemCompat.setContentDescription(menuItem, menuItem.title)
        clickHandlers[menuItem] = clickHandler
    }

    fun show() {
        popupMenu.show()
    }

    fun dismiss() {
        popupMenu.dismiss()
    }
}

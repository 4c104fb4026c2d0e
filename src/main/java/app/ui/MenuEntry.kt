package app.ui

/**
 * An entry in the menu
 */
sealed class MenuEntry(val code: Int, val label: String)

/*
 * Sealed root, so every navigation target is one of its declared subclasses, checkable
 * exhaustively.
 */
package actions

sealed class NavigationTarget

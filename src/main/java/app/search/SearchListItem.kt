/*
 * Base of the search list rows; each subclass must pass an integer type code to this constructor.
 */
package app.search

sealed class SearchListItem(val type: Int) {
}

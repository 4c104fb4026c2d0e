/*
 * Holds one display string as a list row built with SearchListItem argument 7.
 */
package app.search

class TitleRow(val title: String) : SearchListItem(7)

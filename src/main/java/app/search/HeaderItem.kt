/*
 * Search list header row holding a title and a flag for showing the header, with type code 5.
 */
package app.search

class HeaderItem(val title: String, val isShowHeader: Boolean) : SearchListItem(5)

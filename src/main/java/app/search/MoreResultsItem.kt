/*
 * Search list row offering more results for a category, with its expansion state and optional
 * extra text, type code 3.
 */
package app.search

class MoreResultsItem(
        val category: String,
        val title: String,
        val moreResult: String,
        val isExpanded: Boolean,
        val extra: String? = null) : SearchListItem(3)

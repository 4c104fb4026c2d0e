/*
 * Search list row for a category header, holding its category and title, with type code 4.
 */
package app.search

class CategoryHeaderItem(
        val category: String,
        val title: String) : SearchListItem(4)

/*
 * Wraps one SearchResultItem as a list row built with SearchListItem argument 0.
 */
package app.search

import flipboard.model.SearchResultItem

class SearchResultRow(val result: SearchResultItem) : SearchListItem(0)

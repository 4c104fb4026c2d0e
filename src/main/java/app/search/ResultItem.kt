/*
 * Wraps one search result as a search list row with type code 2.
 */
package app.search

import flipboard.model.SearchResultItem

class ResultItem(val item: SearchResultItem) : SearchListItem(2)

/*
 * Wraps one search result as a top-result search list row with type code 1.
 */
package app.search

import flipboard.model.SearchResultItem

class TopResultItem(val item: SearchResultItem) : SearchListItem(1)

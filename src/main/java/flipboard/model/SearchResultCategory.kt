package flipboard.model

import base.Subscription

/**
 * A group of search results under one heading; moreResult is the query that loads the rest.
 */
class SearchResultCategory(
    val category: String? = null,
    val categoryTitle: String? = null,
    val moreResult: String? = null,
    val searchResultItems: List<SearchResultItem> = emptyList()
) : Subscription()

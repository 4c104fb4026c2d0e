package flipboard.model

import base.Subscription

/**
 * The answer of a section search: its result categories.
 */
class SearchResultStream(val stream: List<SearchResultCategory>? = null) : Subscription()

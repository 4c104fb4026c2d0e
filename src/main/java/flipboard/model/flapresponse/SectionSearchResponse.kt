package flipboard.model.flapresponse

import flipboard.model.SearchResultCategory

/**
 * A search by type answers with the same result categories a section search streams.
 */
typealias SectionSearchResponse = SearchResultCategory

package flipboard.model

import base.Subscription

/**
 * An entry of a service's list of sections (its feeds, lists, boards).
 */
class SectionListItem(
    val title: String? = null,
    val remoteid: String? = null,
    val feedType: String? = null,
    val service: String? = null
) : Subscription()

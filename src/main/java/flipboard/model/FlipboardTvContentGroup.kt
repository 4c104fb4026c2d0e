/*
 * Holds an optional remote id and subhead, both of which default to null.
 */
package flipboard.model

class FlipboardTvContentGroup(val remoteId: String? = null, val subhead: String? = null)

/*
 * Holds the returned items, and results defaults to an empty list in the constructor.
 */
package flipboard.model

data class UserCommsResponse(val results: List<UserCommsItem> = emptyList())

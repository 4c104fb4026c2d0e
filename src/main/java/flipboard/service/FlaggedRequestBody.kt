/*
 * Sealed base of these request bodies; the flag is a constructor argument only and is not kept as
 * a property.
 */
package flipboard.service

sealed class FlaggedRequestBody(flagged: Boolean)

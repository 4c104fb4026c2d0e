/*
 * Open body holding nullable raw bytes, passing its flag up to FlaggedRequestBody.
 */
package flipboard.service

open class ByteArrayBody(val bytes: ByteArray?, flagged: Boolean) : FlaggedRequestBody(flagged)

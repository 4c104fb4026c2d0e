/*
 * Passes its bytes and flag unchanged to ByteArrayBody, adding no members.
 */
package flipboard.service

class ByteArrayPayload(bytes: ByteArray, flagged: Boolean) : ByteArrayBody(bytes, flagged)

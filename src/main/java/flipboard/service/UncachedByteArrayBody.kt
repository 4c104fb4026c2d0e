/*
 * ByteArrayBody that always passes false as its flag.
 */
package flipboard.service

class UncachedByteArrayBody(bytes: ByteArray?) : ByteArrayBody(bytes, false)

/*
 * IllegalStateException subtype that carries only a message, adding no members.
 */
package flipboard.service

class MessageStateException(message: String) : IllegalStateException(message)

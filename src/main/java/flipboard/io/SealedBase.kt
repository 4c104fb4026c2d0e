/*
 * Declares SealedBase, an empty sealed class with no members.
 */
package flipboard.io

sealed class SealedBase

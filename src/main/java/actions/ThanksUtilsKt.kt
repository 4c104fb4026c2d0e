/*
 * Recognises thanks sections by a remote id starting with either prefix.
 */
package actions

import flipboard.service.Section

fun Section.isThanksSection(): Boolean {
    return isThanksPath(remoteId)
}

fun isThanksPath(remoteId: String): Boolean {
    return remoteId.startsWith("thanks") || remoteId.startsWith("auth/thanks")
}

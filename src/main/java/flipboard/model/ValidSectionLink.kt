/*
 * Immutable section link that requires a remoteId; type defaults to TYPE_UNKNOWN and every other
 * field may be absent.
 */
package flipboard.model

class ValidSectionLink(
    val remoteId: String,
    val type: String = TYPE_UNKNOWN,
    val feedType: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: ValidImage? = null,
    val service: String? = null,
    val isPrivate: Boolean = false,
    val referringText: String? = null,
    val referringTextLoc: IntArray? = null,
    val authorName: String? = null
) {
    companion object {
        /**
         * Exposed to Java callers as a plain static field.
         */
        @JvmField
        val TYPE_UNKNOWN = "unknown"
    }
}

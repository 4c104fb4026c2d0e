package flipboard.model

/**
 * How a board orders its stories; the server takes the lowercase name.
 */
enum class BoardRanking(val display: String) {
    PERSONALIZED("Personalized"),
    CHRONOLOGICAL("Chronological")
}

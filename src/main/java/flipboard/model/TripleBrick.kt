package flipboard.model

/**
 * Three tiles in a row: this one, secondColumn and thirdColumn.
 */
class TripleBrick : Brick() {
    var secondColumn: Brick? = null
    var thirdColumn: Brick? = null
}

package flipboard.model

/**
 * Two tiles side by side: this one and childBrick.
 */
class DualBrick : Brick() {
    var childBrick: Brick? = null
}

package flipboard.model

import base.Subscription

/**
 * The picture tile of an explore section; perRow is how many tiles share a row (1, 2 or 3).
 */
open class Brick(
    var imageURL: String? = null,
    var perRow: Int = 1,
    var width: Int = 0,
    var height: Int = 0
) : Subscription() {
    /** The section the tile opens; set when the tile is packed into a row. */
    @Transient
    var section: ConfigSection? = null

    /** Takes over the tile's picture and layout. */
    fun setBrick(brick: Brick?) {
        if (brick != null) {
            imageURL = brick.imageURL
            perRow = brick.perRow
            width = brick.width
            height = brick.height
            section = brick.section
        }
    }
}

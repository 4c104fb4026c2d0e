package tools

/**
 * The state of the touch the user is making on screen: whether a finger is down, whether it is
 * dragging, and whether it has moved since it went down.
 */
class TouchState {
    var active: Boolean = false
    var dragging: Boolean = false
    var moved: Boolean = false

    fun isActive(): Boolean = active

    fun isDragging(): Boolean = dragging
}

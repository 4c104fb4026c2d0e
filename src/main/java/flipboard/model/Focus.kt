package flipboard.model

/**
 * The point of an image a crop keeps in view, as fractions (0..1) of its width and height.
 */
class Focus(val x: Float, val y: Float)

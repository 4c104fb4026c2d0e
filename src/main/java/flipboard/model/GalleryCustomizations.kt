/*
 * Holds a gallery entry's optional frame as a list of floats, assigned at construction.
 */
package flipboard.model

import base.Subscription

class GalleryCustomizations(frame: MutableList<Float>?) : Subscription() {
    val frame: List<Float?>?

    init {
        this.frame = frame
    }
}

package app.ads

/**
 * Which ad kinds a request may ask for. Defaults: the 300x250, 300x600 and 1x1 sizes, and no
 * promoted collection.
 */
class AdRequestOptions(
    val allows300x250: Boolean = true,
    val allows300x600: Boolean = true,
    val allows1x1: Boolean = true,
    val allowsPromotedCollection: Boolean = false
)

package flipboard.gui.section.item

/**
 * The tile shape of a discovery module's items; the ordinal is the value of the adapterTileType
 * attribute.
 */
enum class AdTileType {
    STANDARD_SQUARE,
    TALL
}

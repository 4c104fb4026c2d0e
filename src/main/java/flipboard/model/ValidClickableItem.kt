package flipboard.model

/**
 * An item that opens a URL when tapped; adMetricValues is set for sponsored items only.
 */
open class ValidClickableItem<out T>(
    type: String,
    core: ItemCore<T>,
    val sourceUrl: String,
    adMetrics: ValidAdMetrics?
) : ValidItem<T>(type, core) {
    val adMetricValues: ValidAdMetrics? = adMetrics
}

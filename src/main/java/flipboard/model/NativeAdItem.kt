package flipboard.model

/**
 * A clickable item that an ad stands behind; clicks are logged to clickValue and
 * clickTrackingUrls before the wrapped item opens.
 */
class NativeAdItem<T>(
    val item: ValidClickableItem<T>,
    val flintAd: Ad,
    val clickValue: String?,
    val clickTrackingUrls: List<String>
) : ValidClickableItem<T>(ValidItem.TYPE_NATIVE_AD, item.core, item.sourceUrl, item.adMetricValues)

/*
 * Keeps one validated item's shared values in private immutable fields and answers CoreInterface
 * by handing each back exactly as given, with no checks or conversion. The @UnsafeVariance marks
 * let the covariant T appear where Kotlin's variance check would otherwise reject it.
 */
package flipboard.model

/**
 * The values shared by every validated item; itemRef is the item it was validated from.
 */
class ItemCore<out T>(
    private val id: String,
    private val pos: Int,
    private val itemRef: T,
    private val similarItem: StatusItem<@UnsafeVariance T>?,
    private val fromAggregator: Boolean,
    private val dataSource: String?,
    private val dateCreatedMs: Long?,
    private val contentQuality: String,
    private val size: ValidItem.Size?,
    private val sourceDomain: String?,
    private val detailsSectionLink: ValidSectionLink?,
    private val paywall: Boolean
) : CoreInterface<@UnsafeVariance T> {
    /**
     * The caption item is the similarItem constructor argument, so the getter's name differs from
     * the field's.
     */
    override fun getCaptionItem(): StatusItem<@UnsafeVariance T>? = similarItem

    override fun getContentQuality(): String = contentQuality

    override fun getDateCreated(): Long? = dateCreatedMs

    override fun getDisplaySize(): ValidItem.Size? = size

    override fun getHasPaywall(): Boolean = paywall

    override fun getId(): String = id

    override fun getLegacyItem(): T = itemRef

    override fun getMoreStoriesSectionLink(): ValidSectionLink? = detailsSectionLink

    override fun getPositionInFeed(): Int = pos

    /**
     * The service is the dataSource argument, which may be null.
     */
    override fun getService(): String? = dataSource

    override fun getSourceDomain(): String? = sourceDomain

    override fun isInGroup(): Boolean = fromAggregator
}

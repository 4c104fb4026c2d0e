/*
 * Turns a raw FeedItem into one of the typed ValidItem models, such as posts, audio, video,
 * albums, section links and groups, and returns null whenever a field the target type needs is
 * missing. toValidItem is the entry point: it calls toValidItemIgnoringAds, which picks a model by
 * the item's type string and builds it on a shared ItemCore from getValidCore. When the item
 * carries a flint ad and the result is clickable, toValidItem wraps it in a NativeAdItem. Nested
 * items, such as activity targets, group children, inline videos and referring status items, go
 * back through these same functions. Unknown or null types become UnknownItem and are reported to
 * CrashLogger.
 */
package flipboard.model

import actions.CrashLogger
import app.common.nullIfBlank
import app.common.nullIfEmptyCollection
import flipboard.service.FlipboardManager

/**
 * Fallback content quality that getValidCore uses when the item has none.
 */
const val CONTENT_QUALITY_DEFAULT = "default"

/**
 * Always builds an author, even when every field is null; a link or image that fails validation
 * becomes null rather than dropping the author.
 */
fun FeedItem.getAuthor()
    = AuthorCore(
        name = authorDisplayName,
        link = authorSectionLink?.toValidSectionLink(),
        image = authorImage?.toValidImage(),
        id = authorUsername
)

/**
 * Null as soon as any level of the customizer chain is missing.
 */
fun FeedItem.getDisplaySize(): CustomizationsRenderHints.Size? =
        customizer?.customizations?.itemRenderHints?.size

/**
 * Returns null only when the title is null or blank; images may be empty and videos may be null.
 * Example: inlineImage A and inline items [image B, video V] give images [A, B] minus any that
 * fail toValidImage, and V is kept only if its converted form is a VideoItem.
 */
fun FeedItem.getPostItemCore(): PostItemCore<FeedItem>? {
    // The inline image comes first, followed by the images of the inline image items
    val imageItems = listOfNotNull(inlineImage) +
            inlineItems
                    ?.filter { it.isImage }
                    ?.mapNotNull { it.image }
                    .orEmpty()

    // The return null inside the argument list leaves the whole function before PostItemCore is
    // built.
    return PostItemCore(
            title = title?.takeIf { it.isNotBlank() } ?: return null,
            excerpt = strippedExcerptText,
            link = sourceAMPURL,
            images = imageItems.mapNotNull { it.toValidImage() },
            videos = inlineItems?.filter { it.isVideo }?.mapNotNull { it.toValidItem() }?.filterIsInstance<VideoItem<FeedItem>>()
    )
}

/**
 * Style hint from the customizer chain, or null if any level is missing.
 */
fun FeedItem.getStyle(): String? = customizer?.customizations?.itemRenderHints?.style

/**
 * Collects the fields every model shares; getValidCore is the base for almost every branch of
 * toValidItemIgnoringAds.
 */
fun FeedItem.getValidCore(
        fromAggregator: Boolean
): ItemCore<FeedItem>? {
    // Null only when id is null. Only the first referredByItems entry is used as similarItem, and
    // only if it is a status. A dateCreated of 0 or less becomes null.
    return ItemCore(
            id = id ?: return null,
            pos = positionInFeed,
            itemRef = this,
            similarItem = referredByItems
                    ?.getOrNull(0)
                    ?.takeIf { it.isStatus }
                    ?.let{ it.toStatusItem(fromAggregator) },
            fromAggregator = fromAggregator,
            dataSource = service,
            dateCreatedMs = dateCreated.takeIf { it > 0 },
            contentQuality = contentQuality?: CONTENT_QUALITY_DEFAULT,
            size = getDisplaySize()?.toValidItemSize(),
            sourceDomain = sourceDomain,
            detailsSectionLink = moreStoriesSectionLink?.toValidSectionLink(),
            paywall = paywall
    )
}

/**
 * Null when the core is null or when the text is null or blank.
 */
fun FeedItem.toStatusItem(fromAggregator: Boolean): StatusItem<FeedItem>? {
    // The core is built before the text check, so an item with blank text still pays for the full
    // getValidCore work.
    return StatusItem(
            getValidCore(fromAggregator) ?: return null,
            sourceUrl = sourceURL,
            text = text?.takeIf { it.isNotBlank() } ?: return null,
            sectionLinks = sectionLinks?.mapNotNull { it.toValidSectionLink() }.orEmpty(),
            authorCore = getAuthor(),
            style = getStyle()
    )
}

fun FeedItem.toValidItem(fromAggregator: Boolean = false): ValidItem<FeedItem>? {
    // The property is copied into a local so that the null check in the when below can smart-cast
    // it.
    val flintAd = flintAd
    val item = toValidItemIgnoringAds(fromAggregator) ?: return null

    return when {
        // Only ValidClickableItem results get the ad wrapper; any other kind is returned unwrapped
        // even when a flint ad is present.
        flintAd != null && item is ValidClickableItem -> NativeAdItem(
                item,
                flintAd,
                clickValue,
                clickTrackingUrls.orEmpty()
        )
        else -> item
    }
}


private fun FeedItem.toValidItemIgnoringAds(fromAggregator: Boolean = false) : ValidItem<FeedItem>? {
        // Each branch uses return null inside its constructor arguments, so any missing required
        // field drops the whole item. Among the branches: album needs at least one valid image,
        // group converts its children with fromAggregator set to true, and activity converts its
        // target through toValidItem.
        return when (type) {
            // An item with no type needs a sourceURL to become an UnknownItem.
            null -> getValidCore(fromAggregator)
                    ?.let {
                        val unknownType = UnknownItem(it, sourceURL ?: return null)
                        // The report runs only after the sourceURL check has passed, so an item
                        // with no sourceURL returns null without being reported.
                        CrashLogger.report(IllegalArgumentException("Trying to convert unknown item type: $type"))
                        unknownType
                    }
            "audio" -> {
                // Picks where the audio comes from: the item itself if its audioURL is non-blank,
                // otherwise the first inline item, and only if that item's audioURL is non-blank.
                // No later inline items are tried.
                val audio = when {
                    audioURL?.isNotBlank() ?: false -> this
                    else -> (inlineItems?.firstOrNull()?.takeIf { it.audioURL?.isNotBlank() ?: false }) ?: return null
                }
                // Title and artist come from the chosen audio source. Album title, description and
                // album art always come from the outer item.
                AudioItem(
                        getValidCore(fromAggregator) ?: return null,
                        author = getAuthor(),
                        audioURL = audio.audioURL ?: return null,
                        title = audio.strippedTitle?.nullIfBlank(),
                        artist = audio.artist?.nullIfBlank(),
                        albumTitle = postedBy?.nullIfBlank(),
                        description = description?.nullIfBlank(),
                        albumArtImage = albumArtImage?.toValidImage()
                )
            }
            "activity" -> ActivityItem(
                    getValidCore(fromAggregator) ?: return null,
                    authorCore = getAuthor(),
                    refersTo = refersTo?.toValidItem() ?: return null
            )
            "video" ->  this.toVideoItem(fromAggregator)
            "status" -> this.toStatusItem(fromAggregator)
            "post" -> (when {
                // A non-empty similarItems list picks RoundupItem, otherwise PostItem. Both need a
                // sourceURL and a post core, which in turn needs a non-blank title.
                !similarItems.isNullOrEmpty() -> RoundupItem(
                        getValidCore(fromAggregator) ?: return null,
                        link = sourceURL ?: return null,
                        authorCore = this.getAuthor(),
                        postItemCore = getPostItemCore() ?: return null
                )
                else -> PostItem(
                        getValidCore(fromAggregator) ?: return null,
                        link = sourceURL ?: return null,
                        authorCore = this.getAuthor(),
                        postItemCore = getPostItemCore() ?: return null
                )
            })
            "album" -> AlbumItem(
                    getValidCore(fromAggregator) ?: return null,
                    this.getAuthor(),
                    title = strippedTitle?.nullIfBlank() ?: return null,
                    description = this.description?.nullIfBlank(),
                    images = this.items
                            ?.filter { it.isImage }
                            ?.mapNotNull { it.image?.toValidImage() }
                            ?.nullIfEmptyCollection() ?: return null,
                    galleryUrl = sourceURL ?: return null
            )
            "feed" -> SectionLinkItem(
                    getValidCore(fromAggregator) ?: return null,
                    url = sourceURL ?: "https://news.example",
                    name = title ?: return null,
                    sectionLink = remoteid
                            ?.let {
                                // For the feed type, the section link comes from looking up or
                                // creating a section on the current user by remoteid. A null
                                // remoteid, or a section that fails validation, drops the item.
                                // When sourceURL is missing, a fixed fallback URL is used instead.
                                FlipboardManager.instance.user.getOrCreateSection(it, feedType, title, service, imageUrl, false)
                            }?.toValidSectionLink()
                            ?: return null,
                    feedType = feedType,
                    image = image?.toValidImage(),
                    authorCore = getAuthor(),
                    isEditorial = isStoryboardSection,
                    followerCount = section?.followers
                            ?: followers
            )
            "section" -> SectionLinkItem(
                    getValidCore(fromAggregator) ?: return null,
                    url = sourceURL ?: "https://news.example",
                    name = title ?: return null,
                    sectionLink = detailSectionLink?.toValidSectionLink() ?: return null,
                    feedType = section?.feedType,
                    image = section?.tileImage?.toValidImage(),
                    authorCore = getAuthor(),
                    isEditorial = isStoryboardSection,
                    followerCount = section?.followers
                            ?: followers
            )
            "image" -> ImageItem(
                    getValidCore(fromAggregator) ?: return null,
                    sourceUrl = sourceURL ?: return null,
                    image = availableImage?.toValidImage() ?: return null,
                    excerpt = title
                            ?: primaryItem.plainText
                            ?: strippedExcerptText
                            ?: urls?.firstOrNull(),
                    authorCore = getAuthor(),
                    adMetrics = adMetricValues?.toValidAdMetrics()
            )
            "group" -> FranchiseItem(
                    getValidCore(fromAggregator) ?: return null,
                    this@toValidItemIgnoringAds.customizer?.customizations?.title ?: title,
                    this@toValidItemIgnoringAds.items?.mapNotNull {it.toValidItem(true)} ?: return null,
                    sectionLink = detailSectionLink?.toValidSectionLink(),
                    numbered = this@toValidItemIgnoringAds.customizer?.customizations?.itemRenderHints?.numbered ?: false,
                    description = this@toValidItemIgnoringAds.customizer?.customizations?.text ?: description,
                    style = getStyle(),
                    groupType = groupType
            )
            "sectionCover" -> SectionCoverItem(
                    getValidCore(fromAggregator) ?: return null,
                    remoteId = section?.remoteid ?: return null,
                    title = title ?: return null,
                    image = section.tileImage?.toValidImage(),
                    imageAttribution = imageAttribution?.nullIfBlank(),
                    description = description,
                    authorCore = getAuthor()
            )
            else ->  getValidCore(fromAggregator)
                    ?.let {
                        // Any type string not matched above is handled the same way as a null
                        // type.
                        val unknownType = UnknownItem(it, sourceURL ?: return null)
                        CrashLogger.report(IllegalArgumentException("Trying to convert unknown item type: $type"))
                        unknownType
                    }
        }
}

private fun CustomizationsRenderHints.Size.toValidItemSize(): ValidItem.Size
    = when(this) {
        CustomizationsRenderHints.Size.Small -> ValidItem.Size.Small
        CustomizationsRenderHints.Size.Medium -> ValidItem.Size.Medium
        CustomizationsRenderHints.Size.Large -> ValidItem.Size.Large
    }

fun FeedItem.toVideoItem(fromAggregator: Boolean): VideoItem<FeedItem>? {
    // A youtube.com domain picks VideoYoutubeItem and every other domain picks VideoUrlItem; both
    // need a title and a sourceURL. For URL videos, the play URL tries h264URL, then videoSiteURL,
    // then sourceURL, and a duration of 0 or less becomes null.
    return when (sourceDomain) {
        "youtube.com" -> VideoYoutubeItem(
                getValidCore(fromAggregator) ?: return null,
                title = title ?: return null,
                description = this.description,
                image = posterImage?.toValidImage(),
                author = when {
                    // When the service is youtube, the author is read from primaryItem rather than
                    // from the item itself.
                    service == "youtube" -> primaryItem.getAuthor()
                    else -> this.getAuthor()
                },
                youtubeUrl = sourceURL ?: return null
        )
        // Videos from any other domain are played from a direct URL
        else -> VideoUrlItem(
                getValidCore(fromAggregator) ?: return null,
                sourceUrl = sourceURL ?: return null,
                title = title ?: return null,
                description = description,
                image = posterImage?.toValidImage(),
                author = this.getAuthor(),
                duration = duration.takeIf { it > 0 },
                videoUrl = h264URL ?: videoSiteURL ?: sourceURL ?: return null
        )
    }
}

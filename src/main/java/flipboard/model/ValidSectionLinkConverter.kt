/*
 * Builds ValidSectionLink values from three sources: feed section links, Section objects and feed
 * items. The FeedSectionLink and FeedItem converters return null when remoteid is missing, through
 * an early return inside the constructor arguments that leaves the inline with block, and they
 * substitute TYPE_UNKNOWN for a null type. The Section converter never returns null and leaves
 * type at its default.
 */
package flipboard.model

import flipboard.service.Section

/**
 * Only this converter copies referringText and its location into the result.
 */
fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? {
    return with(this) {
        ValidSectionLink(
            remoteId = remoteid ?: return null,
            type = type ?: ValidSectionLink.TYPE_UNKNOWN,
            feedType = feedType,
            title = title,
            description = description,
            image = image?.toValidImage(),
            service = service,
            isPrivate = _private,
            referringText = referringText,
            referringTextLoc = referringTextLoc
        )
    }
}

fun Section.toValidSectionLink(): ValidSectionLink {
    return ValidSectionLink(
        remoteId = remoteId,
        feedType = feedType,
        title = displayTitle,
        description = tocSection.description,
        image = tocSection.image?.toValidImage(),
        service = serviceName,
        isPrivate = isPrivateSection
    )
}

fun FeedItem.toValidSectionLink(): ValidSectionLink? {
    return with(this) {
        ValidSectionLink(
            remoteId = remoteid ?: return null,
            type = type ?: ValidSectionLink.TYPE_UNKNOWN,
            feedType = feedType,
            title = title,
            description = description,
            image = image?.toValidImage(),
            service = service,
            isPrivate = _private
        )
    }
}

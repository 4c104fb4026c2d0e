/*
 * Null-safe readers of a parsed VAST model that look only at the first creative's linear part and
 * return null if any link in the chain is missing. A helper picks the widest MP4 media file.
 */
@file:JvmName("VastAdHelper")

package app.ads

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

fun getClickThrough(vast: Vast?): String? {
    return vast?.Ad?.Creatives?.firstOrNull()?.linear?.videoClicks?.ClickThrough
}

fun getClickTracking(vast: Vast?): List<String>? {
    return vast?.Ad?.Creatives?.firstOrNull()?.linear?.videoClicks?.ClickTracking
}

fun getMediaFiles(vast: Vast?): List<MediaFile>? {
    return vast?.Ad?.Creatives?.firstOrNull()?.linear?.mediaFiles
}

fun getTrackingEvents(vast: Vast?): List<Tracking>? {
    return vast?.Ad?.Creatives?.firstOrNull()?.linear?.trackingEvents?.tracking
}

fun selectLargestMp4(mediaFiles: List<MediaFile>?): MediaFile? {
    if (mediaFiles == null) return null
    // The type match is a substring check; an empty list, or one with no MP4 type, yields null.
    val mp4s = mediaFiles.filter { it.type?.contains("mp4") == true }

    val iterator = mp4s.iterator()
    if (!iterator.hasNext()) return null

    var largest = iterator.next()
    var maxWidth = largest.width
    while (iterator.hasNext()) {
        val current = iterator.next()
        // Only a strictly wider file replaces the current pick, so ties keep the earlier one:
        // widths 640, 1280, 1280 yield the first 1280.
        if (maxWidth < current.width) {
            largest = current
            maxWidth = current.width
        }
    }

    return largest
}

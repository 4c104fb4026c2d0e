@file:JvmName("ImageSaveCheck")

package actions

import flipboard.model.FeedItem
import flipboard.service.ConfigManager

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun FeedItem.isImageSaveable(): Boolean {
    val image = availableImage
    val canSaveImage = this.canSaveImage && image != null && image.canSaveImage == true
    val sourceURL = this.sourceURL ?: return false
    // A sourceURL that doesn't parse gives a null host, so the blacklist is skipped and the item
    // and image flags alone decide.
    var itemDomain = sourceURL.toHttpUrlOrNull()?.host
    if (itemDomain != null) {
        itemDomain = itemDomain.toLowerCase().replace("www.".toRegex(), "")
        ConfigManager.getConfig().photoSaveDomainBlacklist.forEach {
            if (itemDomain == it.replace("www.".toRegex(), "")) {
                return false
            }
        }
        return canSaveImage
    }
    return canSaveImage
}

/*
 * Turns an Image into a ValidImage, or null when the small, medium, large and xlarge URLs are all
 * empty. Blank strings become null. Three values come from original_hints, a comma-separated list
 * of tokens: dominant colors after "domcolor-", a focus point after "focus-", and a no-crop flag
 * when "nocrop" appears anywhere.
 */
package flipboard.model

import android.graphics.Color
import app.common.nullIfBlank

/**
 * Reads the colors from the first "domcolor-" token up to the next comma, or to the end of the
 * hints, as '-'-separated hex values. For "domcolor-ff0000-00ff00,nocrop" that yields two colors.
 * Without the token, or with null hints, the array is empty.
 */
private fun Image.getDominantColors(): IntArray {
    val result: IntArray
    val index = original_hints?.indexOf("domcolor-") ?: -1
    if (index > -1) {
        var zIndex = original_hints!!.indexOf(",", index)

        if (zIndex == -1) {
            zIndex = original_hints!!.length
        }

        val colorIndex = index + "domcolor-".length
        result = original_hints!!.substring(colorIndex, zIndex).split("-".toRegex()).dropLastWhile { it.isEmpty() }.map { Color.parseColor("#$it") }.toIntArray()
    }
    else {
        result = IntArray(0)
    }

    return result
}

/**
 * originalURL is not checked, so an image with only an original URL still counts as having no
 * valid URLs.
 */
private fun Image.hasNoValidUrls() = listOf(smallURL, mediumURL, largeURL, xlargeURL).all { it.isEmpty() }

private fun Image.parseFocus(): Focus? {
    return original_hints?.indexOf("focus-")?.takeIf { it >= 0 }?.let { index ->
        try {
            val focusStartIndex = index + "focus-".length
            val focusStopIndex = original_hints?.indexOf('-', focusStartIndex) ?: -1
            val historyStartIndex = focusStopIndex + 1
            val historyStopIndex = original_hints?.indexOf(',', historyStartIndex) ?: -1
            original_hints?.let { hints ->
                val x = hints.substring(focusStartIndex, focusStopIndex).toInt().toFloat()
                // The y value runs up to the next ',' or to the end of the hints
                val y = hints.substring(historyStartIndex, if (historyStopIndex < 0) hints.length else historyStopIndex).toInt().toFloat()
                // Pixel coordinates become fractions of the original size: "focus-120-80" on a 240
                // by 160 image gives Focus(0.5, 0.5).
                Focus(x/original_width, y/original_height)
            }
        }
        catch (e: NumberFormatException) {
            null
        }
    }
}

private fun Image.parseNoCrop() = original_hints?.contains("nocrop") ?: false

fun Image.toValidImage(): ValidImage? {
    return if (hasNoValidUrls()) {
        null
    }
    else {
        ValidImage.create(
                originalURL?.nullIfBlank(),
                smallURL?.nullIfBlank(),
                mediumURL?.nullIfBlank(),
                largeURL?.nullIfBlank(),
                xlargeURL?.nullIfBlank(),
                original_width,
                original_height,
                attribution?.nullIfBlank(),
                canSaveImage,
                getDominantColors(),
                canShowFullBleed(),
                isStill,
                parseFocus(),
                parseNoCrop()
        )
    }
}

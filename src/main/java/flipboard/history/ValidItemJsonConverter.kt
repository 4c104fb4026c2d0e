/*
 * Turns valid feed items into JSON strings and back. Both directions turn a null result into a
 * JsonParseException, so callers get either a value or an exception, never null.
 */
package flipboard.history

import com.google.gson.JsonParseException
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.toValidItem
import serialization.toJsonOrNull

/**
 * Convert valid FeedItems to JSON and vice-versa
 * Throws in case of failed conversions
 */
class ValidItemJsonConverter {
    @Throws(JsonParseException::class)
    fun toJson(validItem: ValidItem<FeedItem>): String {
        // Only legacyItem is written, so a null legacyItem fails the same way as a failed
        // serialization.
        val validItemStr = validItem.legacyItem?.toJsonOrNull()
        return validItemStr ?: throw JsonParseException("Failed to convert valid item to JSON string")
    }

    @Throws(JsonParseException::class)
    fun fromJson(validItemStr: String): ValidItem<FeedItem> {
        val item = JsonUtils.fromJson(validItemStr, FeedItem::class.java)
        // A null parse result and a conversion that yields null both end in the exception below.
        val validItem = item?.toValidItem(false)
        return validItem ?: throw JsonParseException("Failed to parse valid item from database")
    }
}

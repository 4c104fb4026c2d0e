package extensions

import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** This text as one part of a multipart upload. */
fun String.toPartBody(): RequestBody = toRequestBody("text/plain".toMediaType())

/** The item as JSON. */
fun FeedItem.toItemJson(): String = JsonUtils.toJson(this)

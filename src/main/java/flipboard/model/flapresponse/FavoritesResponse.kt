/*
 * Favorites reply built on FlapObjectResult; the JSON key "optout" maps to optOut, results may be
 * null, and version defaults to zero.
 */
package flipboard.model.flapresponse

import com.google.gson.annotations.SerializedName as JsonName

import flipboard.model.FeedSection
import flipboard.model.FlapObjectResult

class FavoritesResponse constructor(results: List<FeedSection>?, @field:JsonName("optout") val optOut: OptOutsResults?, val version: Int = 0) : FlapObjectResult<Any>() {

    val results: List<FeedSection>? = results
}

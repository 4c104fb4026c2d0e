/*
 * Data class whose feedSections property is read from the JSON key "results".
 */
package flipboard.model.flapresponse

import com.google.gson.annotations.SerializedName as JsonName

import flipboard.model.FeedSection

data class OptOutsResults constructor(@field:JsonName("results") val feedSections: List<FeedSection>?)

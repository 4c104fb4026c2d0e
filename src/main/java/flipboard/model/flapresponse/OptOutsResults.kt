package flipboard.model.flapresponse

import json.JsonName

import flipboard.model.FeedSection

/**
 * JsonName maps the JSON key "results" to feedSections.
 */
data class OptOutsResults constructor(@field:JsonName("results") val feedSections: List<FeedSection>?)

/*
 * Groups recommended, editorial and board TopicInfo lists; isValid accepts the response when any
 * one of them has entries.
 */
package flipboard.model.flapresponse

import app.common.isNotEmptyCollection

import flipboard.model.TopicInfo

import base.Subscription

class RecommendedBoards(
    val recommendedResults: List<TopicInfo>?,
    val editorialResults: List<TopicInfo>?,
    val boards: List<TopicInfo>?
) : Subscription() {

    /**
     * Stops at the first list that reports being non-empty.
     */
    fun isValid(): Boolean {
        return recommendedResults.isNotEmptyCollection() || editorialResults.isNotEmptyCollection() || boards.isNotEmptyCollection()
    }
}

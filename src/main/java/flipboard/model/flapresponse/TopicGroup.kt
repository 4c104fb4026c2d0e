/*
 * Titled group of TopicInfo subsections, empty by default.
 */
package flipboard.model.flapresponse

import flipboard.model.TopicInfo

import base.Subscription

class TopicGroup internal constructor(val title: String?, val subsections: List<TopicInfo> = emptyList()) : Subscription()

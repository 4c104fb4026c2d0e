/*
 * Response carrying a non-null list of TopicGroup entries.
 */
package flipboard.model.flapresponse

import base.Subscription

class CustomizeBoardResponse constructor(val groups: List<TopicGroup>) : Subscription()

/*
 * Holds nearby TopicInfo results plus a flag telling whether they are default locations.
 */
package flipboard.model.flapresponse

import flipboard.model.TopicInfo

import base.Subscription

class NearbyLocationResponse(results: List<TopicInfo>, defaultLocations: Boolean) : Subscription() {
    val results: List<TopicInfo> = results

    val defaultLocations: Boolean = defaultLocations
}

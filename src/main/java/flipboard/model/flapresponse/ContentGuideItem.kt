/*
 * Describes one content guide entry: type, service, remote id, title, description, images,
 * follower count and feed type. Only followers is non-nullable.
 */
package flipboard.model.flapresponse

import flipboard.model.Image

import base.Subscription

class ContentGuideItem internal constructor(
    val type: String?,
    val service: String?,
    val title: String?,
    val remoteid: String?,
    val image: Image?,
    val authorImage: Image?,
    val description: String?,
    val followers: Int,
    val feedType: String?
) : Subscription()

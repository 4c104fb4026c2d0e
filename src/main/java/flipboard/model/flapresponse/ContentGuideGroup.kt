/*
 * Titled group of content guide items; sections defaults to an empty list.
 */
package flipboard.model.flapresponse

import base.Subscription

class ContentGuideGroup internal constructor(val title: String?, val sections: List<ContentGuideItem> = mutableListOf(), val groupid: String?) : Subscription()

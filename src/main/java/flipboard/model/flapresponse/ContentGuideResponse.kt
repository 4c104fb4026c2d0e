/*
 * Top-level content guide reply holding its list of ContentGuideGroup entries.
 */
package flipboard.model.flapresponse

import base.Subscription

class ContentGuideResponse internal constructor(val groups: List<ContentGuideGroup>) : Subscription()

/*
 * Holds an optional group name with its topics, empty by default.
 */
package ads

import flipboard.model.TopicInfo
import java.util.ArrayList

class TopicGroup2(val name: String?, val topics: List<TopicInfo> = ArrayList())

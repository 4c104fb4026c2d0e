/*
 * Top-level followTopic value from FlipLog.createWithDefaults, named "follow_discovery_topic".
 */
package app.follow

import flipboard.util.FlipLog

val followTopic = FlipLog.createWithDefaults("follow_discovery_topic")

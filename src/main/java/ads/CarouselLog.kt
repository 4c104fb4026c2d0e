/*
 * Shared verbose logger for the home carousel pager's page bookkeeping.
 */
package ads

import flipboard.util.FlipLog

val carouselLog: FlipLog = FlipLog.create("home carousel pager")

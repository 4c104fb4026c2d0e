package flipboard.gui.section

import flipboard.util.FlipLog

/**
 * Logger for paging-related events and data.
 */
val logger = FlipLog.createWithDefaults("paginator")

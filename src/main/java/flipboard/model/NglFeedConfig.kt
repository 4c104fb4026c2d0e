package flipboard.model

import base.Subscription

/**
 * How the newer feed layout presents a section's header.
 */
class NglFeedConfig(val hideHeaderBrackets: Boolean = false) : Subscription()

package flipboard.model

import base.Subscription

/**
 * A size an ad-server banner may take, in dp.
 */
class DfpAdSize(val width: Int, val height: Int) : Subscription()

package flipboard.model

import base.Subscription

/**
 * The report request's body: the report under "ad".
 */
class AdReportingBodyFlapWrapper(val ad: AdReportingBody) : Subscription()

package flipboard.io

/**
 * Network connectivity event: no network can be used.
 */
class NetworkUnavailable : SealedBase()

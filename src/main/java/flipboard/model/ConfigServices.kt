package flipboard.model

import base.Subscription

/**
 * The services.json document.
 */
class ConfigServices(val services: List<ConfigService> = emptyList()) : Subscription()

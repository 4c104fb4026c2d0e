package flipboard.service

import flipboard.json.JsonUtils
import flipboard.model.ConfigService
import flipboard.model.ConfigServices

/**
 * Singleton that holds the configured services loaded from services.json.
 */
object ConfigServiceRegistry {
    /**
     * Null until the first document parses; the public getter then falls back to an empty map.
     */
    private var mutableServicesByDomain: MutableMap<String, ConfigService>? = null

    private var mutableServicesById: MutableMap<String, ConfigService>? = null

    /**
     * Loads the services from services.json and reloads them whenever the
     * document is updated.
     */
    init {
        // Parsed once right away so lookups work before any update arrives.
        val document = FlipboardManager.instance.getRemoteCache("services.json")
        parseServices(document)
        document.observeUpdates().doOnNext { reloadServices(it) }.subscribe()
    }

    private fun reloadServices(document: ServicesDocument) {
        parseServices(document)
    }

    /**
     * Get the list of services keyed by content domains.
     *
     * @return map for getting ConfigService object by content domain URL.
     */
    @JvmStatic
    val servicesByDomain: Map<String, ConfigService>
        get() = mutableServicesByDomain ?: mapOf()

    /**
     * Get the list of services keyed by the id.
     *
     * @return map for getting ConfigService object by id.
     */
    @JvmStatic
    val servicesById: Map<String, ConfigService>
        get() = mutableServicesById ?: mapOf()

    /**
     * Parses the services of the document and keeps them in memory,
     * skipping the googleplus and facebook services.
     */
    private fun parseServices(document: ServicesDocument) {
        // An unreadable or unparsable document returns early, keeping the previous maps unchanged.
        val data = document.readBytes() ?: return
        val services = JsonUtils.fromBytes(data, ConfigServices::class.java) ?: return
        val newServicesByDomain = mutableMapOf<String, ConfigService>()
        val newServicesById = mutableMapOf<String, ConfigService>()
        for (service in services.services) {
            // Services with these two ids are never stored in either map.
            if ("googleplus" != service.id && "facebook" != service.id) {
                service.fromServer = true
                newServicesById[service.id] = service
                val domains = service.contentDomainURLs
                if (domains != null) {
                    // When two services share a domain, the one listed later wins.
                    for (domain in domains) newServicesByDomain[domain] = service
                }
            }
        }
        // Both maps are built fully and then swapped in, so readers never see a half-filled map.
        mutableServicesById = newServicesById
        mutableServicesByDomain = newServicesByDomain
    }
}

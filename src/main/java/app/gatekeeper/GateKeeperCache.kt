package app.gatekeeper

import java.util.concurrent.ConcurrentHashMap

/**
 * Store all gatekeepers in an in memory cache organized by app ID
 */
internal class GateKeeperCache {

    private val gateKeepersByApp = ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>>()

    /**
     * Fetch a list of all GateKeepers for the given app ID.
     *
     * @return A list of all GateKeepers, or null if none were set for the app ID.
     */
    fun getGateKeepers(appId: String): List<GateKeeper>? {
        // Order follows map iteration, not the order passed to setGateKeepers.
        return gateKeepersByApp[appId]?.map { it.value }
    }

    /**
     * Set the complete list of GateKeepers for the given app ID.
     */
    fun setGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        // A new map replaces the old one whole, so readers never see a partly filled set. When
        // names repeat, the later entry wins.
        val map = ConcurrentHashMap<String, GateKeeper>()
        gateKeeperList.forEach {
            map[it.name] = it
        }

        gateKeepersByApp[appId] = map
    }
}

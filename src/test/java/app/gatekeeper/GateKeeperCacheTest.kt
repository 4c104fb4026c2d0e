/*
 * Checks what GateKeeperCache keeps per name: a duplicate name in one list keeps its last value, a
 * new set replaces the earlier list, and a name never set reads null.
 */
package app.gatekeeper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GateKeeperCacheTest {
    @Test
    fun laterNamesWinAndEachSetReplacesTheWholeList() {
        val cache = GateKeeperCache()
        assertNull(cache.getGateKeepers("app"))

        // "a" appears twice, and its later false entry is the one kept.
        cache.setGateKeepers("app", listOf(GateKeeper("a", true), GateKeeper("b", true), GateKeeper("a", false)))
        val first = cache.getGateKeepers("app")!!.associate { it.name to it.value }
        assertEquals(mapOf("a" to false, "b" to true), first)

        cache.setGateKeepers("app", listOf(GateKeeper("c", true)))
        assertEquals(listOf("c"), cache.getGateKeepers("app")!!.map { it.name })
        assertNull(cache.getGateKeepers("other"))
    }
}

/*
 * Pairs the user's favourite sections with those they opted out of.
 */
package flipboard.io

import flipboard.service.Section

data class FavoritesAndOptOuts(
        val userFavorites: List<Section>,
        val userOptOuts: List<Section>)

package flipboard.model.flapresponse

/**
 * The answer to adding favorites: the favorites as they now stand, and whether the limit was
 * reached when the add was refused.
 */
class AddFavoritesResponse(val favorites: FavoritesResponse? = null, val maxReached: Boolean = false) : FlipboardBaseResponse()

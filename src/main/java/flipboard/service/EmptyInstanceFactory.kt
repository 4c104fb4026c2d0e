/*
 * A no-argument function that builds a new ActivityFetcher on each call.
 */
package flipboard.service

object EmptyInstanceFactory : () -> ActivityFetcher {

    override fun invoke(): ActivityFetcher {
        return ActivityFetcher()
    }
}

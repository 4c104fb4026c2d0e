package flipboard.model

/**
 * What the app was doing lately, kept to go with a crash report: the last screen, section and
 * item, a trail of breadcrumbs and the last network requests.
 */
class CrashInfo {
    var lastEnteredScreen: String? = null
    var lastSectionId: String? = null
    var lastItemId: String? = null
    var lastItemSourceUrl: String? = null
    val breadcrumbs: MutableList<String> = BoundedList(MAX_BREADCRUMBS)
    val networkUrls: MutableList<String> = BoundedList(MAX_NETWORK_URLS)

    @Synchronized
    fun trackNetworkUrl(url: String) {
        networkUrls.add(url)
    }

    /** Keeps only the newest entries. */
    private class BoundedList(private val max: Int) : java.util.ArrayList<String>() {
        @Synchronized
        override fun add(element: String): Boolean {
            super.add(element)
            while (size > max) {
                removeAt(0)
            }
            return true
        }
    }

    companion object {
        const val MAX_BREADCRUMBS = 50
        const val MAX_NETWORK_URLS = 20
    }
}

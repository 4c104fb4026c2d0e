/*
 * Caches the list of local sections for a location picker and stores the chosen one. getSections
 * serves the cached list or fetches it, and the fetch's mapping fills the cache and selectedIndex.
 * findLocalIndex and saveLocalLocation rely on that cache, linking a list position to a remote ID
 * kept in global preferences.
 */
package actions

import app.common.subscribeOnIo
import flipboard.model.MyListResult
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import io.reactivex.rxjava3.core.Observable

object TvLocalLocations {

    private var localSections: List<ValidSectionLink>? = null

    var selectedIndex = -1

    /**
     * JvmName keeps this getter from clashing with getSections() on the JVM.
     */
    @get:JvmName("sectionsValue")
    val sections get() = getSections()

    fun getSections(): Observable<List<ValidSectionLink>> {
        val localSections = localSections
        return if (localSections != null) {
            Observable.just(localSections)
        } else {
            // The cache is filled inside map, so nothing is cached until the result arrives.
            subscribeOnIo(FlipboardManager.instance.flapClient.api.getMyThanksLists("local")).map { myListResult: MyListResult -> toValidSections(myListResult) }
        }
    }

    private fun toValidSections(myListResult: MyListResult): List<ValidSectionLink> {
        val list = myListResult.items.mapIndexed { index, feedSection ->
            val remoteId = feedSection.remoteid
            val title = feedSection.title
            val service = feedSection.service
            val validSection = ValidSectionLink(remoteId = remoteId, title = title, service = service)
            // The last item with rank 1 wins, and if no item has it, selectedIndex keeps its
            // earlier value.
            if (feedSection.proximityRank == 1) {
                selectedIndex = index
            }
            return@mapIndexed validSection
        }
        this.localSections = list
        return list
    }

    fun findLocalIndex(): Int {
        val sharedPreferences = GlobalPrefs.getGlobalSharedPrefs()

        val localLocation = sharedPreferences.getString("flipboard_tv_local_location", null)
        return if (localLocation != null) {
            // Returns -1 when nothing was saved, when the list is not loaded, or when the saved ID
            // is not in it.
            val index = localSections?.indexOfFirst { it.remoteId == localLocation }
            index ?: -1
        } else {
            -1
        }
    }

    fun saveLocalLocation(index: Int) {
        val localSections = localSections
        if (localSections != null) {
            // index must lie within the cached list or the lookup throws. Nothing is saved while
            // the list is not loaded.
            val localLocation = localSections[index]
            if (localLocation != null) {
                val sharedPreferences = GlobalPrefs.getGlobalSharedPrefs()
                sharedPreferences.edit().putString("flipboard_tv_local_location", localLocation.remoteId).apply()
            }
        }
    }

}

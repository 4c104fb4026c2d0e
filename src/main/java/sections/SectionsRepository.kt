package sections

import flipboard.service.Section
import flipboard.service.User2
import io.reactivex.rxjava3.core.Observable

/** The signed-in user's sections, sent again each time the user changes. */
class SectionsRepository private constructor() {
    val sections: Observable<List<Section>>
        get() = User2.changes.events().map { it.user.sections.toList() }

    companion object {
        val instance = SectionsRepository()
    }
}

/*
 * A ValidItem tagged "follow_discovery" that carries an optional list of SectionLinkItem entries.
 */
package flipboard.model

class FollowDiscoveryItem<T>(core: ItemCore<T>, items: MutableList<SectionLinkItem<T>>?) : ValidItem<T>("follow_discovery", core) {
    val items: List<SectionLinkItem<T>>?

    init {
        this.items = items
    }
}

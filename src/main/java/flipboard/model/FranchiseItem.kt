/*
 * Models a ValidItem tagged "group": a titled list of ValidItem entries with an optional section
 * link, numbering, description, style and group type. The init block stores each argument and
 * derives showAsSingleItem from groupType through the companion's lookup set. The class is open,
 * so it can be subclassed.
 */
package flipboard.model

open class FranchiseItem<T>(
    core: ItemCore<T>,
    title: String?,
    items: List<ValidItem<T>>,
    sectionLink: ValidSectionLink?,
    numbered: Boolean,
    description: String?,
    style: String?,
    groupType: String?) : ValidItem<T>("group", core) {
    val description: String?
    val groupType: String?
    val items: List<ValidItem<T>>
    val numbered: Boolean
    val sectionLink: ValidSectionLink?
    val showAsSingleItem: Boolean
    val style: String?
    val title: String?

    init {
        this.title = title
        this.items = items
        this.sectionLink = sectionLink
        this.numbered = numbered
        this.description = description
        this.style = style
        this.groupType = groupType
        this.showAsSingleItem = Companion.showAsSingleItem(groupType)
    }

    companion object {
        const val GROUP_TYPE_RECOMMENDED_MAGAZINES: String = "recommendedMagazines"
        const val GROUP_TYPE_RECOMMENDED_TOPICS: String = "recommendedTopics"
        private val singleItemGroupTypes: Set<String> = setOf(GROUP_TYPE_RECOMMENDED_TOPICS, GROUP_TYPE_RECOMMENDED_MAGAZINES)
        /**
         * Checks whether the type is in the set: "recommendedTopics" and "recommendedMagazines"
         * give true, while any other string, or null, gives false.
         */
        fun showAsSingleItem(type: String?): Boolean {
            return singleItemGroupTypes.contains(type)
        }
    }
}

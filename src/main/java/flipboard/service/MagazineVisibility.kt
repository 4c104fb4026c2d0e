package flipboard.service

import ca.c_2

/**
 * Magazine visibility settings.
 */
enum class MagazineVisibility constructor(val key: String) {
    /**
     * Serialized name matches the key, which toString also returns.
     */
    @c_2("public")
    publicMagazine("public"),

    @c_2("private")
    privateMagazine("private");

    override fun toString() = key
}

/*
 * Two magazine visibility values; their Gson serialized names and toString output both equal their
 * key strings.
 */
package flipboard.service

import com.google.gson.annotations.SerializedName

/**
 * Magazine visibility settings.
 */
enum class MagazineVisibility constructor(val key: String) {
    @SerializedName("public")
    publicMagazine("public"),

    @SerializedName("private")
    privateMagazine("private");

    override fun toString() = key
}

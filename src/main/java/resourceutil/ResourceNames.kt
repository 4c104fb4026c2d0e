/*
 * Formats a resource id as "@type/entry" for package 0x7f and as "@package:type/entry" otherwise.
 * It falls back to "#" plus the hex id when no Resources object is given or, in
 * getResourceNameOrId, when a lookup throws NotFoundException.
 */
package resourceutil

import android.content.res.Resources

object ResourceNames {
    private fun toIdString(id: Int): String {
        // For example, 0x7f010001 becomes "#7f010001".
        return "#" + Integer.toHexString(id)
    }

    @JvmStatic
    @Throws(Resources.NotFoundException::class)
    fun getResourceName(res: Resources?, id: Int): String {
        if (res == null) return toIdString(id)
        var packageName = ""
        var typePrefix = ""
        // The app's own resources (package id 0x7f) are written without a package name
        if (id.packageId != 0x7f) {
            packageName = res.getResourcePackageName(id)
            typePrefix = ":"
        }
        val typeName = res.getResourceTypeName(id)
        val entryName = res.getResourceEntryName(id)
        // The capacity counts '@', the package name, the separator, the type, '/' and the entry,
        // so the builder is sized exactly.
        return StringBuilder(
            1 + packageName.length + typePrefix.length
                + typeName.length + 1
                + entryName.length
        ).append('@')
            .append(packageName)
            .append(typePrefix).append(typeName).append('/')
            .append(entryName).toString()
    }

    @JvmStatic
    fun getResourceNameOrId(res: Resources?, id: Int): String {
        return try {
            getResourceName(res, id)
        } catch (e: Resources.NotFoundException) {
            toIdString(id)
        }
    }

    /**
     * The top byte of the id; for example, 0x01020003 gives 0x01, so its name includes the
     * package.
     */
    private val Int.packageId: Int get() = this ushr 24 and 0xff

}

/*
 * Checks how resource ids are turned into names. An app resource is written as @type/name without
 * a package, and a platform one with the android: prefix. An id that resolves to nothing, or any
 * id when no Resources is given, becomes # followed by lowercase hex without leading zeros.
 */
package resourceutil

import app.resources.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourceNamesTest {
    private val res = RuntimeEnvironment.getApplication().resources

    @Test
    fun appResourcesAreNamedWithoutPackageAndOthersWithIt() {
        assertEquals("@string/app_name", ResourceNames.getResourceName(res, R.string.app_name))
        assertEquals("@android:string/ok", ResourceNames.getResourceName(res, android.R.string.ok))
    }

    @Test
    fun unknownIdsAndMissingResourcesFallBackToHex() {
        assertEquals("#7f7fffff", ResourceNames.getResourceNameOrId(res, 0x7f7fffff))
        assertEquals("#1020003", ResourceNames.getResourceNameOrId(null, 0x01020003))
    }
}

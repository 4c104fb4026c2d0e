/*
 * Compares the md5, sha1 and sha256 string extensions with fixed lower-case hex digests of known
 * inputs, one of them a non-ASCII character.
 */
package actions

import org.junit.Assert.assertEquals
import org.junit.Test

class ExtensionsKtTest {
    @Test
    fun digestsAreLowercaseHexOfTheUtf8Bytes() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", "abc".md5())
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", "abc".sha1())
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", "abc".sha256())
        // non-ASCII input is hashed as UTF-8
        assertEquals("66ddcd97cfdeabb2f6fb8a999b4bc76f", "\u00e9".md5())
    }
}

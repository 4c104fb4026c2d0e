/*
 * Checks the reader extensions: copyTo with a three-char buffer copies all eleven chars in four
 * chunks and returns the count; readText returns the whole text.
 */
package app.io

import java.io.StringReader
import java.io.StringWriter
import org.junit.Assert.assertEquals
import org.junit.Test

class ReaderTest {
    @Test
    fun copiesEveryChunkAndCountsTheChars() {
        val out = StringWriter()
        assertEquals(11L, StringReader("hello world").copyTo(out, bufferSize = 3))
        assertEquals("hello world", out.toString())
        assertEquals("abc", StringReader("abc").readText())
    }
}

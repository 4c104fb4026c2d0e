/*
 * Writes a form body through GzipRequestBody and inflates the output with a zlib Inflater to check
 * that the text comes back unchanged. The wrapper must keep the form's content type and report a
 * content length of -1.
 */
package flipboard.service

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.zip.Inflater

class GzipRequestBodyTest {
    @Test
    fun bodyIsDeflatedWithItsTypeAndUnknownLength() {
        val text = "data=" + "state ".repeat(200)
        val form = text.toRequestBody("application/x-www-form-urlencoded".toMediaType())
        val body = GzipRequestBody(form)
        val sink = Buffer()
        body.writeTo(sink)
        val deflated = sink.readByteArray()

        val inflater = Inflater().apply { setInput(deflated) }
        // A buffer twice the text's length leaves room to inflate the whole body in one call.
        val out = ByteArray(text.length * 2)
        val n = inflater.inflate(out)
        assertEquals(text, String(out, 0, n))
        assertEquals(-1L, body.contentLength())
        assertEquals(form.contentType(), body.contentType())
    }
}

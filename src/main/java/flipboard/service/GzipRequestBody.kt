package flipboard.service

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.DeflaterSink
import okio.buffer
import java.util.zip.Deflater

/**
 * Wraps a RequestBody and deflates its content while it is written; the
 * compressed length is not known up front.
 */
class GzipRequestBody(private val requestBody: RequestBody)
    : RequestBody() {

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    /**
     * -1 means the length is unknown, because the compressed size is only known after writing.
     */
    override fun contentLength(): Long {
        return -1
    }

    /**
     * Closing the DeflaterSink through use flushes the last deflated bytes into the sink.
     */
    override fun writeTo(sink: BufferedSink) =
        DeflaterSink(sink, Deflater()).buffer().use {
            requestBody.writeTo(it)
        }
}

package app.common

import java.io.File
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLEncoder

/** UTF-8 URL encoding and decoding, and a file's MIME type from its name. */
object UrlDecoder {

    @JvmStatic
    fun decode(value: String?): String = if (value == null) "" else URLDecoder.decode(value, "UTF-8")

    @JvmStatic
    fun encode(value: String?): String = if (value == null) "" else URLEncoder.encode(value, "UTF-8")

    @JvmStatic
    fun getMimeType(file: File): String? = URLConnection.guessContentTypeFromName(file.name)
}

package http2

import java.io.IOException
import okhttp3.internal.http2.ErrorCode

/**
 * Thrown when an [ErrorCode] interrupts a stream.
 */
public class StreamResetException(
        @JvmField public val errorCode: ErrorCode
) : IOException("stream was reset: $errorCode")

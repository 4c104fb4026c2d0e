/*
 * Runtime exception carrying a location or local-topic failure category, each with a fixed error
 * string, wrapping its cause.
 */
package flipboard.util

class ServiceException(val errorType: ErrorType, val wrappedCause: Throwable?) : RuntimeException(wrappedCause) {
    enum class ErrorType(val errorString: String) {
        LOCATION_RETRIEVAL_TIMEOUT("client_gps_timeout"),
        LOCATION_RETRIEVAL_ERROR("client_gps_error"),
        LOCAL_TOPIC_ERROR("server_error"),
        LOCAL_TOPIC_TIMEOUT("server_timeout")
    }
}

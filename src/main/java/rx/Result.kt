package rx

/**
 * A value that may be absent, so that a stream, which cannot carry null, can still say "none".
 */
class Result<T>(val value: T?) {
    fun get(): T? = value
}

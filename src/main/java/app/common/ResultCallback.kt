package app.common

/**
 * Hears the results a sender gives out: the sender, what kind of message, and its value.
 */
fun interface ResultCallback<S, M, A> {
    fun onResult(sender: S, message: M, arg: A?)
}

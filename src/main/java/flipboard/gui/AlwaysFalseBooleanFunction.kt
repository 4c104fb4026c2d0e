package flipboard.gui

/**
 * A String predicate that returns false for every input, including an empty string.
 */
internal object AlwaysFalseBooleanFunction: Function1<String, Boolean> {
    override fun invoke(p1: String): Boolean = false
}

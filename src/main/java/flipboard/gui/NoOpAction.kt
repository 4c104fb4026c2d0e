package flipboard.gui

/**
 * Callback that does nothing, used as the default value of function-typed properties.
 */
internal object NoOpAction : () -> Unit {
    /**
     * Shared stateless instance, so the default adds no allocation per owner.
     */
    override fun invoke() {
        // no-op
    }
}

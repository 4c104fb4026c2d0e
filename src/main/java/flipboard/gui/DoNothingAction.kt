package flipboard.gui

/**
 * No-op function object, usable wherever a () -> Unit callback is required but nothing should
 * happen.
 */
private object DoNothingAction : () -> Unit {
  override fun invoke() {
    // Nothing to do
  }
}

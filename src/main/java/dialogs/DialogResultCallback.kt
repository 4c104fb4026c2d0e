package dialogs

/** The callback a dialog reports its result to. */
typealias DialogResultCallback = DialogCallback

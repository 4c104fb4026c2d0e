package flipboard.widget

/** The small home-screen widget. */
class FlipboardWidgetSmall : FlipboardWidget()

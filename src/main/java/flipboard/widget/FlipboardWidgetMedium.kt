package flipboard.widget

/** The medium-sized home-screen widget. */
class FlipboardWidgetMedium : FlipboardWidget()

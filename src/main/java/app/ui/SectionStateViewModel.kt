package app.ui

import androidx.lifecycle.ViewModel

/**
 * The base of the view models that keep a screen's section state (selections, trackers, flags)
 * across configuration changes; each screen's model adds the state it keeps.
 */
open class SectionStateViewModel : ViewModel()

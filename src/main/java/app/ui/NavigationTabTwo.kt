package app.ui

import java.io.Serializable

/**
 * The second tab of the home navigation, as the tab to show once a sign-in started from a screen
 * is done; [sectionId] is the section to open in it, if any.
 */
class NavigationTabTwo(val sectionId: String?) : Serializable

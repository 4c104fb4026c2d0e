package tools

import actions.FirstLaunchSetup

/**
 * The in-process state of the first-launch flow. Whenever the first-launch flag is written
 * (marked or done), the flow starts over from a clean state.
 */
object FirstLaunchState {
    @JvmStatic
    fun reset() {
        FirstLaunchSetup.launchHandled = false
    }
}

package experiments

/**
 * Records the group a client-side experiment put this user in, so the usage events and ad
 * requests that list the running experiments report it.
 */
object ExperimentLogger {

    @JvmStatic
    fun log(experimentId: String, groupId: String) {
        Experiments.put(experimentId, groupId)
    }
}

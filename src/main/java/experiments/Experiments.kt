package experiments

/**
 * The experiments the server has put this user in, as the sign-in answer lists them (experiment
 * id to group); ad targeting and usage events report them as "id:group" entries.
 */
object Experiments {
    @Volatile
    private var active: Map<String, Any?> = emptyMap()

    /** Replaces the stored experiments; null (an answer without them) clears them. */
    @JvmStatic
    fun update(experiments: Map<String, Any?>?) {
        active = experiments.orEmpty().toMap()
    }

    /** Adds one experiment the app put this user in itself (by bucketing), beside the server's. */
    @JvmStatic
    fun put(id: String, group: Any?) {
        active = active + (id to group)
    }

    @JvmStatic
    fun getActive(): List<String> = active.map { (id, group) -> "$id:$group" }

    @JvmStatic
    fun getRunningExperiments(): List<String> = getActive()

    @JvmStatic
    fun activeExperiments(): List<String> = getActive()

    /** Whether the server put this user in the new-content group of the "v3" experiment. */
    val isV3ExperimentNewContent: Boolean
        get() = active["v3"]?.toString() == "new_content"
}

package adtargeting

/**
 * The audience targeting value sent with section ad requests. No targeting provider is part of
 * this build, so none is sent.
 */
object AdTargeting {
    fun getTargetingValue(): String? = null
}

package experiments

import java.security.MessageDigest

/**
 * Places a device in experiments run on the client: the experiment id and the device's udid hash
 * to one of a number of equal buckets, so a device always lands in the same bucket of an experiment.
 */
object Bucketing {

    /** Whether the udid's bucket (1..bucketCount) of the experiment lies in lowerBound..upperBound; no udid is in no bucket. */
    @JvmStatic
    fun isInBucket(experimentId: Int, udid: String?, bucketCount: Int, lowerBound: Int, upperBound: Int): Boolean {
        if (udid == null || bucketCount <= 0) {
            return false
        }
        val digest = MessageDigest.getInstance("MD5").digest("$experimentId:$udid".toByteArray())
        val value = digest.take(4).fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xff) }
        val bucket = (value % bucketCount).toInt() + 1
        return bucket in lowerBound..upperBound
    }
}

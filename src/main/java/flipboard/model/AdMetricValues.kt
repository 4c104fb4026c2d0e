package flipboard.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The URLs an ad reports its events to (viewed, played for a while, expanded, liked, ...);
 * playback_0 to playback_100 are the quartiles of a video.
 */
class AdMetricValues() : Parcelable {
    var viewed: String? = null
    var display: String? = null
    var flip: String? = null
    var like: String? = null
    var comment: String? = null
    var follow: String? = null
    var unfollow: String? = null
    var tap_to_expand: String? = null
    var collapse: String? = null
    var rewind: String? = null
    var pause: String? = null
    var resume: String? = null
    var loops: String? = null
    var playback_duration: String? = null
    var playback_0: String? = null
    var playback_25: String? = null
    var playback_50: String? = null
    var playback_75: String? = null
    var playback_100: String? = null

    private fun all() = arrayOf(
        viewed, display, flip, like, comment, follow, unfollow, tap_to_expand, collapse, rewind, pause, resume,
        loops, playback_duration, playback_0, playback_25, playback_50, playback_75, playback_100
    )

    private constructor(parcel: Parcel) : this() {
        val values = arrayOfNulls<String>(all().size)
        parcel.readStringArray(values)
        viewed = values[0]; display = values[1]; flip = values[2]; like = values[3]; comment = values[4]
        follow = values[5]; unfollow = values[6]; tap_to_expand = values[7]; collapse = values[8]
        rewind = values[9]; pause = values[10]; resume = values[11]; loops = values[12]
        playback_duration = values[13]; playback_0 = values[14]; playback_25 = values[15]
        playback_50 = values[16]; playback_75 = values[17]; playback_100 = values[18]
    }

    /** The quartile metric for index 0 (start) to 4 (end). */
    fun getImpressionForPosition(index: Int): String? = when (index) {
        0 -> playback_0
        1 -> playback_25
        2 -> playback_50
        3 -> playback_75
        4 -> playback_100
        else -> null
    }

    /** The metrics a validated item keeps: what to report when it is opened full screen. */
    fun toValidAdMetrics(): ValidAdMetrics = ValidAdMetrics(tap_to_expand)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringArray(all())
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AdMetricValues> {
        override fun createFromParcel(parcel: Parcel): AdMetricValues = AdMetricValues(parcel)

        override fun newArray(size: Int): Array<AdMetricValues?> = arrayOfNulls(size)
    }
}

/**
 * The ad metrics a validated item keeps.
 */
class ValidAdMetrics(val tapToExpand: String?)

package flipboard.gui.section

import android.content.Context
import app.resources.R

/**
 * Texts shown about a section.
 */
object SectionTextUtil {
    /**
     * "One follower", or the count shortened (1.2K, 3.4M) in the followers line.
     */
    fun getHumanReadableFollowerCount(context: Context, count: Long): String =
        if (count == 1L) context.getString(R.string.oneFollower)
        else context.getString(R.string.followers_count_format, AttributionTextBuilder.formatCount(count))
}

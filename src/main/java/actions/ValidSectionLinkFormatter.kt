/*
 * Produces the short strings shown around sections: an attribution subtitle that may carry one
 * clickable link, a read-more line with the app title in bold, and a greeting with the local date.
 * The object keeps no state. Each call reads string resources, and the greeting also reads the
 * default time zone and locale.
 */
package actions

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import app.resources.R
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object ValidSectionLinkFormatter {
    /**
     * Takes the same arguments and gives the same result as buildSectionSubtitle, which does the
     * work.
     */
    fun formatAttribution(
            context: Context, valid: ValidSectionLink?, articleOwner: String?, summary: String?, currentLinkColor: Int,
            currentLinkTypeface: Typeface?, isRecommended: Boolean, recommendationSubtitle: String?, onClickLink: (link: ValidSectionLink) -> Unit
    ) = buildSectionSubtitle(context, valid, articleOwner, summary, currentLinkColor, currentLinkTypeface, isRecommended, recommendationSubtitle, onClickLink)

    fun buildSectionSubtitle(
            context: Context,
            valid: ValidSectionLink?,
            articleOwner: String?,
            summary: String?,
            currentLinkColor: Int,
            currentLinkTypeface: Typeface?,
            isRecommended: Boolean,
            recommendationSubtitle: String?,
            onClickLink: (link: ValidSectionLink) -> Unit
    ): CharSequence {
        // Recommended items ignore the link, owner and summary. A null subtitle becomes empty, and
        // trim drops any whitespace left at the edges.
        return if (isRecommended) {
            context.getString(R.string.from_section, recommendationSubtitle ?: "", context.getString(R.string.youtube)).trim()
        } else {
            // Null parts are dropped before joining, so owner "A" with a null summary gives just
            // "A", and both null give an empty string.
            val metaInfos = listOfNotNull(articleOwner, summary)
                    .joinToString(context.getString(R.string.dot_separator))
            // With a link, the joined text goes through linkifyText with that one link; without
            // one, the plain string is returned.
            valid?.let {
                metaInfos.linkifyText(
                        sectionLinks = listOf(it),
                        linkColor = currentLinkColor,
                        typeface = currentLinkTypeface,
                        onLinkClick = onClickLink)
            } ?: metaInfos
        }
    }

    /**
     * The app's name as the logo text of a section's action bar.
     */
    fun getFlipboardLogoText(context: Context): CharSequence = context.getString(R.string.flipboard_app_title)

    fun buildReadMoreText(context: Context): CharSequence {
        val allText = context.getString(R.string.read_more_on_flipboard)
        val spannableText = SpannableString.valueOf(allText)
        val linkText = context.getString(R.string.flipboard_app_title)
        // The title is found case-insensitively, and when it is absent the text comes back with no
        // span. Example: a title of length 8 found at index 12 is styled from 12 up to 20.
        // INCLUSIVE_EXCLUSIVE widens the span only for text inserted at its start.
        val linkStart = allText.indexOf(linkText, ignoreCase = true)
        if (linkStart != -1) {
            // Style the link.
            spannableText.setSpan(TypefaceSpan(FlipboardManager.instance.boldTypeface), linkStart, linkStart + linkText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        return spannableText
    }

    fun buildTimeGreeting(context: Context): String {
        val calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
        // Hours 4 to 11 map to morning and 12 to 18 to afternoon, so hour 18 is still afternoon.
        // Every other hour, 19 through 3, maps to evening.
        val timeOfDay = if (hourOfDay in 4..11) {
            R.string.morning
        } else if (hourOfDay in 12..18) {
            R.string.afternoon
        } else {
            R.string.evening
        }
        val sectionTitle = context.resources.getString(timeOfDay)
        val month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
        val dayOfMonth = calendar[Calendar.DAY_OF_MONTH]
        val year = calendar[Calendar.YEAR]
        // The greeting sits on its own line above the full month name, the day and the year, all
        // in the default locale.
        return "$sectionTitle\n$month $dayOfMonth, $year"
    }

}

/*
 * Turns feed data into display text for Android views: bylines, hashtag prefixes, linked spans and
 * relative or absolute timestamps. Most helpers are Kotlin extension functions. buildAuthorLine
 * formats the byline and passes it to linkifyText, which adds section-link and web-URL spans.
 * getTimeAgo chooses between formatAbsoluteTime and the two relative-time formatters. The
 * FeedTextUtils object at the end forwards to these functions with the receiver as the first
 * argument, and nothing is stored between calls.
 */
package actions

import android.app.AlarmManager
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.util.Patterns
import android.view.View
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.ConfigManager
import flipboard.util.FLTextUtil
import java.util.concurrent.TimeUnit
import app.keys.KeyedImage
import app.resources.R.string as StringRes
import app.common.StringUtils
import app.common.nullIfBlank
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Splits only on single spaces and trims each piece, so other whitespace at word edges goes but
 * runs of spaces stay: " a\t b " splits into "", "a\t", "b", "" and comes back as " a b ".
 */
fun CharSequence.trimEachWord(): String =
        split(" ").joinToString(" ") { it.trim() }

/**
 * Takes the author name from the author section link's title, falling back to authorDisplayName,
 * and returns null if that name is null or blank or if the byline format yields null. Section
 * links that fail toValidSectionLink are dropped, and because useAllLinks stays false only
 * "textLink" and "author" links are searched; a ClickableSpan is added only when onLinkClick is
 * given.
 */
fun FeedItem.buildAuthorLine(context: Context, linkColor: Int, typeface: Typeface? = null, onLinkClick: ((ValidSectionLink) -> Unit)? = null): CharSequence? =
    (authorSectionLink?.title ?: authorDisplayName)
        ?.nullIfBlank()?.let { author ->
            StringUtils.format(context.getString(StringRes.author_byline), author)?.let {
                it.linkifyText(sectionLinks?.mapNotNull { it.toValidSectionLink() }, linkColor, typeface, onLinkClick = onLinkClick)
            }
        }

fun String.getAttributionDomain(): String? =
    this.toHttpUrlOrNull()?.topPrivateDomain()?.let {
        if (!ConfigManager.getConfig().imageAttributionDomainBlacklist.contains(it)) it else null
    }

/**
 * Inserts '#' before the first occurrence only and returns a plain String, so any spans on the
 * receiver are lost; "Read more" with "more" becomes "Read #more". An empty substring matches at
 * index 0 and prefixes the whole text.
 */
fun CharSequence.insertHashBefore(substring: String): CharSequence {
    val index = indexOf(substring)
    if (index < 0) return toString()
    return StringBuilder(this).insert(index, '#').toString()
}

fun TextView.replaceCharWithDrawable(stringWithDrawable: CharSequence, drawableToShow: Drawable, symbol: Char) {
    // The bounds must be set before wrapping, because ImageSpan measures and draws the drawable by
    // them; here they are its intrinsic size.
    drawableToShow.setBounds(0, 0, drawableToShow.intrinsicWidth, drawableToShow.intrinsicHeight)
    val imageSpan = ImageSpan(drawableToShow)
    val withImage = SpannableString(stringWithDrawable)
    // Only the first occurrence of symbol is covered by the image; if the symbol is absent the
    // text is still set, with no image.
    val index = stringWithDrawable.indexOf(symbol)
    if (index > -1 && index < stringWithDrawable.length) {
        withImage.setSpan(imageSpan, index, index + 1, 0)
    }
    text = withImage
}

/**
 * timeSeconds is in seconds and is scaled to the milliseconds DateUtils expects; withTime adds the
 * time of day to the date.
 */
fun formatAbsoluteTime(timeSeconds: Long, context: Context, withTime: Boolean): CharSequence =
    DateUtils.formatDateTime(context, timeSeconds * 1000L, if (withTime) DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME else DateUtils.FORMAT_SHOW_DATE)

/**
 * Uses each KeyedImage's key as the displayed name. One or two names fill the one- and two-name
 * byline formats; three or more show only the first name plus the count of the rest, so four
 * entries give the first name and 3.
 */
fun List<KeyedImage>.joinNames(context: Context): CharSequence? {
    val authorNames = map { it.key }
    return when (size) {
        0 -> null
        1 -> StringUtils.format(context.getString(StringRes.author_byline), authorNames[0])
        2 -> StringUtils.format(context.getString(StringRes.author_byline_two), authorNames[0], authorNames[1])
        else -> {
            // first name plus the count of the remaining ones
            val remaining = size - 1
            StringUtils.format(
                context.getString(if (remaining == 1) StringRes.author_byline_one_other else StringRes.author_byline_others),
                authorNames[0], remaining
            )
        }
    }
}

/**
 * Builds a "# " prefix (hash and space) in the light typeface with TextAlphaSpan(0.5f), then
 * appends the receiver. The spans cover only the two prefix characters: with INCLUSIVE_EXCLUSIVE
 * flags, text appended at a span's end stays outside it. The result is copied into an immutable
 * SpannedString.
 */
fun CharSequence.prependSmallHashtag(): CharSequence {
    val spannable = SpannableStringBuilder()
    val alphaSpan = TextAlphaSpan(0.5f)
    val typefaceSpan = TypefaceSpan(FlipboardManager.getInstance().lightTypeface)
    val spanStart = spannable.length
    spannable.append("# ")
    spannable.setSpan(typefaceSpan, spanStart, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    spannable.setSpan(alphaSpan, spanStart, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    spannable.append(this)
    return SpannedString(spannable)
}

/**
 * Adds spans in two passes over one Spannable: first for section links whose text is found, then
 * for every match of Patterns.WEB_URL. SpannableString.valueOf returns the receiver itself when it
 * is already a SpannableString, so the spans then land on the caller's object.
 */
fun CharSequence.linkifyText(sectionLinks: List<ValidSectionLink>?, linkColor: Int, typeface: Typeface? = null, useAllLinks: Boolean = false, onLinkClick: ((ValidSectionLink) -> Unit)? = null): CharSequence {
    val re = SpannableString.valueOf(this)

    // Unless useAllLinks is set, only links of type "textLink" or "author" are matched; a null
    // list skips this pass.
    val linksToSearchFor = if (useAllLinks) sectionLinks else sectionLinks?.filter { it.type == "textLink" || it.type == "author" }

    linksToSearchFor?.forEach { sectionLink ->
        val referringText: String? = (sectionLink.referringText?.nullIfBlank() ?: sectionLink.title?.nullIfBlank())
        if (referringText != null) {
            // An explicit referringTextLoc start wins over searching; otherwise only the first
            // occurrence is linked. For the text "by Ann Lee" and referringText "Ann Lee", start
            // is 3 and end is 10.
            val start = if (sectionLink.referringTextLoc?.isNotEmpty() == true) sectionLink.referringTextLoc!![0] else re.indexOf(referringText)
            if (start > -1) {
                val end = start + referringText.length

                // Without a callback no ClickableSpan is set, so the text gets at most the
                // typeface span and is not tappable; updateDrawState changes only the color.
                if (onLinkClick != null) {
                    re.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            onLinkClick(sectionLink)
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = linkColor
                        }
                    }, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                typeface?.let {
                    val typefaceSpan = TypefaceSpan(it)
                    re.setSpan(typefaceSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }

    // URL matching runs on the already-spanned text, so a URL inside a section link's text gets
    // both kinds of span; each match gets an FLURLSpan in the same link color.
    val matcherLinks = Patterns.WEB_URL.matcher(re)
    while (matcherLinks.find()) {
        val startPos = matcherLinks.start()
        val endPos = matcherLinks.end()
        re.setSpan(FLTextUtil.FLURLSpan(matcherLinks.group(), linkColor), startPos, endPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        typeface?.let {
            val typefaceSpan = TypefaceSpan(it)
            re.setSpan(typefaceSpan, startPos, endPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }
    return re
}

/**
 * Same construction as prependSmallHashtag, but with a bare "#" and no space, the black typeface
 * and TextAlphaSpan(1.0f).
 */
fun CharSequence.prependHashtag(): CharSequence {
    val spannable = SpannableStringBuilder()
    val alphaSpan = TextAlphaSpan(1.0f)
    val typefaceSpan = TypefaceSpan(FlipboardManager.getInstance().blackTypeface)
    val spanStart = spannable.length
    spannable.append("#")
    spannable.setSpan(typefaceSpan, spanStart, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    spannable.setSpan(alphaSpan, spanStart, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    spannable.append(this)
    return SpannedString(spannable)
}

/**
 * Sorts the time elapsed since timeSeconds into localized phrases; a timestamp in the future is
 * clamped to zero and reads as just now. For 90 minutes ago diff is 5,400,000 ms, which fails the
 * 60-minute check and passes the 2-hour one, giving the one-hour string; 30 hours ago passes the
 * 48-hour check and gives yesterday.
 */
fun getRelativeTime(timeSeconds: Long, context: Context): CharSequence {
    val diff = (System.currentTimeMillis() - timeSeconds * 1000L).coerceAtLeast(0L)

    return when {
        diff < DateUtils.MINUTE_IN_MILLIS -> context.getString(StringRes.just_now)
        diff < 2 * DateUtils.MINUTE_IN_MILLIS -> context.getString(StringRes._1_minute_ago)
        diff < 60 * DateUtils.MINUTE_IN_MILLIS -> StringUtils.format(context.getString(StringRes.x_minutes_ago), TimeUnit.MILLISECONDS.toMinutes(diff))
        diff < 2 * 60 * DateUtils.MINUTE_IN_MILLIS -> context.getString(StringRes._1_hour_ago)
        diff < 24 * 60 * DateUtils.MINUTE_IN_MILLIS -> StringUtils.format(context.getString(StringRes.x_hours_ago), TimeUnit.MILLISECONDS.toHours(diff))
        diff < 48 * 60 * DateUtils.MINUTE_IN_MILLIS -> context.getString(StringRes.yesterday)
        else -> StringUtils.format(context.getString(StringRes.x_days_ago), TimeUnit.MILLISECONDS.toDays(diff))
    }
}

/**
 * Uses the same bands as getRelativeTime but with short formats and no separate one-minute or
 * one-hour strings, so 90 seconds gives the short minutes format with 1.
 */
fun getShortRelativeTime(timeSeconds: Long, context: Context): CharSequence {
    val diff = (System.currentTimeMillis() - timeSeconds * 1000L).coerceAtLeast(0L)

    return when {
        diff < DateUtils.MINUTE_IN_MILLIS -> context.getString(StringRes.just_now)
        diff < 60 * DateUtils.MINUTE_IN_MILLIS -> StringUtils.format(context.getString(StringRes.x_minutes_ago_short), TimeUnit.MILLISECONDS.toMinutes(diff))
        diff < 24 * 60 * DateUtils.MINUTE_IN_MILLIS -> StringUtils.format(context.getString(StringRes.x_hours_ago_short), TimeUnit.MILLISECONDS.toHours(diff))
        diff < 48 * 60 * DateUtils.MINUTE_IN_MILLIS -> context.getString(StringRes.yesterday)
        else -> StringUtils.format(context.getString(StringRes.x_days_ago_short), TimeUnit.MILLISECONDS.toDays(diff))
    }
}

/**
 * Beyond seven days (AlarmManager.INTERVAL_DAY is one day in milliseconds) the date alone is
 * shown; otherwise the short or long relative form is chosen. A future timestamp gives a negative
 * difference here and so takes the relative branch.
 */
fun getTimeAgo(timeSeconds: Long, context: Context, shortForm: Boolean): CharSequence =
    if (System.currentTimeMillis() - timeSeconds * 1000L > 7 * AlarmManager.INTERVAL_DAY) {
        formatAbsoluteTime(timeSeconds, context, false)
    } else {
        if (shortForm) {
            getShortRelativeTime(timeSeconds, context)
        } else {
            getRelativeTime(timeSeconds, context)
        }
    }

/** The same functions for callers that pass the receiver as the first argument. */
object FeedTextUtils {
    fun trimEachWord(text: CharSequence): String = text.trimEachWord()
    /**
     * Passes no click callback, so the byline gets no ClickableSpan.
     */
    fun buildAuthorLine(item: FeedItem, context: Context, linkColor: Int, typeface: Typeface? = null): CharSequence? = item.buildAuthorLine(context, linkColor, typeface)
    fun replaceCharWithDrawable(textView: TextView, stringWithDrawable: CharSequence, drawableToShow: Drawable, symbol: Char) = textView.replaceCharWithDrawable(stringWithDrawable, drawableToShow, symbol)
    fun joinNames(names: List<KeyedImage>, context: Context): CharSequence? = names.joinNames(context)
    fun prependSmallHashtag(text: CharSequence): CharSequence = text.prependSmallHashtag()
    fun prependHashtag(text: CharSequence): CharSequence = text.prependHashtag()
    /**
     * Gives the same result as prependSmallHashtag.
     */
    fun formatTopicTitle(title: CharSequence): CharSequence = title.prependSmallHashtag()
    fun linkifyText(text: CharSequence, sectionLinks: List<ValidSectionLink>?, color: Int, typeface: Typeface? = null, useAllLinks: Boolean = false, onSectionLinkClick: ((ValidSectionLink) -> Unit)? = null): CharSequence =
        text.linkifyText(sectionLinks, color, typeface, useAllLinks, onSectionLinkClick)
    /**
     * Qualified with the package so it calls the top-level function rather than recursing into
     * this method.
     */
    fun getTimeAgo(timeSeconds: Long, context: Context, shortForm: Boolean): CharSequence = actions.getTimeAgo(timeSeconds, context, shortForm)
}

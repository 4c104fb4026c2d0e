/*
 * Turns text into a SpannableStringBuilder with clickable spans and styles. getFormattedText first
 * links section-link texts to their sections, then scans the result for web urls. The append
 * helpers grow a builder and span only the newly appended part, and the sizing helpers pick a text
 * size by measuring with a Paint. Clickable spans react to taps only after makeLinksClickable sets
 * the TextView's movement method.
 */
package flipboard.util

import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import actions.TypefaceSpan
import flipboard.model.Ad
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedSectionLink
import flipboard.service.Section

/**
 * Builds styled text: section links and urls made clickable, and spans of color and typeface.
 */
object FLTextUtil {

    /** A url in text, drawn in the link color; a tap opens it. */
    class FLURLSpan(url: String, private val linkColor: Int) : URLSpan(url) {
        /**
         * Sets only the color; because super is not called, the underline the base span would add
         * is not drawn.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.color = linkColor
        }

        override fun onClick(widget: View) {
            // A match without a scheme, such as a bare host name, gets http prefixed so the view
            // intent has a full uri.
            val uri = Uri.parse(if (url.contains("://")) url else "http://$url")
            widget.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    private class SectionLinkSpan(private val link: FeedSectionLink, private val navFrom: String, private val linkColor: Int) : ClickableSpan() {
        override fun onClick(widget: View) {
            SectionNavigator.forLink(link).open(widget.context, navFrom)
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = linkColor
        }
    }

    /**
     * Links the text of each section link (at its referringTextLoc, else its first occurrence) to
     * its section, and every url to its page.
     */
    @JvmStatic
    fun getFormattedText(text: CharSequence?, sectionLinks: List<FeedSectionLink>?, parentSection: Section?, flintAd: Ad?, navFrom: String, linkColor: Int, typeface: Typeface?): CharSequence {
        val builder = SpannableStringBuilder(text ?: "")
        sectionLinks?.forEach { link ->
            val referringText = link.referringText?.takeIf { it.isNotBlank() } ?: link.title?.takeIf { it.isNotBlank() } ?: return@forEach
            // An explicit referringTextLoc wins; otherwise the first occurrence is used, and
            // indexOf gives -1 when the text is absent.
            val start = link.referringTextLoc?.firstOrNull() ?: builder.indexOf(referringText)
            val end = start + referringText.length
            // Skips absent texts and locations that run past the end: in a 10-character text, a
            // 5-character link at 8 would end at 13 and gets no span.
            if (start >= 0 && end <= builder.length) {
                builder.setSpan(SectionLinkSpan(link, navFrom, linkColor), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                typeface?.let { builder.setSpan(TypefaceSpan(it), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) }
            }
        }
        // Runs after the section links, over the same text, so a url inside a section link's text
        // carries both spans.
        val matcher = Patterns.WEB_URL.matcher(builder)
        while (matcher.find()) {
            builder.setSpan(FLURLSpan(matcher.group(), linkColor), matcher.start(), matcher.end(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        return builder
    }

    @JvmStatic
    fun linkifySectionLinks(text: CharSequence?, sectionLinks: List<FeedSectionLink>?, parentSection: Section?, flintAd: Ad?, navFrom: String, linkColor: Int, typeface: Typeface?): CharSequence =
        getFormattedText(text, sectionLinks, parentSection, flintAd, navFrom, linkColor, typeface)

    @JvmStatic
    fun makeLinksClickable(textView: TextView) {
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    @JvmStatic
    fun appendClickableSpan(builder: SpannableStringBuilder, text: CharSequence, span: ClickableSpan): SpannableStringBuilder {
        // The start is taken before appending, so the span covers only the new text;
        // EXCLUSIVE_EXCLUSIVE keeps later appends outside it.
        val start = builder.length
        builder.append(text)
        builder.setSpan(span, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    @JvmStatic
    fun appendTypefaceSpan(builder: SpannableStringBuilder, text: CharSequence, typeface: Typeface?): SpannableStringBuilder {
        val start = builder.length
        builder.append(text)
        // A null typeface still appends the text, just without a span.
        typeface?.let { builder.setSpan(TypefaceSpan(it), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        return builder
    }

    @JvmStatic
    fun appendColorSpan(builder: SpannableStringBuilder, text: CharSequence, color: Int): SpannableStringBuilder {
        val start = builder.length
        builder.append(text)
        builder.setSpan(ForegroundColorSpan(color), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /** Sets the typeface on the first occurrence of part in the builder. */
    @JvmStatic
    fun applyTypefaceSpan(builder: SpannableStringBuilder, part: String?, typeface: Typeface?): SpannableStringBuilder {
        if (part.isNullOrEmpty() || typeface == null) return builder
        val start = builder.indexOf(part)
        if (start >= 0) {
            builder.setSpan(TypefaceSpan(typeface), start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }

    /**
     * Whether length characters fit in maxLines lines of width at the given text size, and the
     * lines (each lineSpacing times the text size high) fit in height.
     */
    @JvmStatic
    fun textFits(lineSpacing: Double, width: Int, height: Int, length: Int, maxLines: Int, textSize: Int, paint: Paint): Boolean {
        paint.textSize = textSize.toFloat()
        // The width of "x" is used for every character, and changing textSize above alters the
        // caller's paint; at least 1 so the division cannot fail on a zero width.
        val charWidth = paint.measureText("x").coerceAtLeast(1f)
        val charsPerLine = (width / charWidth).toInt().coerceAtLeast(1)
        // Ceiling division: width 100 with 10-pixel characters gives 10 per line, so 25 characters
        // need 3 lines; at size 20 and spacing 1.2 they need 72 pixels of height.
        val lines = (length + charsPerLine - 1) / charsPerLine
        return lines <= maxLines && lines * textSize * lineSpacing <= height
    }

    /** Shrinks the text size of the view until text fits in the width. */
    @JvmStatic
    fun adjustTextSize(textView: TextView, text: String, availableWidth: Int, maxTextSize: Int, density: Float) {
        var size = maxTextSize.toFloat()
        // A copy, so measuring does not change the view's own paint before the final size is set.
        val paint = Paint(textView.paint)
        val minSize = 8 * density
        paint.textSize = size
        // Steps down one density unit per try and stops once at or under 8 times density; with
        // density 2 and a maximum of 40, the sizes tried are 40, 38 and so on down to 16.
        while (size > minSize && paint.measureText(text) > availableWidth) {
            size -= density
            paint.textSize = size
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }
}

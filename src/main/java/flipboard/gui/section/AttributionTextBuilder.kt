package flipboard.gui.section

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import actions.TimeFormatter
import app.keys.KeyedImage
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.service.ConfigManager
import flipboard.service.Section
import flipboard.util.FlipboardNavigator
import flipboard.util.ImageLoader
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs

/**
 * The attribution lines of items (author, publisher, time), counts and metrics as shown, avatars
 * for people, and the gradients laid over images.
 */
object AttributionTextBuilder {

    private const val SEPARATOR = " \u2022 "

    /**
     * The attribution of [item] in [color]: its author, its publisher and how long ago it was
     * posted, each when asked for and known.
     */
    @JvmStatic
    fun build(
        context: Context,
        section: Section?,
        item: FeedItem?,
        @ColorInt color: Int,
        showAuthor: Boolean,
        showPublisher: Boolean,
        showTime: Boolean
    ): CharSequence? {
        item ?: return null
        val parts = ArrayList<CharSequence>()
        if (showAuthor) item.getAuthorDisplayName()?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
        if (showPublisher) item.getSourceDomain()?.takeIf { it.isNotBlank() && it !in parts.map(CharSequence::toString) }?.let { parts.add(it) }
        if (showTime && item.dateCreated > 0) parts.add(TimeFormatter.formatTimeAgo(context, item.dateCreated))
        if (parts.isEmpty()) return null
        val text = SpannableStringBuilder(parts.joinToString(SEPARATOR))
        text.setSpan(ForegroundColorSpan(color), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }

    @JvmStatic
    fun buildPublisherText(
        context: Context,
        section: Section?,
        item: FeedItem?,
        @ColorInt color: Int,
        showAuthor: Boolean,
        showPublisher: Boolean,
        showTime: Boolean
    ): CharSequence? = build(context, section, item, color, showAuthor, showPublisher, showTime)

    /** "Author • publisher" of [item], or whichever of them it has. */
    @JvmStatic
    fun buildAttribution(item: FeedItem?): String? {
        item ?: return null
        return listOfNotNull(item.getAuthorDisplayName(), item.getSourceDomain())
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(SEPARATOR)
            .ifEmpty { null }
    }

    @JvmStatic
    fun buildAttribution(section: Section?, item: FeedItem?): String? = buildAttribution(item)

    @JvmStatic
    fun buildTitle(item: FeedItem?): String? = item?.getStrippedTitle() ?: item?.getTitle()

    /**
     * The people behind a magazine, each as a name with an avatar: the author of its cover item,
     * then the contributors the section has loaded, each named once.
     */
    @JvmStatic
    fun getContributorsList(section: Section, item: FeedItem?): List<KeyedImage> {
        val author = item?.authorDisplayName?.let { KeyedImage(it, item.authorImage) }
        val contributors = section.contributors.orEmpty().mapNotNull { c -> c.authorDisplayName?.let { KeyedImage(it, c.authorImage) } }
        return (listOfNotNull(author) + contributors).distinctBy { it.key }
    }

    /**
     * The first [count] of [contributors] by name, then "+n" for the others: "Ann, Bob +3". Null
     * when there is none.
     */
    @JvmStatic
    fun getContributorsText(contributors: List<KeyedImage>, count: Int): String? {
        if (contributors.isEmpty()) return null
        val names = contributors.take(count.coerceAtLeast(1)).joinToString(", ") { it.key }
        val others = contributors.size - count.coerceAtLeast(1)
        return if (others > 0) "$names +$others" else names
    }

    /** What a cover says about its item: the item's description, else its excerpt. */
    @JvmStatic
    fun getInfoText(item: FeedItem): String? = item.description ?: item.getStrippedExcerptText()

    /** Shows the legal-and-policies link, which opens the terms of use from the config. */
    @JvmStatic
    fun setLegalText(textView: TextView, navFrom: String) {
        val title = textView.context.getString(app.resources.R.string.legal_and_policies)
        textView.text = title
        textView.setOnClickListener {
            FlipboardNavigator.openUrlFragment(it.context, title, ConfigManager.getConfig().termsOfUseURLString, navFrom)
        }
    }

    /** "[count] things" with the singular or plural string; null for no count. */
    @JvmStatic
    fun buildCountText(resources: Resources, count: Int, @StringRes singularId: Int, @StringRes pluralId: Int): String? =
        if (count <= 0) null else resources.getString(if (count == 1) singularId else pluralId, formatCount(count))

    /** A count shown short: 999, 1.2K, 3.4M. */
    @JvmStatic
    fun formatCount(count: Int): String {
        val value = abs(count.toLong())
        val sign = if (count < 0) "-" else ""
        return when {
            value >= 999_950 -> sign + stripZeroTenth(String.format(Locale.getDefault(), "%.1fM", value / 1_000_000.0), "M")
            value >= 1_000 -> sign + stripZeroTenth(String.format(Locale.getDefault(), "%.1fK", value / 1_000.0), "K")
            else -> count.toString()
        }
    }

    @JvmStatic
    fun formatCount(count: Long): String = formatCount(count.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt())

    private fun stripZeroTenth(text: String, suffix: String): String {
        val symbols = DecimalFormatSymbols.getInstance(Locale.getDefault())
        return text.replace("${symbols.decimalSeparator}${symbols.zeroDigit}$suffix", suffix)
    }

    /** The value of [metric] as shown; its raw count shortened when it has no display value. */
    @JvmStatic
    fun formatMetric(context: Context, metric: Metric): String? = metric.value ?: formatCount(metric.raw)

    /** The avatar URL of an author: the smallest size of the image. */
    @JvmStatic
    fun getAuthorImageUrl(image: Image?, service: String?): String? = image?.smallURL ?: image?.originalURL

    /** The first of the first [maxToCheck] items that has an image. */
    @JvmStatic
    fun findItemWithImage(items: List<FeedItem>?, maxToCheck: Int): FeedItem? =
        items?.take(maxToCheck)?.firstOrNull { it.getAvailableImage() != null }

    /** The item that best stands for the first [maxToCheck]: the first with an image, else the first. */
    @JvmStatic
    fun selectItem(items: List<FeedItem>?, maxToCheck: Int): FeedItem? =
        findItemWithImage(items, maxToCheck) ?: items?.firstOrNull()

    /** [color] at the [gravity] edge fading to transparent at the other, through [steps] stops. */
    @JvmStatic
    fun createGradient(@ColorInt color: Int, steps: Int, gravity: Int): Drawable {
        val count = steps.coerceAtLeast(2)
        val colors = IntArray(count) { i ->
            val fraction = i / (count - 1f)
            // Eased so the shade stays light for most of the way.
            Color.argb((Color.alpha(color) * fraction * fraction).toInt(), Color.red(color), Color.green(color), Color.blue(color))
        }
        val orientation = when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.TOP -> GradientDrawable.Orientation.BOTTOM_TOP
            else -> GradientDrawable.Orientation.TOP_BOTTOM
        }
        return GradientDrawable(orientation, colors)
    }

    /** A round avatar showing the first letter of [name], [size] pixels across. */
    @JvmStatic
    fun getDefaultAvatar(context: Context, name: String?, size: Int): Drawable {
        val side = size.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val letter = name?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: ""
        val background = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = avatarColor(name) }
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, background)
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = side * 0.45f
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(letter, side / 2f, side / 2f - (text.descent() + text.ascent()) / 2, text)
        return BitmapDrawable(context.resources, bitmap)
    }

    private fun avatarColor(name: String?): Int {
        val hue = ((name?.hashCode() ?: 0) and 0x7fffffff) % 360
        return Color.HSVToColor(floatArrayOf(hue.toFloat(), 0.45f, 0.75f))
    }

    /**
     * Shows the avatar at [url] in [imageView], round, [size] pixels across (never more than
     * [maxSize]); the letter avatar of [name] stands in until it loads, or when there is no URL.
     */
    @JvmStatic
    fun loadAvatar(context: Context, name: String?, url: String?, mediaView: flipboard.gui.FLMediaView, size: Int, maxSize: Int, @ColorInt color: Int) =
        loadAvatar(context, name, url, mediaView.getOrCreateImageView(), size, maxSize, color)

    @JvmStatic
    fun loadAvatar(context: Context, name: String?, url: String?, imageView: ImageView, size: Int, maxSize: Int, @ColorInt color: Int) {
        val side = if (maxSize > 0) minOf(size, maxSize) else size
        val placeholder = getDefaultAvatar(context, name, side)
        imageView.setImageDrawable(placeholder)
        if (!url.isNullOrBlank()) {
            ImageLoader.newBuilder(context).fallbackUrl(url).placeholderDrawable(placeholder).loadImageView(imageView)
        }
    }
}

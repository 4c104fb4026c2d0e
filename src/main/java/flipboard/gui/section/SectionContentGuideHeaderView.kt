/*
 * Builds a header in code as a vertical stack: a large picture, a row with the title and the
 * options and close buttons, a row with a small picture and a line of text, and the description.
 * setHeader and its two variants choose which picture row is visible and load pictures through
 * ImageLoader. setTitle, bind and setDescription fill the text. Everything but the title row
 * starts hidden, so the caller turns on the parts it needs.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.common.setTextOrHide
import flipboard.model.Image
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * The head of a section's content guide: its title with an options button and a close button,
 * an optional picture (small beside a line of text, or large on top) and the section's
 * description.
 */
class SectionContentGuideHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /** How the picture of the header is shown. */
    enum class Mode { HIDDEN, SMALL_INLINE, LARGE_TOP }

    /**
     * Screen density, used to turn the dp sizes below into pixels.
     */
    private val density = resources.displayMetrics.density
    private val largeImageView = ImageView(context)
    private val titleView = TextView(context)
    private val optionsButton = ImageView(context)
    private val closeButton = ImageView(context)
    private val smallImageView = ImageView(context)
    private val inlineTextView = TextView(context)
    private val descriptionView = TextView(context)

    init {
        orientation = VERTICAL
        largeImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        // The large picture is 160 dp tall (320 px at density 2.0) and is cropped to fill the full
        // width.
        addView(largeImageView, LayoutParams(LayoutParams.MATCH_PARENT, (160 * density).toInt()))

        // row() adds each row to this layout as it makes it, so the order of these calls sets the
        // vertical order of the rows.
        val titleRow = row()
        titleRow.addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        optionsButton.setImageResource(androidx.appcompat.R.drawable.abc_ic_menu_overflow_material)
        titleRow.addView(optionsButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        closeButton.setImageResource(androidx.appcompat.R.drawable.abc_ic_clear_material)
        titleRow.addView(closeButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        val inlineRow = row()
        val smallSize = (24 * density).toInt()
        // The small picture is 24 dp square with an end margin of a third of that: at density 2.0,
        // that is 48 px and 16 px.
        inlineRow.addView(smallImageView, LayoutParams(smallSize, smallSize).also { it.marginEnd = smallSize / 3 })
        inlineRow.addView(inlineTextView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        addView(descriptionView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Hides both picture rows; with the description also hidden, only the title row shows
        // until a setter changes it.
        setHeader(Mode.HIDDEN)
        descriptionView.visibility = View.GONE
    }

    /**
     * Each call adds a new row at the bottom of this layout and returns it for filling.
     */
    private fun row(): LinearLayout = LinearLayout(context).also {
        it.orientation = HORIZONTAL
        it.gravity = Gravity.CENTER_VERTICAL
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    /** Shows [section]'s title; the close button calls [onClose]. */
    fun bind(section: Section, onClose: () -> Unit) {
        // Only fills an empty title, so a title given earlier through setTitle is kept and the
        // section's displayTitle is just the fallback.
        if (titleView.text.isNullOrEmpty()) titleView.text = section.displayTitle
        // Each bind replaces the close listener, so an earlier onClose is no longer called.
        closeButton.setOnClickListener { onClose() }
    }

    fun setOptionsButtonVisibility(visible: Boolean) {
        optionsButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** [onClick] gets the options button, to anchor a menu on. */
    fun setOnOptionsClick(onClick: (View) -> Unit) {
        optionsButton.setOnClickListener(onClick)
    }

    /** Shows the picture as [mode] says; a large one is [image], a small one keeps what it has. */
    fun setHeader(mode: Mode, image: Image? = null) {
        // The inline row is reached as the parent of its text view, since no field holds it.
        largeImageView.visibility = if (mode == Mode.LARGE_TOP) View.VISIBLE else View.GONE
        (inlineTextView.parent as View).visibility = if (mode == Mode.SMALL_INLINE) View.VISIBLE else View.GONE
        // Only the large picture is loaded here. The small one keeps what it had, and with a null
        // image the large one keeps its earlier picture too.
        if (mode == Mode.LARGE_TOP && image != null) ImageLoader.newBuilder(context).load(image).into(largeImageView)
    }

    fun setHeaderWithImage(mode: Mode, image: Image?, text: CharSequence?) {
        setHeader(mode, image)
        // The small picture is loaded only in the inline mode. The text is set in every mode,
        // though it only shows while the inline row is visible.
        if (mode == Mode.SMALL_INLINE) ImageLoader.newBuilder(context).load(image).into(smallImageView)
        inlineTextView.text = text
    }

    fun setHeaderWithImageUrl(mode: Mode, imageUrl: String?, text: CharSequence?) {
        setHeader(mode)
        // The URL is loaded in every mode: into the large view for LARGE_TOP, and into the small
        // view otherwise, even when HIDDEN keeps that view's row out of sight.
        val target = if (mode == Mode.LARGE_TOP) largeImageView else smallImageView
        ImageLoader.newBuilder(context).load(imageUrl).into(target)
        inlineTextView.text = text
    }

    fun setDescription(description: CharSequence?) {
        descriptionView.setTextOrHide(description)
    }
}

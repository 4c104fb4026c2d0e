package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.ViewCompat

/**
 * A button with a label and an icon before it. While loading it shows a progress label and takes
 * no clicks; resetState() gives back the label, the icon and the clicks.
 */
class IconButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.buttonStyle) :
    AppCompatButton(context, attrs, defStyle) {

    private var savedLabel: CharSequence? = null
    private val icon: Drawable? = compoundDrawablesRelative[0]

    fun setLabel(label: CharSequence?) {
        text = label
    }

    fun setIconState(drawable: Drawable?) {
        val drawables = compoundDrawablesRelative
        setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, drawables[1], drawables[2], drawables[3])
    }

    fun restoreIcon() = setIconState(icon)

    fun setBackgroundTintColor(@ColorInt color: Int) {
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
    }

    fun startLoading(label: CharSequence?) {
        if (savedLabel == null) savedLabel = text
        text = label
        setIconState(null)
        isClickable = false
    }

    fun stopLoading() = resetState()

    fun resetState() {
        savedLabel?.let { text = it }
        savedLabel = null
        restoreIcon()
        isClickable = true
    }
}

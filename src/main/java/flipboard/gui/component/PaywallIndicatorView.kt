/*
 * A tappable text badge with a leading arrow icon that opens a hint popover anchored to itself,
 * either on tap or once automatically through showHintIfNeeded. Both paths clear one global
 * preference, and that is what stops later automatic hints. useSmallVariant and setOverlay restyle
 * sizes and colours independently of each other.
 */
package flipboard.gui.component

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import app.common.getColorCompat
import app.common.getDrawableOrThrow
import app.common.getThemeValue
import app.resources.R.attr as ColorRes
import app.resources.R.color as ColorRes2
import app.resources.R.dimen as DimenRes
import app.resources.R.drawable as DrawableRes
import app.resources.R.string as StringRes
import flipboard.gui.Popover
import flipboard.service.GlobalPrefs
import flipboard.toolbox.usage.UsageEvent

class PaywallIndicatorView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    private val iconSizeRegular by lazy {
        context.resources.getDimensionPixelSize(DimenRes.b0)
    }
    private val iconSizeSmall by lazy {
        context.resources.getDimensionPixelSize(DimenRes.c0)
    }
    private val textSizeRegular by lazy { context.resources.getDimension(DimenRes.d0) }
    private val textSizeSmall by lazy { context.resources.getDimension(DimenRes.e0) }

    init {
        setOnClickListener { showHint(false) }
    }

    /**
     * The default false does not run the setter, so no arrow icon or size is applied until the
     * property is assigned.
     */
    var useSmallVariant: Boolean = false
        set(value) {
            field = value
            // setCompoundDrawablesRelative uses the drawable's own bounds, so they are set to a
            // square of the chosen icon size before attaching.
            getDrawableOrThrow(context, DrawableRes.z0).let { downArrow ->
                val iconSize = if (value) iconSizeSmall else iconSizeRegular
                downArrow.setBounds(0, 0, iconSize, iconSize)
                setCompoundDrawablesRelative(downArrow, null, null, null)
            }
            // getDimension already returns pixels, so the size is applied in COMPLEX_UNIT_PX to
            // avoid scaling it a second time.
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                if (value) textSizeSmall else textSizeRegular
            )
        }

    fun showHintIfNeeded() {
        // The preference reads true when unset, so the first call while visible shows the hint and
        // later calls do nothing because showHint writes false.
        if (visibility == View.VISIBLE &&
            GlobalPrefs.getGlobalSharedPrefs().getBoolean(PREF_KEY_SHOW_HINT, true)
        ) {
            showHint(true)
        }
    }

    fun setOverlay(overlay: Boolean) {
        val textColor = if (overlay) {
            getColorCompat(context, ColorRes2.S)
        } else {
            getThemeValue(context, ColorRes.m)
        }
        setTextColor(textColor)
        TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(textColor))

        val backgroundColor = if (overlay) {
            getColorCompat(context, ColorRes2.k)
        } else {
            getThemeValue(context, ColorRes.l)
        }
        // Tinting keeps the existing background shape and only changes its colour.
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(backgroundColor))
    }

    private fun showHint(fromAuto: Boolean) {
        GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean(PREF_KEY_SHOW_HINT, false).apply()

        Popover(
            context,
            this,
            Popover.Orientation.VERTICAL,
            false,
            hintText = StringRes.X7,
            buttonTextRes = StringRes.i5,
            alternateLayout = false
        ).apply {
            // An automatic hint neither consumes touches nor reacts to outside touches, so it does
            // not block the screen; only tapped hints do both and are logged below.
            consumeTouch = !fromAuto
            setOutsideTouchable(!fromAuto)
            show()
        }

        if (!fromAuto) {
            val event = UsageEvent.create(
                UsageEvent.EventAction.tap_action,
                UsageEvent.EventCategory.general
            )
            event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.paywall_indicator)
            event.submit()
        }
    }

    companion object {
        private const val PREF_KEY_SHOW_HINT = "pref_key_auto_show_paywall_indicator_hint"
    }
}

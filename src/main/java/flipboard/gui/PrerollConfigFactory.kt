/*
 * Builds a new FlipView2.PrerollConfig on each call and fills it from the shared FlipboardManager:
 * a color, four strings, two drawables, a pixel dimension, the medium typeface, a fixed false flag
 * and the portrait-phone check. Nothing is cached, so each call reads the current resources.
 */
package flipboard.gui

import app.resources.R.color as ColorRes
import app.resources.R.dimen as DimenRes
import app.resources.R.drawable as DrawableRes
import app.resources.R.string as StringRes
import app.common.getColorCompat
import flipboard.app.flipping.FlipView2
import flipboard.service.FlipboardManager

object PrerollConfigFactory {
    fun createPrerollConfig(): FlipView2.PrerollConfig {
        val fm = FlipboardManager.sharedInstance

        return FlipView2.PrerollConfig().apply {
            d = fm.appContext.getColorCompat(ColorRes.a)
            i = fm.appContext.getString(StringRes.R3)
            j = fm.appContext.getString(StringRes.e9)
            b = fm.getDrawable(DrawableRes.o)
            c = fm.getDrawable(DrawableRes.j1)
            f = fm.appContext.getString(StringRes.M3)
            g = fm.appContext.getString(StringRes.f9)
            e = fm.resources.getDimensionPixelSize(DimenRes.L)
            k = fm.mediumTypeface
            h = false
            // Evaluated once, when the config is created, so a later rotation does not change a
            // config that already exists.
            a = fm.isPortraitPhone()
        }
    }
}

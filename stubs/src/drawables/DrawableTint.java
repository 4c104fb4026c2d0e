// Stand-in for the Helpshift support SDK's drawable tinting.
package drawables;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public final class DrawableTint {
    private DrawableTint() {
    }

    /** Tints the drawable with the theme's accent colour. */
    public static void apply(Context context, Drawable drawable) {
        applyThemeColor(context, drawable, android.R.attr.colorAccent);
    }

    /** Tints the drawable with the colour the theme gives attr. */
    public static void applyThemeColor(Context context, Drawable drawable, int attr) {
        if (drawable == null) {
            return;
        }
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            int color = value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}

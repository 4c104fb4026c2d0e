package flipboard.preference

import android.content.Context
import android.view.ViewGroup
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

/**
 * A [PreferenceCategory] that has option to hide margins of the item view when it has no title.
 */
class FLPreferenceCategory(context: Context) : PreferenceCategory(context) {
    var hideMargins = false

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Zero margins apply only when hideMargins is set and the title is null or blank;
        // otherwise the layout's margins stay.
        if (hideMargins && title.isNullOrBlank()) {
            val view = holder.itemView
            val params = view.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(0, 0, 0, 0)
            view.layoutParams = params
        }
    }
}

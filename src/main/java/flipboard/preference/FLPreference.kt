package flipboard.preference

import actions.AppNavigator
import android.app.Activity
import android.content.Context
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.resources.R.id as IdRes
import resources.R.layout as LayoutRes

/**
 * Preference with a button next to it that opens [url].
 */
class FLPreference(context: Context) : Preference(context) {
    /**
     * The URL to open when the [IdRes.flipboard_button] button is clicked
     */
    var url: String? = null
        set(value) {
            // Assigning a URL swaps in the layout with the button, so the button exists only once
            // url has been set.
            field = value
            setLayoutResource(LayoutRes.preference_with_button)
        }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder.findViewById(IdRes.flipboard_button)?.apply {
            // Opens the [url] when the button is clicked inside an activity
            setOnClickListener {
                // Clicks are ignored when the view's context is not an Activity; a null url is
                // still passed through.
                val activity = context as? Activity
                if (activity != null) {
                    AppNavigator.openUrl(activity, url)
                }
            }
        }
    }
}

package flipboard.preference

import actions.AppNavigator
import android.app.Activity
import android.content.Context
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder
import app.resources.R.id as IdRes
import resources.R.layout as LayoutRes

/**
 * Like [FLPreference], allows users to open an URL when they click the embedded button by setting the [url]
 * property with the desired URL.
 */
class FLCheckBoxPreference(context: Context) : CheckBoxPreference(context) {
    /**
     * Setting a URL also switches the layout to the one holding the button; with no URL set the
     * plain checkbox layout stays.
     */
    var url: String? = null
        set(value) {
            field = value
            setLayoutResource(LayoutRes.checkbox_preference_with_button)
        }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder.findViewById(IdRes.flipboard_button)?.apply {
            // Opens the [url] when the button is clicked inside an activity
            setOnClickListener {
                // The listener does nothing unless the button's context is an Activity, because
                // openUrl needs one.
                val activity = context as? Activity
                if (activity != null) {
                    AppNavigator.openUrl(activity, url)
                }
            }
        }
    }
}

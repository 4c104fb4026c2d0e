/*
 * A checkbox preference drawn as a radio button; once it is checked, clicks are ignored, so a tap
 * cannot uncheck it.
 */
package flipboard.preference

import android.content.Context
import androidx.preference.CheckBoxPreference
import resources.R.layout as LayoutRes

class RadioButtonPreference(context: Context) : CheckBoxPreference(context) {
    init {
        setLayoutResource(LayoutRes.radio_button_preference)
    }

    override fun onClick() {
        if (!isChecked) {
            super.onClick()
        }
    }
}

package flipboard.model

import android.annotation.SuppressLint
import com.google.gson.annotations.SerializedName

/**
 * toString lowercases the constant name, so FULL_SCREEN prints as "full_screen", matching its
 * serialized name.
 */
enum class UserCommsDisplayType {
    @SerializedName("hint")
    HINT,

    @SerializedName("full_screen")
    FULL_SCREEN,

    @SerializedName("slide_up_sheet")
    SLIDE_UP_SHEET,

    @SerializedName("toast")
    TOAST,

    @SerializedName("snackbar")
    SNACKBAR;

    /**
     * The lint warning is suppressed because toLowerCase() uses the default locale.
     */
    @SuppressLint("DefaultLocale")
    override fun toString(): String {
        return super.toString().toLowerCase()
    }
}

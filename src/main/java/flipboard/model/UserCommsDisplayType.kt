package flipboard.model

import android.annotation.SuppressLint
import com.google.gson.annotations.SerializedName
import java.util.Locale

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
     * toLowerCase() uses Locale.ROOT so the result does not depend on the device locale.
     */
    @SuppressLint("DefaultLocale")
    override fun toString(): String {
        return super.toString().toLowerCase(Locale.ROOT)
    }
}

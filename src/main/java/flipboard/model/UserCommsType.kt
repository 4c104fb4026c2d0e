/*
 * Lists the message types, each selecting one isValid rule in UserCommsItem, and Gson maps them
 * from lowercase names.
 */
package flipboard.model

import android.annotation.SuppressLint
import com.google.gson.annotations.SerializedName
import java.util.Locale

enum class UserCommsType {
    @SerializedName("edu")
    EDU,

    @SerializedName("dialog")
    DIALOG,

    @SerializedName("tooltip")
    TOOLTIP,

    @SerializedName("direct_response")
    DIRECT_RESPONSE;

    /**
     * For example, DIRECT_RESPONSE prints as "direct_response", matching its serialized name.
     */
    @SuppressLint("DefaultLocale")
    override fun toString(): String {
        return super.toString().toLowerCase(Locale.ROOT)
    }
}

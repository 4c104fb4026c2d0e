package flipboard.gui

import android.content.Context
import android.util.AttributeSet

/** A person's name, followed by a check mark when the account is verified (any verified type). */
class UsernameTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLTextView(context, attrs) {

    private var verified = false

    fun setVerifiedType(verifiedType: String?) {
        verified = !verifiedType.isNullOrEmpty()
        text = text
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        val name = text?.toString()?.removeSuffix(VERIFIED_MARK) ?: ""
        super.setText(if (verified && name.isNotEmpty()) name + VERIFIED_MARK else text?.removeSuffix(VERIFIED_MARK), type)
    }

    private companion object {
        const val VERIFIED_MARK = " \u2713"
    }
}

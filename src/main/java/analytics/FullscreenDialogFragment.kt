package analytics

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.resources.R.dimen as DimenRes
import dialogs.PrivacyManagerFragment

class FullscreenDialogFragment() : PrivacyManagerFragment() {
    private var contentView: View? = null

    constructor(contentView: View) : this() {
        this.contentView = contentView
    }

    /**
     * Rebuilt by the fragment manager (the device turned, or the process came back), it has no
     * view to show, so it closes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (contentView == null) {
            dismissAllowingStateLoss()
        }
    }

    /**
     * The window exists only after the dialog is created, so the layout is adjusted here after
     * super.
     */
    override fun onResume() {
        super.onResume()
        // Transparent background, fixed width from resources, height wraps the content
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(resources.getDimensionPixelSize(DimenRes.dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The same View instance is returned on every call, so a fragment instance should be shown
        // once.
        return contentView
    }
}

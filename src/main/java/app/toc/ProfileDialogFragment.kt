/*
 * Shows the user's profile view in a dialog that is a fixed dimension wide and fills the height.
 * The view is built in onCreateView and told it was shown from "toc". It is paused and released in
 * onDestroyView.
 */
package app.toc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ads.ProfileView
import app.common.getThemeValue
import app.common.ViewUtils
import dialogs.PrivacyManagerFragment
import flipboard.activities.FlipboardActivity
import resources.R

class ProfileDialogFragment : PrivacyManagerFragment() {
    private var tocView: ProfileView? = null
    override fun onStart() {
        super.onStart()
        // With no dialog or window, the layout is left unchanged.
        dialog?.window?.setLayout(
            resources.getDimensionPixelSize(R.dimen.profileWidth),
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = ViewUtils.unwrapContext(inflater.context) as FlipboardActivity
        // The callback calls dismiss(), which lets the profile view close its own dialog.
        tocView = ProfileView(activity, { dismiss() }).apply {
            setBackgroundColor(context.getThemeValue(R.attr.background))
            onProfileShown(null, "toc")
        }
        // The !! cannot fail because tocView was assigned just above.
        return tocView!!
    }

    override fun onDestroyView() {
        // The view is paused before the reference is cleared, so the fragment no longer holds a
        // view that has been torn down.
        tocView?.onPause()
        tocView = null
        super.onDestroyView()
    }
}

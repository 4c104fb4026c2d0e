/*
 * Authorizes a token carried in a URI that arrives either through fragment arguments or from a
 * scanned QR code. Both paths meet in handleUri, which checks the URI shape and the network state,
 * calls authorizeToken off the main thread and shows the outcome in a dialog. The argument URI is
 * used once, on the first view creation, and then cleared.
 */
package app.ui

import actions.setTitleFromRes
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK
import app.resources.R.string as StringRes
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.zxing.integration.android.IntentIntegrator

class AuthorizeFragment : BaseFragment() {
    /**
     * Holds the argument URI until onCreateView uses it; it is null afterwards, or when no usable
     * Uri was passed.
     */
    private var tokenUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast yields null if the argument is missing or is not a Uri, and then nothing
        // is authorized on view creation.
        tokenUri = arguments?.get("extra_token_uri") as? Uri
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Clearing both the field and the arguments bundle keeps the token from being sent again
        // when the view or the fragment is recreated.
        tokenUri?.let {
            handleUri(activity, it)
            tokenUri = null
            arguments?.clear()
        }
        val view = inflater.inflate(ResourceIdsK.authorizeFragment, container, false)
        view.findViewById<View>(IdRes.scanButton).setOnClickListener { onScanButtonClick(it) }
        return view
    }

    private fun onScanButtonClick(view: View) {
        val scanner = IntentIntegrator(requireActivity())
        scanner.initiateScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Parsing returns null for activity results that do not belong to the scanner, and blank
        // or missing contents are ignored without any dialog.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        val scanResultContents = result?.contents
        if (!scanResultContents.isNullOrBlank()) {
            val tokenUri = Uri.parse(scanResultContents)
            handleUri(activity, tokenUri)
            this.tokenUri = null
        }
    }

    companion object {
        private fun handleUri(context: Context?, tokenUri: Uri) {
            // With no activity attached there is nothing to show dialogs on, so the URI is dropped
            // silently.
            if (context == null) {
                return
            }
            if (tokenUri.scheme == "flipboard" && tokenUri.host == "authorize") {
                if (!FlipboardManager.instance.networkMonitor.isConnected()) {
                    val alert = MaterialAlertDialogBuilder(context)
                    alert.setTitleFromRes(StringRes.authorizeErrorTitle)
                    alert.setMessage(StringRes.noNetworkMessage)
                    alert.setPositiveButton(StringRes.ok, null)
                    alert.show()
                } else {
                    // This is null when the query has no token parameter, and the value is sent as
                    // is.
                    val token = tokenUri.getQueryParameter("token")
                    val authorizeObservable = FlipboardManager.instance.flapClient.client.authorizeToken(token)
                            .subscribeOnIo()
                            .observeOnMainThread()

                    authorizeObservable
                            .onErrorReturn { authorizeError<Any>(it) }
                            .subscribe { showAuthorizeResult(context, it) }
                }
            } else {
                val alert = MaterialAlertDialogBuilder(context)
                alert.setTitleFromRes(StringRes.invalidCodeTitle)
                alert.setMessage(StringRes.invalidCodeMessage)
                alert.setPositiveButton(StringRes.ok, null)
                alert.show()
            }
        }

        private fun <T> authorizeError(t: Throwable): FlapObjectResult<T> {
            return FlapObjectResult()
        }

        private fun showAuthorizeResult(context: Context, result: FlapObjectResult<*>) {
            if (result.success) {
                val alert = MaterialAlertDialogBuilder(context)
                alert.setTitleFromRes(StringRes.authorizeSuccessTitle)
                alert.setPositiveButton(StringRes.ok, null)
                alert.show()
            } else {
                val alert = MaterialAlertDialogBuilder(context)
                alert.setTitleFromRes(StringRes.authorizeErrorTitle)
                alert.setMessage(StringRes.authorizeErrorMessage)
                alert.setPositiveButton(StringRes.ok, null)
                alert.show()
            }

        }

        @JvmStatic
        fun newInstance(tokenUri: Uri): AuthorizeFragment {
            val fragment = AuthorizeFragment()
            val arguments = Bundle()
            arguments.putParcelable("extra_token_uri", tokenUri)
            fragment.arguments = arguments
            return fragment
        }
    }
}

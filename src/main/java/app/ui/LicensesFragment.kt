/*
 * Builds a WebView in code, without a layout resource, and points it at a page packaged with the
 * app. The companion's newInstance is a plain no-argument factory callable from Java.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

/**
 * This class loads the licenses.html page and displays it in a webview.
 */
class LicensesFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val webView = WebView(inflater.context)
        webView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        webView.loadUrl("file:///android_asset/licenses.html")
        return webView
    }

    companion object {
        @JvmStatic
        fun newInstance(): LicensesFragment = LicensesFragment()
    }
}

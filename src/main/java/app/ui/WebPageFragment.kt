/*
 * Shows a URL from the fragment arguments in an FLWebView with an animated progress bar. onCreate
 * classifies the URL against the configured terms, privacy and account-help URLs. For a recognized
 * URL it logs a usage event there and another in onDestroy. onActivityCreated adds a toolbar help
 * button only for the account-help type. Link clicks go through handleUri, which passes
 * FLWebView's listed schemes and mailto links to other handlers and lets the WebView load
 * everything else. Create the fragment with newInstance, since onCreate and onCreateView both need
 * the URL argument.
 */
package app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import actions.AppNavigator
import app.common.ViewUtils
import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK
import app.resources.R.string as StringRes
import flipboard.gui.FLWebView
import flipboard.gui.FlipboardWebChromeClient
import flipboard.service.ConfigManager
import flipboard.toolbox.usage.UsageEvent

class WebPageFragment : BaseFragment() {

    /**
     * Null for any other URL; in that case no usage events are logged and no toolbar button is
     * added.
     */
    private var urlType: String? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreate, so urlType is already set here.
        if (urlType == "forget_username_pwd") {
            val flipboardActivity = activityOrNull
            val actionBar: ViewGroup? = flipboardActivity?.getToolbar()
            if (actionBar != null) {
                // The toolbar is passed as the parent only for layout params; the button is
                // attached by the later addView call.
                val button = LayoutInflater.from(context).inflate(
                    ResourceIdsK.toolbar_text_button, actionBar, false) as TextView
                button.setText(StringRes.account_help_action)
                button.setOnClickListener { openDetail() }
                actionBar.addView(button)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if the fragment was created without an arguments bundle.
        val url = arguments!!.getString(ARGUMENT_URL)?:""
        // Terms and privacy need an exact match, but the account-help URL only has to be contained
        // in the URL, so extra path or query text still matches.
        urlType = when(url) {
            ConfigManager.config.termsOfUseURLString -> "tos"
            ConfigManager.config.privacyPolicyURLString -> "privacy_policy"
            else -> if (url.contains(ConfigManager.config.accountHelpURLString)) {
                "forget_username_pwd"
            } else {
                null
            }
        }

        if (urlType != null) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, urlType).submit()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(ResourceIdsK.web_page, container, false)
        val progressBar = rootView.findViewById<ProgressBar>(IdRes.web_progress_bar)
        val webView = rootView.findViewById<FLWebView>(IdRes.web_view)
        webView.setWebChromeClient(ProgressChromeClient(progressBar, this))
        webView.setWebViewClient(object : WebViewClient() {

            override fun onReceivedError(view: WebView, request: WebResourceRequest,error: WebResourceError) {
                super.onReceivedError(view, request, error)

                // Resets the bar so it does not stay partly filled after a failed load.
                progressBar.progress = 0
            }

            // String-based overload; the WebResourceRequest overload below serves API 24 and
            // later, and both route through handleUri.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri: Uri = Uri.parse(url)
                val context: Context = view.context
                if (handleUri(context, uri)) {
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val context: Context = view.context
                val uri: Uri = request.getUrl()
                if (handleUri(context, uri)) {
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            } })
        // Unlike onCreate, a missing URL here throws IllegalArgumentException.
        val urlToOpen = requireNotNull(arguments?.getString(ARGUMENT_URL))
        webView.loadUrl(urlToOpen)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        if (urlType != null) {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, urlType).submit()
        }
    }

    /**
     * Returns whether the URI was handled here.
     */
    private fun handleUri(context: Context, uri: Uri): Boolean {
        val handled: Boolean
        val scheme = uri.getScheme()
        if (FLWebView.handledSchemes.contains(scheme)) {
            ViewUtils.openUri(context, uri)
            // Returning true stops the WebView from loading the URI itself.
            handled = true
        } else if ("mailto" == scheme) {
            val i = Intent(Intent.ACTION_SENDTO)
            i.setType("text/html")
            i.setData(uri)
            context.startActivity(i)
            handled = true
        } else {
            handled = false
        }
        return handled
    }

    private fun openDetail() {
        AppNavigator.openHelp(requireActivity(), "detail")
    }

    class ProgressChromeClient(private val bar: ProgressBar, private val webPage: WebPageFragment) : FlipboardWebChromeClient() {

        /**
         * One listener instance is shared by every progress animator this client starts.
         */
        val animationListener = ProgressResetListener(bar)

        /**
         * A page calling window.close() finishes the hosting activity, if the fragment is still
         * attached.
         */
        override fun onCloseWindow(window: WebView) {
            val activity = webPage.activity
            activity?.finish()
        }

        override fun onProgressChanged(view: WebView, progress: Int) {
            super.onProgressChanged(view, progress)
            // Animates from the bar's current value to the new progress over 100 ms, slowing
            // toward the end.
            val animator = ObjectAnimator.ofInt(bar, "progress", progress)
            animator.duration = 100
            animator.interpolator = DecelerateInterpolator()
            animator.addListener(animationListener)
            animator.start()
        }

        class ProgressResetListener(private val bar: ProgressBar) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Once a load reaches 100, the bar is emptied again after the animation finishes.
                if (bar.progress == 100) {
                    bar.progress = 0
                }
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(url: String, navFrom: String): WebPageFragment {
            val fragment = WebPageFragment()
            val args = Bundle()
            args.putString(ARGUMENT_URL, url)
            args.putString(ARGUMENT_NAVIGATED_FROM, navFrom)
            fragment.arguments = args
            return fragment
        }

        private const val ARGUMENT_URL = "extra_url"
        private const val ARGUMENT_NAVIGATED_FROM = "extra_nav_from"
    }
}

package flipboard.gui.item;

import android.content.Context;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import flipboard.gui.FLWebView;
import flipboard.model.FeedItem;
import flipboard.util.FlipWebViewClient;
import res.R;

/**
 * Shows an item's web page (its AMP page when it has one), or any URL or HTML, in a web view that
 * reports page loads to the listener, under the item's bar: the toolbar and, on tablets, the
 * social bar, which the listener sets up once the view is shown (onPageReady).
 */
public class WebItemView extends LinearLayout {

    private final FLWebView webView;
    private final FlipWebViewClient flWebViewClient;
    private final FlipWebViewClient.PageLoadListener listener;
    private boolean readyReported;

    public WebItemView(Context context, FlipWebViewClient.PageLoadListener listener) {
        this(context, null, listener);
    }

    public WebItemView(Context context, FeedItem item, FlipWebViewClient.PageLoadListener listener) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.web_item_view, this);
        this.listener = listener;
        webView = new FLWebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        flWebViewClient = new FlipWebViewClient(context, null, item);
        flWebViewClient.setListener(listener);
        webView.setWebViewClient(flWebViewClient);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        if (item != null) {
            String url = item.isAMP() ? item.getSourceAMPURL() : item.getSourceURL();
            if (url != null) {
                loadUrl(url, true);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!readyReported) {
            readyReported = true;
            listener.onPageReady();
        }
    }

    public void loadUrl(String url, boolean useWideViewport) {
        webView.getSettings().setUseWideViewPort(useWideViewport);
        webView.getSettings().setLoadWithOverviewMode(useWideViewport);
        webView.loadUrl(url);
    }

    public void loadHtml(String html) {
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public FLWebView getWebView() {
        return webView;
    }

    public FlipWebViewClient getFlWebViewClient() {
        return flWebViewClient;
    }

    /** Goes back in the page history; false when there is nothing to go back to. */
    public boolean consumeBackPress() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}

/*
 * Wraps the app's WebView callbacks to time page loads, serve cached bytes in place of network
 * fetches, and route clicked links to app screens, other apps or the WebView itself. Load timing
 * runs through loadStartTime, which markPaused and markResumed shift so that paused time is not
 * counted, and which onPageFinished turns into a duration for the PageLoadListener. The
 * initialPage flag is true until the first non-adjust.com page finishes; while it is true, leaving
 * for another app calls onExternalNavigation. shouldInterceptRequest chooses whether to look in
 * the caches, rewriteFlipmagUrl may swap in a remembered script URL, and loadCachedResource builds
 * the response and updates CoverItemUtils counters.
 */
package flipboard.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import actions.CrashLogger;
import actions.HttpCache;
import actions.VideoPostUsage;

import app.button.ButtonLinkHandler;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.common.ViewUtils;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLWebView;
import flipboard.gui.FlipToast;
import flipboard.json.JsonUtils;
import flipboard.model.FeedItem;
import flipboard.service.ConfigSettingsKt;
import flipboard.service.CoverItemUtils;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import app.resources.R;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class FlipWebViewClient extends WebViewClient {
    public static final FlipLog log = FlipLog.getLogger("FLWebViewClient");
    /**
     * Finds youtube.com/watch?v= links, or vimeo.com links whose text ends up with a digit later
     * in the URL; shouldOverrideUrlLoading hands these to the video player instead of the WebView.
     */
    private static final Pattern videoPattern = Pattern.compile("(.*youtube.com/watch\\?v=.*)|(.*vimeo.com/.*\\d+)");
    /**
     * Tested against the last path segment only, e.g. "flipmag-core.js".
     */
    private static final Pattern flipmagScriptPattern = Pattern.compile("flipmag-.*.js");
    /**
     * Read from config once in the constructor; when true, image URLs are looked up in the cache
     * even while online.
     */
    private final boolean allowImageData;
    /**
     * When true, every intercepted request tries the cache first, whatever the network state.
     */
    private final boolean allowPreloadedContent;
    /**
     * Debug users get Crashlytics breadcrumbs for each callback and never get cached responses.
     */
    private final boolean debugUser;
    private final FeedItem item;
    /**
     * Dereferenced without a null check in onPageStarted and onPageFinished, so setListener must
     * be called before any page loads off the item's source or any timed load finishes.
     */
    private PageLoadListener listener;
    protected Context context;
    private String referrer;
    private boolean showErrors;
    private boolean initialPage = true;
    /**
     * Start of the load being timed, or -1 while none is.
     */
    private long loadStartTime = -1;
    private long totalLoadTime = 0;
    /**
     * Set by markPaused and reset to -1 by markResumed.
     */
    private long pauseStartTime = -1;

    /**
     * Sum of every load duration reported by onPageFinished since construction.
     */
    public long getTotalLoadTime() {
        return this.totalLoadTime;
    }

    public void markPaused() {
        this.pauseStartTime = System.currentTimeMillis();
    }

    /**
     * Shifts the start time forward by the paused interval so the pause is not counted. Example:
     * load starts at 1000, pause at 3000, resume at 5000 gives a start of 3000, so a finish at
     * 6000 records 3000 ms, not 5000. Without a matching markPaused this does nothing.
     */
    public void markResumed() {
        if (this.pauseStartTime >= 0) {
            long pausedDuration = System.currentTimeMillis() - this.pauseStartTime;
            log.debug("Site was paused for: %s ms", Long.valueOf(pausedDuration));
            if (this.loadStartTime >= 0) {
                this.loadStartTime += pausedDuration;
            }
            this.pauseStartTime = -1L;
        }
    }

    /**
     * Hook for subclasses; json is the URL with the "flipmag:" prefix removed. The return value is
     * ignored by shouldOverrideUrlLoading.
     */
    protected boolean handleFlipmagScheme(String json, Uri uri, WebView webView) throws UnsupportedEncodingException {
        return false;
    }

    /**
     * "request-app-sign-out" resets the session and needs the context to be a FlipboardActivity;
     * any other payload goes to the app URL handler, with the referrer taken from the "from" query
     * parameter.
     */
    protected boolean handleFlipboardScheme(String json, Uri uri, WebView webView) throws UnsupportedEncodingException {
        if ("request-app-sign-out".equals(json)) {
            FlipboardManager.getSharedInstance().resetSession((FlipboardActivity) this.context);
            return true;
        }
        return FlipboardUrlHandler.handleUrl(this.context, uri, getReferrerFrom(uri), null);
    }

    /**
     * Hook for subclasses, called when a link opens another app while the first page is still
     * showing.
     */
    public void onExternalNavigation() {
    }

    /**
     * Hook for subclasses, given the back/forward list size each time a page finishes while the
     * page is still the first one.
     */
    public void onBackForwardChanged(int historySize) {
    }

    public void setListener(PageLoadListener pageLoadListener) {
        this.listener = pageLoadListener;
    }

    @Override // android.webkit.WebViewClient
    public void onLoadResource(WebView webView, String url) {
        // Keeps the network monitor's current URL on the latest subresource as well as the latest
        // page.
        super.onLoadResource(webView, url);
        FlipboardManager.getSharedInstance().getNetworkMonitor().setCurrentUrl(url);
    }

    @Override // android.webkit.WebViewClient
    public void onPageFinished(WebView webView, String url) {
        // A duration is recorded only when a start time is set, there is an item, and progress has
        // reached 100; this ignores finished events that fire before the whole page has loaded.
        if (this.loadStartTime > -1 && this.item != null && webView.getProgress() == 100) {
            long loadTime = System.currentTimeMillis() - this.loadStartTime;
            this.totalLoadTime += loadTime;
            this.listener.onLoadTimeRecorded(loadTime);
            this.loadStartTime = -1L;
        }
        if (this.initialPage) {
            WebBackForwardList history = webView.copyBackForwardList();
            if (history != null) {
                onBackForwardChanged(history.getSize());
            }
        } else if (isOffSourcePage(webView) && webView.getProgress() == 100) {
            this.listener.onPageInvalid();
            this.loadStartTime = System.currentTimeMillis();
        }
        HttpUrl pageUrl = HttpUrl.parse(url);
        // The page only stays "initial" while passing through adjust.com deep-link redirects.
        this.initialPage = (pageUrl != null && "adjust.com".equals(pageUrl.topPrivateDomain()) && (pageUrl.queryParameterNames().contains("deep_link") || pageUrl.queryParameterNames().contains("redirect"))) & this.initialPage;
        if (this.debugUser) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient - onPageFinished - Url: %s", url));
        }
    }

    @Override // android.webkit.WebViewClient
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        FlipboardManager.getSharedInstance().getNetworkMonitor().setCurrentUrl(url);
        if (isOffSourcePage(webView)) {
            this.listener.onExternalPageStarted();
        }
        if (this.debugUser) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient - onPageStarted - Url: %s", url));
        }
    }

    @Override // android.webkit.WebViewClient
    @TargetApi(23)
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);
        int errorCode = webResourceError.getErrorCode();
        String description = webResourceError.getDescription().toString();
        String requestUrl = webResourceRequest.getUrl().toString();
        log.debug("Error code: %d - %s - %s", Integer.valueOf(errorCode), description, requestUrl);
        if (this.debugUser) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient onReceivedError: %d Description: %s", Integer.valueOf(errorCode), description));
        }
        // Only the main frame's failure blanks the page and shows a toast; subresource errors are
        // logged only. The context must be a FlipboardActivity.
        if (this.showErrors && requestUrl.equals(webView.getUrl())) {
            webView.loadUrl("about:blank");
            if (!FlipboardManager.getSharedInstance().getNetworkMonitor().isNetworkAvailable()) {
                FlipToast.showError((FlipboardActivity) this.context, this.context.getResources().getString(R.string.noNetworkMessage));
            } else {
                FlipToast.showError((FlipboardActivity) this.context, this.context.getResources().getString(R.string.pageLoadErrorMessage));
            }
        }
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
        if (this.debugUser) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient onReceivedHttpError: %s", webResourceResponse.getReasonPhrase()));
        }
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // The base implementation cancels the request, so pages with certificate errors do not
        // load; this override only adds a breadcrumb for debug users.
        super.onReceivedSslError(webView, sslErrorHandler, sslError);
        if (this.debugUser) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient onReceivedSslError: %s", sslError.toString()));
        }
    }

    @Override // android.webkit.WebViewClient
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        // Any URL that OkHttp cannot parse leaves httpUrl null; the failure is reported and the
        // request then goes to the network.
        String url = webResourceRequest.getUrl().toString();
        HttpUrl httpUrl = null;
        WebResourceResponse cachedResponse = null;
        try {
            httpUrl = HttpUrl.parse(url);
        } catch (Throwable e) {
            CrashLogger.report(e, null);
        }
        // Cached content is served when offline, when preloaded content is allowed, or for shareable images.
        boolean offline = !FlipboardManager.getSharedInstance().getNetworkMonitor().isConnected();
        boolean useCache = httpUrl != null && this.allowImageData && isImageUrl(httpUrl);
        if (offline || this.allowPreloadedContent || useCache) {
            useCache = true;
        }
        // Example: offline, a request for ".../flipmag-core.js" is rewritten to the last script
        // URL saved while online and looked up in HttpCache. A null result from the cache lookup
        // falls through to the default handling.
        if (!this.debugUser && useCache) {
            try {
                HttpUrl resolvedUrl = rewriteFlipmagUrl(httpUrl);
                if (resolvedUrl != null) {
                    cachedResponse = loadCachedResource(resolvedUrl);
                }
            } catch (Throwable e) {
                CrashLogger.report(e, null);
            }
        }
        return cachedResponse == null ? super.shouldInterceptRequest(webView, url) : cachedResponse;
    }

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
        if (url.startsWith("file://")) {
            return true;
        }
        // When the button handler can open the link it takes over; its callback loads the URL in
        // this WebView, which is the fallback path.
        if (ButtonLinkHandler.canOpenWithButton(url, false, this.referrer, this.item, false, false, false, false)) {
            ButtonLinkHandler.openUrl(url, this.context, null, this.item, "", false, false, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    webView.loadUrl(url);
                    return null;
                }
            });
            return true;
        }
        Uri parsed = Uri.parse(url);
        String scheme = parsed.getScheme();
        // Schemes in webViewSchemes are handled in this branch; returning false from it lets the
        // WebView load the URL itself.
        if (FLWebView.webViewSchemes.contains(scheme)) {
            if (url.startsWith("flipmag:")) {
                ViewUtils.runJavascript(webView, "FLBridge.setReady(true);");
                try {
                    // 8 is the length of "flipmag:", so only the payload after the scheme is
                    // passed on. The bridge is marked ready before the payload is handled.
                    handleFlipmagScheme(url.substring(8), parsed, webView);
                } catch (UnsupportedEncodingException e) {
                    FlipLog.mainLogger.errorException(e);
                }
                return true;
            }
            if (url.startsWith("flipboard:")) {
                ViewUtils.runJavascript(webView, "FLBridge.setReady(true);");
                try {
                    // 10 is the length of "flipboard:".
                    handleFlipboardScheme(url.substring(10), parsed, webView);
                } catch (UnsupportedEncodingException e) {
                    FlipLog.mainLogger.errorException(e);
                }
                return true;
            }
            if (url.startsWith("mailto:")) {
                Intent intent = new Intent("android.intent.action.SENDTO");
                intent.setType("text/html");
                intent.setData(Uri.parse(url));
                if (ViewUtils.canHandleIntent(this.context, intent)) {
                    this.context.startActivity(intent);
                } else if (this.showErrors) {
                    FlipToast.showError((FlipboardActivity) this.context, this.context.getString(R.string.noEmailAppMessage));
                }
                return true;
            }
            // Links the app can map to its own screens open there with "detail" as the navigation
            // source, before the video and app-intent checks.
            if (FlipboardUrlHandler.handleUrl(this.context, parsed, "detail", null)) {
                return true;
            }
            if (videoPattern.matcher(url).find()) {
                FeedItem feedItem = this.item;
                String itemId = null;
                String sectionId = feedItem != null ? feedItem.getSectionID() : null;
                FeedItem feedItem2 = this.item;
                if (feedItem2 != null) {
                    itemId = feedItem2.getIdString();
                }
                VideoPostUsage.openVideo(this.context, sectionId, null, itemId, null, url, "detail", false, false, null, null);
                return true;
            }
            // Looks for another installed app for the URL, passing the app's own package name and
            // a configured blacklist. If starting it throws, false is returned and the WebView
            // loads the URL.
            Intent appIntent = ViewUtils.getAppIntentForUrl(this.context, url, FlipboardManager.getSharedInstance().getResources().getString(R.string.appPackageName), ConfigSettingsKt.getConfigSetting().getWebViewAppIntentBlacklist());
            if (appIntent != null) {
                try {
                    this.context.startActivity(appIntent);
                    if (this.initialPage) {
                        onExternalNavigation();
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        }
        // Set when the page was left for another app or the link could not be opened at all.
        boolean leftPage = false;
        if ("intent".equals(scheme)) {
            try {
                // Clearing component and selector and adding BROWSABLE means a web page cannot aim
                // the intent at a named component; it resolves only through browsable filters.
                Intent parsedIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                parsedIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                parsedIntent.setComponent(null);
                parsedIntent.setSelector(null);
                if (ViewUtils.canHandleIntent(this.context, parsedIntent)) {
                    this.context.startActivity(parsedIntent);
                    leftPage = true;
                } else {
                    String fallbackUrl = parsedIntent.getStringExtra("browser_fallback_url");
                    String fallbackScheme = fallbackUrl != null ? Uri.parse(fallbackUrl).getScheme() : null;
                    if ("http".equalsIgnoreCase(fallbackScheme) || "https".equalsIgnoreCase(fallbackScheme)) {
                        webView.loadUrl(fallbackUrl);
                    } else {
                        leftPage = true;
                    }
                }
            } catch (URISyntaxException e) {
                FlipLog logChannel = FlipLog.mainLogger;
                logChannel.errorException(e);
                FlipToast.showError((FlipboardActivity) this.context, this.context.getString(R.string.cannotOpenLinkMessage));
                leftPage = true;
            }
        } else if (FLWebView.externalSchemes.contains(scheme)) {
            ViewUtils.openInExternalApp(this.context, parsed);
            leftPage = true;
        }
        if (leftPage && this.initialPage) {
            onExternalNavigation();
        }
        // Links with schemes outside webViewSchemes are never loaded by the WebView, even when no
        // branch above handles them.
        return true;
    }

    /**
     * Only reachable through the public constructor, which always passes true for showErrors. The
     * debug flag depends on the signed-in user's uid being in the configured debug list.
     */
    private FlipWebViewClient(Context context, String referrer, FeedItem feedItem, boolean showErrors) {
        boolean isDebugUser = ConfigSettingsKt.getConfigSetting().getDebugUsers().contains(FlipboardManager.getSharedInstance().getUser().uid);
        this.debugUser = isDebugUser;
        this.context = context;
        this.showErrors = showErrors;
        this.referrer = referrer;
        this.item = feedItem;
        this.allowPreloadedContent = ConfigSettingsKt.getConfigSetting().getAllowUsingPreloadedArticleContent();
        this.allowImageData = ConfigSettingsKt.getConfigSetting().getAllowSharingImageData();
        if (isDebugUser) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient - constructor - item: %s", JsonUtils.toJson(feedItem)));
        }
    }

    /**
     * Images come from the image loader's bytes and everything else from HttpCache. Null is
     * returned, so the request goes to the network, when nothing is cached, the bytes are empty,
     * or there is no content type.
     */
    private WebResourceResponse loadCachedResource(HttpUrl httpUrl) {
        Pair<byte[], MediaType> cache;
        AtomicInteger requestCounter;
        AtomicLong byteCounter;
        if (isImageUrl(httpUrl)) {
            cache = ImageLoader.newBuilder(this.context).load(httpUrl.toString()).fetchBytes();
        } else {
            cache = HttpCache.getFromCache(httpUrl.toString());
        }
        String charsetName = null;
        String contentType = null;
        byte[] data = null;
        if (cache != null) {
            data = cache.first;
            contentType = getContentType(cache.second);
            charsetName = getCharsetName(cache.second);
        }
        if (data == null || contentType == null || data.length <= 0) {
            return null;
        }
        // Each hit counts one request and its bytes toward image, flipmag or web totals. Non-image
        // content is counted as flipmag only when the item is a flipmag item.
        if (!contentType.startsWith("image")) {
            FeedItem feedItem = this.item;
            if (feedItem == null || !feedItem.isFlipmagItem()) {
                requestCounter = CoverItemUtils.webRequestCount;
                byteCounter = CoverItemUtils.webBytes;
            } else {
                requestCounter = CoverItemUtils.flipmagRequestCount;
                byteCounter = CoverItemUtils.flipmagBytes;
            }
        } else {
            requestCounter = CoverItemUtils.imageRequestCount;
            byteCounter = CoverItemUtils.imageBytes;
        }
        requestCounter.incrementAndGet();
        byteCounter.addAndGet(data.length);
        return new WebResourceResponse(contentType, charsetName, new ByteArrayInputStream(data));
    }

    /**
     * Example: a URI with "?from=feed" gives "feed"; a null URI or a missing or empty parameter
     * gives "articleDetailView".
     */
    private static String getReferrerFrom(Uri uri) {
        String queryParameter;
        return (uri == null || (queryParameter = uri.getQueryParameter("from")) == null || TextUtils.isEmpty(queryParameter)) ? "articleDetailView" : queryParameter;
    }

    /**
     * Example: text/html; charset=utf-8 gives "text/html". If only the type is available, it is
     * returned alone.
     */
    private static String getContentType(MediaType mediaType) {
        if (mediaType != null) {
            String type = mediaType.type();
            String subtype = mediaType.subtype();
            if (type == null || subtype == null) {
                return type;
            }
            return type + "/" + subtype;
        }
        return null;
    }

    private static String getCharsetName(MediaType mediaType) {
        Charset charset;
        if (mediaType == null || (charset = mediaType.charset()) == null) {
            return null;
        }
        return charset.name();
    }

    // Remembers the latest flipmag script URL while connected and substitutes it when not.
    private static HttpUrl rewriteFlipmagUrl(HttpUrl httpUrl) {
        List<String> pathSegments;
        if (httpUrl != null && (pathSegments = httpUrl.pathSegments()) != null && !pathSegments.isEmpty() && flipmagScriptPattern.matcher(pathSegments.get(pathSegments.size() - 1)).matches()) {
            if (FlipboardManager.getSharedInstance().getNetworkMonitor().isConnected()) {
                FlipboardManager.getSharedInstance().getPrefs().edit().putString("latest_flipmag_url", httpUrl.toString()).apply();
            } else {
                httpUrl = HttpUrl.parse(FlipboardManager.getSharedInstance().getPrefs().getString("latest_flipmag_url", httpUrl.toString()));
            }
        }
        return httpUrl;
    }

    /**
     * Checks the suffix of the encoded path only, case-sensitively, so query strings do not affect
     * the result.
     */
    private static boolean isImageUrl(HttpUrl httpUrl) {
        String path = httpUrl.encodedPath();
        return path.endsWith("jpg") || path.endsWith("jpeg") || path.endsWith("png") || path.endsWith("gif");
    }

    public FlipWebViewClient(Context context, String referrer, FeedItem feedItem) {
        this(context, referrer, feedItem, true);
    }

    /**
     * True only when both the original URL and the item exist and the original URL matches neither
     * the item's source URL nor its AMP URL.
     */
    private boolean isOffSourcePage(WebView webView) {
        FeedItem feedItem;
        String originalUrl = webView.getOriginalUrl();
        return (originalUrl == null || (feedItem = this.item) == null || originalUrl.equals(feedItem.getSourceURL()) || originalUrl.equals(this.item.getSourceAMPURL())) ? false : true;
    }

    /**
     * Receives load events from this client: an external page starting, a recorded load duration
     * in ms, and a finished page that is off the item's source.
     */
    public interface PageLoadListener {
        void onExternalPageStarted();

        void onLoadTimeRecorded(long loadTime);

        void onPageInvalid();

        void onPageReady();
    }
}

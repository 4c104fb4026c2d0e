package flipboard.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Collection;
import java.util.Collections;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Shows an MRAID ad creative in a web view. The page gets a small {@code mraid} object; the ad's
 * calls to it come back as {@code mraid://} navigations, which this view turns into the native
 * callbacks (open, tel, sms, play video, expand, close). {@link MraidBridge} sends the view's state
 * back to the page.
 */
public class MraidView extends FrameLayout {

    /**
     * Each value is the lowercase state name the page-side script uses.
     */
    public enum State {
        LOADING("loading"), DEFAULT("default"), EXPANDED("expanded"), HIDDEN("hidden");

        public final String value;

        State(String value) {
            this.value = value;
        }
    }

    public enum PlacementType {
        INLINE("inline"), INTERSTITIAL("interstitial");

        public final String value;

        PlacementType(String value) {
            this.value = value;
        }
    }

    public enum Feature {
        TEL("tel"), SMS("sms"), CALENDAR("calendar"), STORE_PICTURE("storePicture"), INLINE_VIDEO("inlineVideo");

        public final String value;

        Feature(String value) {
            this.value = value;
        }
    }

    private static final String MRAID_JS = "(function(){"
            + "var m=window.mraid={},state='loading',placement='inline',viewable=false,supports={},listeners={},"
            + "pos={x:0,y:0,width:0,height:0},screen={width:0,height:0};"
            + "m.LogLevelEnum={DEBUG:0,INFO:1,WARNING:2,ERROR:3};m.logLevel=3;"
            + "function fire(e,a){(listeners[e]||[]).slice().forEach(function(l){l.apply(null,a);});}"
            + "function call(c,u){window.location='mraid://'+c+(u?'?url='+encodeURIComponent(u):'');}"
            + "m.getVersion=function(){return '2.0';};"
            + "m.addEventListener=function(e,l){(listeners[e]=listeners[e]||[]).push(l);};"
            + "m.removeEventListener=function(e,l){var a=listeners[e]||[];var i=a.indexOf(l);if(!l){listeners[e]=[];}else if(i>=0){a.splice(i,1);}};"
            + "m.getState=function(){return state;};"
            + "m.getPlacementType=function(){return placement;};"
            + "m.isViewable=function(){return viewable;};"
            + "m.supports=function(f){return !!supports[f];};"
            + "m.getCurrentPosition=function(){return pos;};"
            + "m.getScreenSize=function(){return screen;};"
            + "m.getMaxSize=function(){return screen;};"
            + "m.open=function(u){call('open',u);};"
            + "m.playVideo=function(u){call('playVideo',u);};"
            + "m.expand=function(){call('expand');};"
            + "m.close=function(){call('close');};"
            + "m.useCustomClose=function(){};"
            + "m.fireReadyEvent=function(){fire('ready',[]);};"
            + "m.fireStateChangeEvent=function(s){state=s;fire('stateChange',[s]);};"
            + "m.fireViewableChangeEvent=function(v){viewable=v;fire('viewableChange',[v]);};"
            + "m.setCurrentPosition=function(x,y,w,h){pos={x:x,y:y,width:w,height:h};fire('sizeChange',[w,h]);};"
            + "m.setSupports=function(f,v){supports[f]=v;};"
            + "m.setPlacementType=function(p){placement=p;};"
            + "m.setScreenSize=function(w,h){screen={width:w,height:h};};"
            + "})();";

    private final WebView webView;
    private final MraidBridge bridge = new MraidBridge(this);
    private State state = State.LOADING;
    /**
     * What the page was last told, which lets state changes be sent only when state differs from
     * it; loadContent resets both fields to LOADING.
     */
    private State lastReportedState = State.LOADING;
    /**
     * Taken from the first layout with a non-empty area and kept after that; currentPosition
     * follows every layout.
     */
    private final Rect defaultPosition = new Rect();
    private final Rect currentPosition = new Rect();
    /**
     * Empty by default, so tel: and sms: links go to the browser callback until features are set.
     */
    private Collection<Feature> supportedFeatures = Collections.emptySet();
    private Function1<String, String> userAgentFormatter;
    private Function1<String, Unit> mraidNativeFeatureOpenBrowser;
    private Function1<String, Unit> mraidNativeFeatureCallTel;
    private Function1<String, Unit> mraidNativeFeatureSendSms;
    private Function1<String, Unit> mraidNativeFeaturePlayVideo;
    private Function0<Unit> mraidViewLoaded;
    private Function0<Unit> mraidViewExpanded;
    private Function0<Unit> mraidViewClosed;
    /**
     * Guards the setup in onLoaded against later page-finished events, and until it is set the web
     * view loads other navigations itself.
     */
    private boolean pageLoaded;

    public MraidView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public MraidView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation; handleUrl decides which ones the view
                // takes over.
                return handleUrl(request.getUrl());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                onLoaded();
            }
        });
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public WebView getWebView() {
        return webView;
    }

    public Collection<Feature> getSupportedFeatures() {
        return supportedFeatures;
    }

    public void setSupportedFeatures(Collection<Feature> supportedFeatures) {
        this.supportedFeatures = supportedFeatures;
    }

    public Function1<String, String> getUserAgentFormatter() {
        return userAgentFormatter;
    }

    public void setUserAgentFormatter(Function1<String, String> userAgentFormatter) {
        this.userAgentFormatter = userAgentFormatter;
    }

    public Function1<String, Unit> getMraidNativeFeatureOpenBrowser() {
        return mraidNativeFeatureOpenBrowser;
    }

    public void setMraidNativeFeatureOpenBrowser(Function1<String, Unit> callback) {
        mraidNativeFeatureOpenBrowser = callback;
    }

    public Function1<String, Unit> getMraidNativeFeatureCallTel() {
        return mraidNativeFeatureCallTel;
    }

    public void setMraidNativeFeatureCallTel(Function1<String, Unit> callback) {
        mraidNativeFeatureCallTel = callback;
    }

    public Function1<String, Unit> getMraidNativeFeatureSendSms() {
        return mraidNativeFeatureSendSms;
    }

    public void setMraidNativeFeatureSendSms(Function1<String, Unit> callback) {
        mraidNativeFeatureSendSms = callback;
    }

    public Function1<String, Unit> getMraidNativeFeaturePlayVideo() {
        return mraidNativeFeaturePlayVideo;
    }

    public void setMraidNativeFeaturePlayVideo(Function1<String, Unit> callback) {
        mraidNativeFeaturePlayVideo = callback;
    }

    public Function0<Unit> getMraidViewLoaded() {
        return mraidViewLoaded;
    }

    public void setMraidViewLoaded(Function0<Unit> callback) {
        mraidViewLoaded = callback;
    }

    public Function0<Unit> getMraidViewExpanded() {
        return mraidViewExpanded;
    }

    public void setMraidViewExpanded(Function0<Unit> callback) {
        mraidViewExpanded = callback;
    }

    public Function0<Unit> getMraidViewClosed() {
        return mraidViewClosed;
    }

    public void setMraidViewClosed(Function0<Unit> callback) {
        mraidViewClosed = callback;
    }

    /**
     * Loads the ad's markup with the mraid object in front of it. Pre-embedded ads carry their own
     * measurement script; the caller starts that session once the view is loaded.
     */
    public void loadContent(String script, boolean preEmbedded) {
        // Resetting these lets the next page finish run the setup again and compare state against
        // LOADING.
        pageLoaded = false;
        state = State.LOADING;
        lastReportedState = State.LOADING;
        if (userAgentFormatter != null) {
            webView.getSettings().setUserAgentString(userAgentFormatter.invoke(webView.getSettings().getUserAgentString()));
        }
        // The script goes before the ad markup so window.mraid exists when the creative runs; the
        // markup is inserted as given.
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<script>" + MRAID_JS + "</script></head><body style=\"margin:0;padding:0\">"
                + script + "</body></html>";
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /** Collapses an expanded ad, or hides one in its default state. */
    public void close() {
        // EXPANDED goes back to DEFAULT and reports the close; DEFAULT goes to HIDDEN and the view
        // disappears; LOADING and HIDDEN are left as they are.
        if (state == State.EXPANDED) {
            state = State.DEFAULT;
            bridge.fireStateChangeIfChanged();
            if (mraidViewClosed != null) {
                mraidViewClosed.invoke();
            }
        } else if (state == State.DEFAULT) {
            state = State.HIDDEN;
            bridge.fireStateChangeIfChanged();
            setVisibility(View.GONE);
        }
    }

    public void destroy() {
        // The web view is removed from the layout before it is destroyed; the view cannot load
        // content afterwards.
        removeView(webView);
        webView.destroy();
    }

    private void expand() {
        // Expansion works only from DEFAULT, so calls before load, or while already expanded or
        // hidden, are ignored.
        if (state != State.DEFAULT) {
            return;
        }
        state = State.EXPANDED;
        bridge.fireStateChangeIfChanged();
        if (mraidViewExpanded != null) {
            mraidViewExpanded.invoke();
        }
    }

    private void onLoaded() {
        if (pageLoaded) {
            return;
        }
        pageLoaded = true;
        // DEFAULT is set before the bridge pushes anything, so the state change below reports
        // DEFAULT. The ready event comes after placement, features, size and position are sent, so
        // ready listeners read filled-in values.
        state = State.DEFAULT;
        bridge.setLogLevelError();
        bridge.setPlacementInline();
        bridge.sendSupportedFeatures();
        bridge.sendScreenSize();
        bridge.sendDefaultPosition();
        bridge.fireStateChangeIfChanged();
        bridge.fireReadyEvent();
        bridge.fireViewableChangeEvent(isShown());
        if (mraidViewLoaded != null) {
            mraidViewLoaded.invoke();
        }
    }

    private boolean handleUrl(Uri uri) {
        if ("mraid".equals(uri.getScheme())) {
            String url = uri.getQueryParameter("url");
            String command = uri.getHost();
            if ("open".equals(command) && url != null) {
                open(url);
            } else if ("playVideo".equals(command) && url != null && mraidNativeFeaturePlayVideo != null) {
                mraidNativeFeaturePlayVideo.invoke(url);
            } else if ("expand".equals(command)) {
                expand();
            } else if ("close".equals(command)) {
                close();
            }
            return true;
        }
        // Before the first load finishes, navigations load in the web view; after that they count
        // as the ad's clicks and go to open.
        if (!pageLoaded) {
            return false;
        }
        open(uri.toString());
        return true;
    }

    private void open(String url) {
        // tel: and sms: go to their own callbacks only when the feature is listed; if it is listed
        // but the callback is null, nothing happens. Example: "sms:123" without SMS in the
        // features goes to the browser callback.
        if (url.startsWith("tel:") && supportedFeatures.contains(Feature.TEL)) {
            if (mraidNativeFeatureCallTel != null) {
                mraidNativeFeatureCallTel.invoke(url);
            }
        } else if (url.startsWith("sms:") && supportedFeatures.contains(Feature.SMS)) {
            if (mraidNativeFeatureSendSms != null) {
                mraidNativeFeatureSendSms.invoke(url);
            }
        } else if (mraidNativeFeatureOpenBrowser != null) {
            mraidNativeFeatureOpenBrowser.invoke(url);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int[] location = new int[2];
        // Position is in screen coordinates, in pixels.
        getLocationOnScreen(location);
        currentPosition.set(location[0], location[1], location[0] + getWidth(), location[1] + getHeight());
        // Rect.isEmpty is true when width or height is zero or less, so a zero-size first layout
        // does not fix the default position.
        if (defaultPosition.isEmpty()) {
            defaultPosition.set(currentPosition);
        }
        // Position updates are sent only after load and only when the layout changed.
        if (pageLoaded && changed) {
            bridge.sendCurrentPosition();
        }
    }

    /**
     * These static accessors give classes in the package read and write access to the view's
     * private state and positions.
     */
    static State getState(MraidView view) {
        return view.state;
    }

    static State getLastReportedState(MraidView view) {
        return view.lastReportedState;
    }

    static void setLastReportedState(MraidView view, State state) {
        view.lastReportedState = state;
    }

    static Rect getDefaultPosition(MraidView view) {
        return view.defaultPosition;
    }

    static Rect getCurrentPosition(MraidView view) {
        return view.currentPosition;
    }

    static Size getScreenSize(MraidView view) {
        // Screen size in physical pixels, taken from the display metrics.
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }
}

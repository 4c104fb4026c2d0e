package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's web view: reports its scrolling, and says which link schemes it loads itself and which
 * go to other apps.
 */
public class FLWebView extends WebView {

    /** Hears the web view scroll: the new top, the direction and whether the bottom is reached. */
    public interface WebScrollListener {
        void onScrollChanged(int left, int top, boolean isScrollingDown, boolean isAtBottom);
    }

    /** Schemes the web view loads itself. */
    public static final Set<String> webViewSchemes = new HashSet<>(Arrays.asList("http", "https", "about", "data", "javascript"));
    /** Schemes handed to another app. */
    public static final Set<String> externalSchemes = new HashSet<>(Arrays.asList("tel", "sms", "smsto", "mms", "geo", "market", "intent"));
    /** Schemes the app opens rather than the web view. */
    public static final Set<String> handledSchemes = externalSchemes;

    public WebScrollListener scrollListener;

    public FLWebView(Context context) {
        super(context);
    }

    public FLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            boolean atBottom = t + getHeight() >= (int) (getContentHeight() * getScale());
            scrollListener.onScrollChanged(l, t, t > oldt, atBottom);
        }
    }
}

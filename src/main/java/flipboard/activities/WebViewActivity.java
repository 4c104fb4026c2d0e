/*
 * Lets the user type a web address or search words, loads the result in an embedded WebView, and
 * then shows a message panel whose send button invites a contributor to a magazine with the shown
 * page and typed message. onCreate binds the views, finds the magazine from the "remoteId" extra
 * and configures the WebView. Pressing Enter in the address field calls loadInput, which starts
 * the load and shows the progress bar and fading panel. The chrome client advances the progress
 * bar while loading, and the page-finished callback hides it and copies the reached URL back into
 * the address field.
 */
package flipboard.activities;

import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.view.ViewCompat;

import actions.SocialActions;

import app.common.ViewUtils;
import app.resources.R;

import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.FLWebView;
import flipboard.gui.FlipboardWebChromeClient;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.util.FlipWebViewClient;
import flipboard.util.ImageLoader;

import java.util.regex.Matcher;

import okhttp3.HttpUrl;

public class WebViewActivity extends FlipboardActivity {
    FLEditText urlField;
    FLWebView webView;
    ProgressBar progressBar;
    LinearLayout toolbarPanel;
    private FLEditText messageField;
    private FLTextView sendButton;
    private Magazine magazine;

    /**
     * Switches the send button to its enabled look and state; loadInput calls it, so the button
     * becomes usable once a page has been requested.
     */
    private void enableSendButton() {
        sendButton.setEnabled(true);
        sendButton.setBackgroundResource(R.drawable.sendButtonEnabledBackground);
        sendButton.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.sendButtonEnabledText));
    }

    /**
     * Enables pinch zoom without on-screen zoom controls, overview layout, plugins and multiple
     * windows, then installs the two callbacks that keep the progress bar, panel and address field
     * in step with page loads.
     */
    private void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportMultipleWindows(true);
        webView.setWebChromeClient(new FlipboardWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                // The WebView reports progress from 0 to 100, and it is multiplied by 100 before
                // reaching the bar, so 50 sets 5000.
                progressBar.setProgress(progress * 100);
            }
        });
        webView.setWebViewClient(new FlipWebViewClient(this, null, null) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.INVISIBLE);
                // The panel fades in only if it is not already visible, so later loads such as
                // followed links do not restart the animation.
                if (toolbarPanel.getVisibility() != View.VISIBLE) {
                    showToolbarPanel();
                }
                // Reads the WebView's own URL after each finished page, so the field shows where
                // navigation ended rather than what was typed.
                urlField.setText(webView.getUrl());
            }
        });
    }

    void loadInput(String input) {
        String urlOrSearch;
        Matcher matcher = Patterns.WEB_URL.matcher(input);
        // find() alone would accept input that merely contains a URL, so the matched text is also
        // compared with the whole input.
        if (matcher.find() && matcher.group().equals(input)) {
            if (!input.contains("://")) {
                urlOrSearch = "http://" + input;
            } else {
                urlOrSearch = input;
            }
        } else {
            // Not a URL: run a web search for the input
            HttpUrl searchUrl = new HttpUrl.Builder()
                    .scheme("https")
                    .host("www.google.com")
                    .addPathSegment("search")
                    .addQueryParameter("q", input)
                    .build();
            // HttpUrl encodes the query parameter itself, so spaces and symbols in the input need
            // no escaping here.
            urlOrSearch = searchUrl.toString();
        }
        // The field is set to the address actually loaded, so the user sees the added scheme or
        // the search URL instead of the raw input.
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(urlOrSearch);
        progressBar.setVisibility(View.VISIBLE);
        urlField.setText(urlOrSearch);
        showToolbarPanel();
        enableSendButton();
    }

    /**
     * Uses the page the WebView currently shows, not the address field text, so unsubmitted edits
     * in the field are not sent.
     */
    public void sendMessage() {
        String message = messageField.getText().toString();
        SocialActions.inviteContributor(this, magazine, webView.getUrl(), message);
    }

    /**
     * Resets alpha to 0 on every call, so each call replays a 300 ms decelerating fade after a 100
     * ms delay, drawn on a hardware layer.
     */
    void showToolbarPanel() {
        toolbarPanel.setAlpha(0f);
        toolbarPanel.setVisibility(View.VISIBLE);
        ViewCompat.animate(toolbarPanel)
                .alpha(1f)
                .setStartDelay(100)
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .withLayer()
                .start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webViewActivity);
        urlField = (FLEditText) findViewById(R.id.urlInput);
        FLToolbar toolbar = findViewById(R.id.toolbar);
        webView = findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        sendButton = (FLTextView) findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        toolbarPanel = (LinearLayout) findViewById(R.id.messagePanel);
        messageField = (FLEditText) findViewById(R.id.messageInput);
        final ImageView avatar = findViewById(R.id.avatar);
        TriangleView triangleView = findViewById(R.id.triangle);
        setSupportActionBar(toolbar);
        // The magazine found from the "remoteId" extra is the one later passed to the invite in
        // sendMessage.
        String remoteid = getIntent().getStringExtra("remoteId");
        magazine = FlipboardManager.getSharedInstance().getUser().findMagazine(remoteid);
        // Runs after webView, progressBar, toolbarPanel and urlField are bound, since the
        // installed callbacks use those fields.
        configureWebView();
        triangleView.setColor(androidx.core.content.ContextCompat.getColor(this, R.color.triangleColor));
        Account flipBoardAccount = FlipboardManager.getSharedInstance().getUser().getAccount("flipboard");
        // The avatar image is loaded, circle-cropped with a placeholder, only when the user has a
        // "flipboard" account.
        if (flipBoardAccount != null) {
            ImageLoader.newBuilder(this)
                    .circleCrop().load(flipBoardAccount.getProfileImageUrl())
                    .placeholder(R.drawable.avatarPlaceholder)
                    .into(avatar);
        }
        urlField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed even when the field is empty, so the field does not act on it;
                // empty input loads nothing and keeps the keyboard open, and other keys return
                // false for normal handling.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String input = urlField.getText().toString();
                    if (input.length() != 0) {
                        loadInput(input);
                        ViewUtils.hideSoftKeyboard(WebViewActivity.this);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public String getScreenName() {
        return "flip_compose_web_view";
    }
}
